/*
 * Dialog button listener that takes no action on click; one shared stateless INSTANCE is enough
 * for every caller.
 */
package app.ui.dialog;

import android.content.DialogInterface;

/**
 * 無処理なダイアログボタンリスナー
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
