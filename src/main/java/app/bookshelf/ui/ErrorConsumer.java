package app.bookshelf.ui;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

/**
 * Failure path of the book load. It ends the loading state without touching the book list.
 */
public final class ErrorConsumer<T> implements g.a.l.b_2 {

    public final BookLoadBlock owner;

    @Override
    public void a(Object obj) {
        Throwable error = (Throwable) obj;
        MainActivity.finishLoading(owner.activity);
    }

    public ErrorConsumer(BookLoadBlock bookLoadBlock) {
        this.owner = bookLoadBlock;
    }
}
