package app.bookshelf.ui;

import android.content.DialogInterface;

/**
 * Shared dialog button handler with an empty click body, used through its single INSTANCE.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
