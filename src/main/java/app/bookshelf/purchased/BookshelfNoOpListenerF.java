/*
 * Dialog click listener with an empty onClick; callers share the one INSTANCE since the object
 * carries no state.
 */
package app.bookshelf.purchased;

import android.content.DialogInterface;

/**
 * 無処理なリスナー
 */
public final class BookshelfNoOpListenerF implements DialogInterface.OnClickListener {
    public static final BookshelfNoOpListenerF INSTANCE = new BookshelfNoOpListenerF();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
