package app.bookshelf.purchased.adapter;

import java.util.ArrayList;

import jp.co.brivalor.bookshelf.model.book.Books;

/**
 * Implemented by the host to supply the ids checked for deletion and handle book and edit-state
 * events.
 */
public interface BookshelfCallbacks {

    ArrayList<String> getCheckedIds();

    void onCancelClicked(Books.Book book);

    void onBookSelected(Books.Book book);

    void onBookmarkToggled(Books.Book book);

    void setBookChecked(String bookId, boolean checked);

    boolean isEditing();
}
