/*
 * Reconciles a freshly loaded book list with a map of locally known books keyed by id. Every
 * loaded book found in the map is marked as downloaded, and it is saved again only when its expiry
 * differs from the local copy. Loaded books missing from the map are left unchanged. Afterwards,
 * expired books are purged from the loaded list and the pager is built.
 */
package app.bookshelf.ui;

import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.model.book.Books;

public final class BooksLoadedConsumer implements Consumer<Books> {

    public final MainActivity owner;
    public final Map bookMap;

    @Override
    public void accept(Books booksLoaded) {
        List<Books.Book> loadedList = booksLoaded.data;
        for (Books.Book loadedBook : loadedList) {
            Books.Book localBook = (Books.Book) bookMap.get(loadedBook.id);
            if (localBook != null) {
                if (!Intrinsics.areEqual(loadedBook.expiry, localBook.expiry)) {
                    loadedBook.download = true;
                    ActivityUtils.saveBook(loadedBook);
                } else {
                    loadedBook.download = true;
                }
            }
        }
        MainActivity.purgeExpiredBooks(owner, booksLoaded.data);
        MainActivity.setupPager(owner);
    }

    public BooksLoadedConsumer(MainActivity owner, Map bookMap) {
        this.owner = owner;
        this.bookMap = bookMap;
    }
}
