/*
 * On a load error, builds the pager anyway, skipping the expiry checks and purge that follow a
 * successful load.
 */
package app.bookshelf.ui;

import io.reactivex.functions.Consumer;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;

public final class ErrorConsumer implements Consumer<Throwable> {

    public final MainActivity owner;

    @Override
    public void accept(Throwable error) {
        MainActivity.setupPager(owner);
    }

    public ErrorConsumer(MainActivity owner) {
        this.owner = owner;
    }
}
