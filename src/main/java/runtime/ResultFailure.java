/*
 * Wraps a Throwable so that a result can carry a failure in place of a value.
 */
package runtime;

/**
 * A failed result: holds what was thrown in place of a value.
 */
public final class ResultFailure {
    public final Throwable exception;

    public ResultFailure(Throwable exception) {
        this.exception = exception;
    }
}
