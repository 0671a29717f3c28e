/*
 * Stateless dialog button listener whose onClick does nothing, reached through one shared INSTANCE
 * instead of creating new objects.
 */
package app.bookshelf.purchased;

import android.content.DialogInterface;

/**
 * 無処理なリスナー
 */
public final class BookshelfNoOpListenerB implements DialogInterface.OnClickListener {

    public static final BookshelfNoOpListenerB INSTANCE = new BookshelfNoOpListenerB();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
