// Stand-in for WorkManager (androidx.work), which is not served here: a built request, carrying its WorkSpec.
package work;

import shared.WorkSpec;

public final class WorkRequest {
    public final WorkSpec spec;

    public WorkRequest(WorkSpec spec) {
        this.spec = spec;
    }
}
