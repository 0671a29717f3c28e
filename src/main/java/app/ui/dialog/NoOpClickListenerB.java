package app.ui.dialog;

import android.content.DialogInterface;

/**
 * 無処理なダイアログボタンリスナー
 */
public final class NoOpClickListenerB implements DialogInterface.OnClickListener {

    /**
     * Shared stateless instance for buttons that need a listener but no action.
     */
    public static final NoOpClickListenerB INSTANCE = new NoOpClickListenerB();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
