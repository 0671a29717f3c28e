/*
 * Dialog click listener that ignores every click; the single shared INSTANCE serves all callers
 * because it holds no state.
 */
package app.bookshelf.purchased;

import android.content.DialogInterface;

/**
 * 無処理なリスナー
 */
public final class BookshelfNoOpListener implements DialogInterface.OnClickListener {
    public static final BookshelfNoOpListener INSTANCE = new BookshelfNoOpListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
