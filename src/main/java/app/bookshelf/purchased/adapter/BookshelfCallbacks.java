package app.bookshelf.purchased.adapter;

import java.util.ArrayList;

import jp.co.brivalor.bookshelf.model.book.Books;

/**
 * Implemented by the host to supply bookmarks and handle book and edit-state events.
 */
public interface BookshelfCallbacks {

    ArrayList<String> getBookmarks();

    void onBookAdded(Books.Book book);

    void onBookSelected(Books.Book book);

    void onBookRemoved(Books.Book book);

    void setBookFlag(String bookId, boolean state);

    boolean isEditing();
}
