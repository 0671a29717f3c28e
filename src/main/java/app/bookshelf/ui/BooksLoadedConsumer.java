package app.bookshelf.ui;

import java.util.List;
import java.util.Map;

import c.x.c.i_2;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.model.book.Books;

/**
 * Handles a fetched book list. Books already stored locally are marked downloaded, then the list
 * is handed to the main screen.
 */
public final class BooksLoadedConsumer<T> implements g.a.l.b_2 {

    public final BookLoadBlock owner;
    public final Map bookMap;

    @Override
    public void a(Object obj) {
        Books booksLoaded = (Books) obj;
        List<Books.Book> loadedList = booksLoaded.data;
        for (Books.Book loadedBook : loadedList) {
            // bookMap is keyed by book id. Fetched books with no local entry are left unflagged.
            Books.Book localBook = (Books.Book) bookMap.get(loadedBook.id);
            if (localBook != null) {
                // Both branches mark the book downloaded. Only this branch also saves it back to
                // local storage.
                if (!i_2.a(loadedBook.expiry, localBook.expiry)) {
                    i_2.e(loadedBook, "$this$downloadCompleted");
                    loadedBook.download = true;
                    BookshelfActions.saveBook(loadedBook);
                } else {
                    loadedBook.download = true;
                }
            }
        }
        MainActivity.updateBooks(owner.activity, booksLoaded.data);
        // Loading ends only after the new list has reached the activity.
        MainActivity.finishLoading(owner.activity);
    }

    public BooksLoadedConsumer(BookLoadBlock bookLoadBlock, Map map) {
        this.owner = bookLoadBlock;
        this.bookMap = map;
    }
}
