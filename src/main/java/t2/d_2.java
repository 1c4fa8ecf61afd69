package t2;

import java.io.Closeable;

public final class d_2 {
    /**
     * Closes after a failure; a failure of the close itself is added to cause as suppressed.
     */
    public static void a(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
