/*
 * Dialog button handler that, when built with restart set to true, resumes startup after the core
 * version check by calling continueAfterCoreCheck with false, meaning no core update was
 * downloaded; when built with false, a click does nothing.
 */
package app.bookshelf.ui;

import android.content.DialogInterface;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

public final class BinBCoreRestartClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean restart;

    public BinBCoreRestartClickListener(MainActivity mainActivity, boolean restart) {
        this.activity = mainActivity;
        this.restart = restart;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (restart) {
            BookshelfActions.continueAfterCoreCheck(activity, false);
        }
    }
}
