/*
 * Process-wide singleton BookCache, separate from BookCacheRecent's instance.
 */
package app.ui.bookshelf.cache;

public final class BookCacheAll extends BookCache {
    public static final BookCacheAll INSTANCE = new BookCacheAll();
}
