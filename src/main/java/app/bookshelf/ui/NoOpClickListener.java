package app.bookshelf.ui;

import android.content.DialogInterface;

/**
 * Shared do-nothing dialog click handler, used through its single INSTANCE instead of new objects.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
