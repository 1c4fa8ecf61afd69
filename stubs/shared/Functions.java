// Stand-in for WorkManager (androidx.work), which is not served here: small helpers used around it.
package shared;

import platform.SerialExecutor;
import work.Tracer;

public final class Functions {
    private Functions() {
    }

    /** HashMap capacity that holds n entries without resizing. */
    public static int mapCapacity(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1);
    }

    /** Runs block on the serial executor; the tracer and label are not used. */
    public static void launchOperation(Tracer tracer, String label, SerialExecutor executor, Runnable block) {
        executor.execute(block);
    }
}
