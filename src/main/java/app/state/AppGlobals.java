package app.state;

import app.bribemex.DownloadConfig;

import jp.co.brivalor.bookshelf.model.book.Books;

public final class AppGlobals {

    public static DownloadConfig dataStore;

    /**
     * Process-wide mutable state, null until something assigns it.
     */
    public static Books.Book currentBook;

}
