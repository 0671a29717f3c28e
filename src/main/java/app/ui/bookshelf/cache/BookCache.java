/*
 * In-memory book collection kept as both an insertion-ordered list and an id-keyed map. Before
 * storing a book, addBooks updates it from its stored Realm record.
 */
package app.ui.bookshelf.cache;

import app.realm.model.RealmEntity;
import app.realm.ops.RealmHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.brivalor.bookshelf.model.book.Books;

public class BookCache {

    public final List<Books.Book> books = new ArrayList<>();
    public final HashMap<String, Books.Book> booksById = new HashMap<>();

    public final void addBooks(List<Books.Book> data) {
        for (final Books.Book b : data) {
            // When a record exists, download is copied from it and queue is set to true; books
            // with no record keep their own values.
            final RealmEntity stored = RealmHolder.instance.findByPrimaryKey(RealmEntity.class, b.id);
            if (stored != null) {
                b.download = stored.enabled;
                b.queue = true;
            }
            books.add(b);
            // A repeated id appears twice in the list, but the map keeps the later book.
            booksById.put(b.id, b);
        }
    }

    public final void clearBooks() {
        books.clear();
        booksById.clear();
    }
}
