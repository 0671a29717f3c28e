/*
 * Static holders for the shared reader configuration and a current book.
 */
package app.state;

import app.bribemex.ReaderConfig;

import jp.co.brivalor.bookshelf.model.book.Books;

public final class AppGlobals {

    public static ReaderConfig readerConfig;

    public static Books.Book currentBook;

}
