/*
 * Error callback that discards every Throwable it receives; INSTANCE is one shared, stateless
 * instance.
 */
package app.rx.callbacks;

import io.reactivex.functions.Consumer;

public final class ErrorIgnoringConsumer<T> implements Consumer<Throwable> {

    public static final ErrorIgnoringConsumer INSTANCE = new ErrorIgnoringConsumer<>();

    @Override
    public void accept(Throwable throwable) {
        // Noop
    }
}
