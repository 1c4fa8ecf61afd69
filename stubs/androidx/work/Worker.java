// Stand-in for WorkManager (androidx.work), which is not served here: the base class of a job run by workimpl.WorkRuntime.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    /**
     * Public fields stand in for ListenableWorker's getApplicationContext and getInputData
     * accessors.
     */
    public final Context appContext;
    public final WorkerParameters workerParams;

    public Worker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.workerParams = params;
    }

    /** The work itself; called on a background thread. */
    public abstract Result doWork();

    /** The result a worker returns; it carries nothing, and the runtime ignores it. */
    public static final class Result {
        public static Result success() {
            return new Result();
        }
    }
}
