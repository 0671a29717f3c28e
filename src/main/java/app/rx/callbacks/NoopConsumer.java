package app.rx.callbacks;

/**
 * Stateless, so the shared raw-typed INSTANCE serves any element type.
 */
public final class NoopConsumer<T> implements g.a.l.b_2<T> {

    public static final NoopConsumer INSTANCE = new NoopConsumer<>();

    @Override
    public final void a(T t) {
        // Noop
    }
}
