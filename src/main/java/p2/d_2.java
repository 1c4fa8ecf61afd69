package p2;

/**
 * A failed result: holds what was thrown in place of a value.
 */
public final class d_2 {
    public final Throwable exception;

    public d_2(Throwable exception) {
        this.exception = exception;
    }
}
