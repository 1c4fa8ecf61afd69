/*
 * Closes a resource while an earlier exception is on its way out, without letting a failure of the
 * close replace that exception.
 */
package runtime;

import java.io.Closeable;

public final class Closeables {
    /**
     * Closes after a failure; a failure of the close itself is added to cause as suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // cause must be non-null, because addSuppressed is called on it.
            cause.addSuppressed(closeError);
        }
    }
}
