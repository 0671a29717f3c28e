package app.bookshelf.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import c.x.c.i_2;

import f.b.c.f_2;
import f.m.b.c0;

import app.bribemex.BookDownloader;
import app.progress.dialog.ProgressDialogFragment;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

/**
 * Starts the core file download behind a non-cancelable progress dialog. Startup continues once
 * the download finishes.
 */
public final class BinBCoreUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final BookDownloader.CoreVersionResult result;

    public BinBCoreUpdateClickListener(MainActivity mainActivity, BookDownloader.CoreVersionResult coreVersionResult) {
        this.activity = mainActivity;
        this.result = coreVersionResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BookDownloader.ProgressCallback listener = new BookDownloader.ProgressCallback() {
            // The result status is not checked. The dialog closes and startup continues with true
            // either way.
            @Override
            public void onFinished(BookDownloader.CoreResult coreResult) {
                i_2.e(coreResult, "result");
                MainActivity mainActivity = activity;
                i_2.e(mainActivity, "$this$hideIndicatorDialog");
                ProgressDialogFragment progressDialog = mainActivity.indicatorDialog;
                if (progressDialog != null) {
                    progressDialog.G0(false, false);
                }
                // Clearing the field makes any later onProgress call skip the dismissed dialog.
                mainActivity.indicatorDialog = null;
                BookshelfActions.continueAfterCoreCheck(activity, true);
            }

            // Progress is a fraction. For example, 0.423 becomes 42.3, and the ceiling turns it
            // into "43.0%", since Math.ceil returns a double.
            @Override
            public void onProgress(BookDownloader.CoreResult coreResult) {
                i_2.e(coreResult, "result");
                MainActivity mainActivity = activity;
                float progress = coreResult.getProgress();
                i_2.e(mainActivity, "$this$updateIndicatorDialogProgress");
                ProgressDialogFragment progressDialog = mainActivity.indicatorDialog;
                if (progressDialog != null) {
                    progressDialog.progress = progress;
                    String str = Math.ceil(progress * 100.0f) + "%";
                    f_2 dialog = progressDialog.alertDialog;
                    i_2.c(dialog);
                    String message = progressDialog.message + ' ' + str;
                    dialog.p.f_3 = message;
                    TextView textView = dialog.p.F;
                    // The text view may not exist yet. In that case only the stored message
                    // changes.
                    if (textView != null) {
                        textView.setText(message);
                    }
                }
            }
        };

        // 更新ファイル待ちのインジケータダイアログを表示する
        MainActivity mainActivity = activity;

        i_2.e(mainActivity, "$this$showIndicatorDialog");
        i_2.e("データ更新", "title");
        i_2.e("ダウンロード中です...", "message");
        i_2.e("BinBAppSample", "tag");
        i_2.e("データ更新", "title");
        i_2.e("ダウンロード中です...", "message");

        // The dialog is stored on the activity before it is shown, because both callbacks look it
        // up there.
        ProgressDialogFragment indicator = new ProgressDialogFragment();
        i_2.e("データ更新", "<set-?>");
        indicator.title = "データ更新";
        i_2.e("ダウンロード中です...", "<set-?>");
        indicator.message = "ダウンロード中です...";
        indicator.progress = 0.0f;
        mainActivity.indicatorDialog = indicator;
        indicator.n0 = false;

        // A non-cancelable dialog cannot be dismissed with back while the download runs.
        Dialog tmp = indicator.s0;
        if (tmp != null) {
            tmp.setCancelable(false);
        }

        ProgressDialogFragment shownDialog = mainActivity.indicatorDialog;
        if (shownDialog != null) {
            // Shown by committing a fragment transaction rather than by calling show directly.
            c0 supportFragmentManager = mainActivity.w();
            shownDialog.u0 = false;
            shownDialog.v0 = true;
            f.m.b.a transaction = new f.m.b.a(supportFragmentManager);
            transaction.d(0, shownDialog, "BinBAppSample", 1);
            transaction.c();
        }

        final BookDownloader bookDownloader = this.activity.bookDownloader;
        // bookDownloader must already be set on the activity when the button is pressed.
        i_2.c(bookDownloader);
        MainActivity mainActivity2 = this.activity;
        BookDownloader.CoreVersionResult result = this.result;

        // The task gets its context, listener and version info before it is executed.
        final BookDownloader.CoreDownloadTask coreDownloadTask = bookDownloader.new CoreDownloadTask();
        coreDownloadTask.context = mainActivity2;
        coreDownloadTask.listener = listener;
        coreDownloadTask.versionInfo = result;
        coreDownloadTask.timeout = 0;

        coreDownloadTask.execute(new Void[0]);
    }
}
