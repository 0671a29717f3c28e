/*
 * Process-wide singleton BookCache, separate from BookCacheAll's instance.
 */
package app.ui.bookshelf.cache;

public final class BookCacheRecent extends BookCache {

    public static final BookCacheRecent INSTANCE = new BookCacheRecent();
}
