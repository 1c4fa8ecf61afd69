// Stand-in for WorkManager (androidx.work), which is not served here: the description of one job.
package shared;

import work.Constraints;
import work.Data;

public final class WorkSpec {
    public final Class<?> workerClass;
    /** Repeat period in milliseconds. */
    public long intervalDuration;
    public long flexDuration;
    public Constraints constraints;
    public Data input;

    public WorkSpec(Class<?> workerClass) {
        this.workerClass = workerClass;
    }
}
