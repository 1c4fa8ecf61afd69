// Stand-in for WorkManager (androidx.work), which is not served here: what a worker is given, i.e. its input data.
package androidx.work;

import work.Data;

public final class WorkerParameters {
    public final Data inputData;

    public WorkerParameters(Data input) {
        this.inputData = input;
    }
}
