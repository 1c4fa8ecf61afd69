// Stand-in for WorkManager (androidx.work), which is not served here: runs tasks one at a time, in order.
package platform;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SerialExecutor implements Executor {
    /**
     * Owns a daemon thread; WorkManager's wraps a given executor.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "work-serial");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
