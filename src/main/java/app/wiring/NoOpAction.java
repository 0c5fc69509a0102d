package app.wiring;

/**
 * Shared action whose e() does nothing and returns n.i_2.a.
 */
public final class NoOpAction extends z.i_2 implements y.a_2 {
    public static final NoOpAction INSTANCE = new NoOpAction(0);

    @Override
    public final Object e() {
        return n.i_2.a;
    }

    public NoOpAction(int i) {
        super(i);
    }
}
