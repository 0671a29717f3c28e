package app.rx.callbacks;

/**
 * Discards every Throwable it receives; having no state, one instance suffices.
 */
public final class ErrorIgnoringConsumer<T> implements g.a.l.b_2<Throwable> {

    public static final ErrorIgnoringConsumer INSTANCE = new ErrorIgnoringConsumer<>();

    @Override
    public void a(Throwable throwable) {
        // Noop
    }
}
