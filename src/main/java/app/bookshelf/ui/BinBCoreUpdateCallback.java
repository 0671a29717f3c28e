package app.bookshelf.ui;

import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import c.x.c.i_2;

import f.b.c.f_2;

import app.bribemex.BookDownloader;
import app.bribemex.DownloadStatus;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

/**
 * Reacts to the core version check, either prompting for an update or continuing startup.
 */
public final class BinBCoreUpdateCallback implements BookDownloader.VersionCallback {
    public final MainActivity activity;

    public BinBCoreUpdateCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
    @Override
    public final void onVersionChecked(BookDownloader.CoreVersionResult coreVersionResult) {
        i_2.d(coreVersionResult, "result");

        // A failed check still reaches continueAfterCoreCheck below, so startup goes on without an
        // update.
        if (coreVersionResult.status != DownloadStatus.Success) {
            Toast.makeText(activity, "Failed to get latest BinB Core.", Toast.LENGTH_SHORT)
                .show();
        } else if (coreVersionResult.upToDate) {
            // アップデートファイルあり

            MainActivity mainActivity = activity;

            i_2.e(mainActivity, "$this$showBinBCoreUpdateConfirmationDialog");
            i_2.e(coreVersionResult, "result");

            f_2.a builder = new f_2.a(mainActivity);
            String message = "新しい更新ファイルがあります。\nダウンロードしますか？\n\nBinB Core ver " + coreVersionResult.latestVersion;
            AlertController.b_2 params = builder.a;
            params.f = message;
            // Cancel still continues startup, because this listener is built with restart true.
            BinBCoreRestartClickListener cancelListener = new BinBCoreRestartClickListener(mainActivity, true);
            params.i = "キャンセル";
            params.j = cancelListener;
            BinBCoreUpdateClickListener updateListener = new BinBCoreUpdateClickListener(mainActivity, coreVersionResult);
            params.g = "更新する";
            params.h = updateListener;

            builder.a()
                .show();
            return;
        }

        // Reached when the check failed or upToDate is false. False here means no update was
        // downloaded; the download path passes true.
        BookshelfActions.continueAfterCoreCheck(activity, false);
    }
}
