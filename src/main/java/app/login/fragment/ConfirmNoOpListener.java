/*
 * Confirmation dialog listener whose onClick is empty; the one stateless INSTANCE is shared by
 * every caller.
 */
package app.login.fragment;

import android.content.DialogInterface;

/**
 * 無処理なリスナー
 */
public final class ConfirmNoOpListener implements DialogInterface.OnClickListener {
    public static final ConfirmNoOpListener INSTANCE = new ConfirmNoOpListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
