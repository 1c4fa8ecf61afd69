// Stand-in for WorkManager (androidx.work), which is not served here: the queued "enqueue unique periodic work" operation.
package jobs;

import work.WorkRequest;
import workimpl.WorkRuntime;

public final class EnqueueUniqueTask implements Runnable {
    public final int kind;
    public final WorkRuntime runtime;
    public final WorkRequest request;

    public EnqueueUniqueTask(int kind, WorkRuntime runtime, WorkRequest request) {
        this.kind = kind;
        this.runtime = runtime;
        this.request = request;
    }

    @Override
    public void run() {
        runtime.enqueueUniquePeriodic("yesgo-control-polling", request);
    }
}
