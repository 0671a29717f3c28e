/*
 * Handles the update button of the core update dialog by showing a non-cancellable progress dialog
 * and starting a core download task for the offered version. The progress dialog is shared through
 * the activity's indicatorDialog field. While the download runs, the listener rewrites that
 * dialog's message with a percentage. When the download finishes, the listener dismisses the
 * dialog, clears the field and resumes startup through continueAfterCoreCheck with true.
 */
package app.bookshelf.ui;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.bribemex.BookDownloader;
import app.progress.dialog.ProgressDialogFragment;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

public final class BinBCoreUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final BookDownloader.CoreVersionResult result;

    public BinBCoreUpdateClickListener(MainActivity mainActivity, BookDownloader.CoreVersionResult coreVersionResult) {
        this.activity = mainActivity;
        this.result = coreVersionResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BookDownloader.CoreListener listener = new BookDownloader.CoreListener() {
            @Override
            public void onFinished(BookDownloader.CoreResult coreResult) {
                Intrinsics.checkNotNullParameter(coreResult, "result");
                ProgressDialogFragment progressDialog = activity.indicatorDialog;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Cleared after dismissing, so later reads of indicatorDialog find no dialog in
                // use.
                activity.indicatorDialog = null;
                BookshelfActions.continueAfterCoreCheck(activity, true);
            }

            @Override
            public void onProgress(BookDownloader.CoreResult coreResult) {
                Intrinsics.checkNotNullParameter(coreResult, "result");
                float progress = coreResult.getProgress();
                ProgressDialogFragment progressDialog = activity.indicatorDialog;
                if (progressDialog != null) {
                    progressDialog.progress = progress;
                    // Math.ceil returns a double, so a progress of 0.421 gives 42.1, which rounds
                    // up to 43.0 and produces the text "43.0%".
                    String percent = Math.ceil(progress * 100.0f) + "%";
                    AlertDialog dialog = progressDialog.alertDialog;
                    Intrinsics.checkNotNull(dialog);
                    // The base message is kept apart from the percentage, so each report replaces
                    // the old percentage instead of adding to it.
                    String message = progressDialog.message + ' ' + percent;
                    dialog.setMessage(message);
                }
            }
        };

        // 更新ファイル待ちのインジケータダイアログを表示する

        ProgressDialogFragment indicator = new ProgressDialogFragment();
        indicator.title = "データ更新";
        indicator.message = "ダウンロード中です...";
        indicator.progress = 0.0f;
        // Stored on the activity before it is shown, because both listener callbacks find the
        // dialog only through activity.indicatorDialog.
        activity.indicatorDialog = indicator;

        // Not cancellable, so the user cannot close the dialog while the download runs; it closes
        // only in onFinished.
        indicator.setCancelable(false);

        ProgressDialogFragment shownDialog = activity.indicatorDialog;
        if (shownDialog != null) {
            // Shown through the activity's support fragment manager, under the tag BinBAppSample.
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            shownDialog.show(supportFragmentManager, "BinBAppSample");
        }

        final BookDownloader bookDownloader = this.activity.bookDownloader;
        // The activity's downloader must already exist; a null value throws here, before any task
        // is created.
        Intrinsics.checkNotNull(bookDownloader);

        // CoreDownloadTask is an inner class, so it is created through the downloader instance it
        // belongs to.
        final BookDownloader.CoreDownloadTask coreDownloadTask = bookDownloader.new CoreDownloadTask();
        coreDownloadTask.context = activity;
        coreDownloadTask.listener = listener;
        coreDownloadTask.versionInfo = result;
        coreDownloadTask.timeout = 0;

        // Starts the task with an empty argument array; progress and completion come back only
        // through the listener above.
        coreDownloadTask.execute(new Void[0]);
    }
}
