// Stand-in for WorkManager (androidx.work), which is not served here: runs unique periodic work in this process.
package workimpl;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import platform.SerialExecutor;
import shared.WorkSpec;
import work.Tracer;
import work.WorkRequest;

public final class WorkRuntime {
    public static final class Configuration {
        public final Tracer tracer = new Tracer();
    }

    public static final class TaskExecutor {
        public final SerialExecutor serialExecutor = new SerialExecutor();
    }

    private static WorkRuntime instance;

    public final Configuration configuration = new Configuration();
    public final TaskExecutor taskExecutor = new TaskExecutor();
    private final Context appContext;
    /** The scheduled unique work by name. */
    public final Map<String, ScheduledFuture<?>> uniqueWork = Collections.synchronizedMap(new HashMap<>());
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, task -> {
        Thread t = new Thread(task, "work-runner");
        t.setDaemon(true);
        return t;
    });

    private WorkRuntime(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkRuntime getInstance(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext();
            instance = new WorkRuntime(app != null ? app : ctx);
        }
        return instance;
    }

    /** Runs the request's worker now and then every spec.intervalDuration ms, replacing earlier work of that name. */
    public void enqueueUniquePeriodic(String name, WorkRequest request) {
        WorkSpec spec = request.spec;
        // The first run starts at once, and flexDuration and constraints are ignored; WorkManager
        // honours both and keeps the schedule across process restarts, which this in-memory map
        // does not.
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(() -> runOnce(spec), 0, spec.intervalDuration, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = uniqueWork.put(name, future);
        if (previous != null) {
            previous.cancel(false);
        }
    }

    public void cancelUniqueWork(String name) {
        ScheduledFuture<?> future = uniqueWork.remove(name);
        if (future != null) {
            future.cancel(false);
        }
    }

    private void runOnce(WorkSpec spec) {
        // A throwing run is caught here, since an escaping exception would stop all later runs.
        try {
            Worker worker = (Worker) spec.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(spec.input));
            // The returned Result is dropped, so retry() gets no backoff and failure() changes
            // nothing, unlike in WorkManager.
            worker.doWork();
        } catch (Throwable error) {
            Log.w("WorkRuntime", "Work " + spec.workerClass.getName() + " failed", error);
        }
    }
}
