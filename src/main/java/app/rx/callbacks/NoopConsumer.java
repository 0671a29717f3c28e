/*
 * Consumer that ignores every value; one shared stateless INSTANCE serves any type.
 */
package app.rx.callbacks;

import io.reactivex.functions.Consumer;

public final class NoopConsumer<T> implements Consumer<T> {

    public static final NoopConsumer INSTANCE = new NoopConsumer<>();

    @Override
    public final void accept(T t) {
        // Noop
    }
}
