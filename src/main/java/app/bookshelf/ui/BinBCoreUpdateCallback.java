/*
 * Receives the result of a BinB Core version check for the main activity. A failed check shows a
 * short toast, and a check that finds no update moves straight on; both end by calling
 * continueAfterCoreCheck with false. When an update exists, the user is asked with a dialog
 * instead. Its cancel button resumes startup the same way and its update button starts the
 * download, so in that case startup continues only from a button.
 */
package app.bookshelf.ui;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.app.AlertDialog;

import app.bribemex.BookDownloader;
import app.bribemex.DownloadStatus;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

public final class BinBCoreUpdateCallback implements BookDownloader.VersionCallback {
    public final MainActivity activity;

    public BinBCoreUpdateCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
    @Override
    public final void onVersionChecked(BookDownloader.CoreVersionResult coreVersionResult) {
        Intrinsics.checkNotNullExpressionValue(coreVersionResult, "result");

        if (coreVersionResult.status != DownloadStatus.Success) {
            Toast.makeText(activity, "Failed to get latest BinB Core.", Toast.LENGTH_SHORT)
                .show();
        } else if (coreVersionResult.updateAvailable) {
            // アップデートファイルあり

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = "新しい更新ファイルがあります。\nダウンロードしますか？\n\nBinB Core ver " + coreVersionResult.latestVersion;
            builder.setMessage(message);
            BinBCoreRestartClickListener cancelListener = new BinBCoreRestartClickListener(activity, true);
            builder.setNegativeButton("キャンセル", cancelListener);
            BinBCoreUpdateClickListener updateListener = new BinBCoreUpdateClickListener(activity, coreVersionResult);
            builder.setPositiveButton("更新する", updateListener);

            builder.create()
                .show();
            // Returning here leaves the next step to the dialog buttons; falling through would
            // also continue startup while the dialog is still open.
            return;
        }

        // Reached when the check failed or updateAvailable is false. False here means no update was
        // downloaded; the download path passes true.
        BookshelfActions.continueAfterCoreCheck(activity, false);
    }
}
