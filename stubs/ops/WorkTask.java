// Stand-in for WorkManager (androidx.work), which is not served here: the queued "cancel unique work" operation.
package ops;

import workimpl.WorkRuntime;

public final class WorkTask implements Runnable {
    public final int kind;
    public final WorkRuntime runtime;

    public WorkTask(int kind, WorkRuntime runtime) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        runtime.cancelUniqueWork("yesgo-control-polling");
    }
}
