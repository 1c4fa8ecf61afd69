// Stand-in for WorkManager (androidx.work), which is not served here: a RequestBuilder for periodic work.
package work;

import shared.WorkSpec;

public final class PeriodicRequestBuilder extends RequestBuilder {
    public PeriodicRequestBuilder(Class<?> workerClass, int unused) {
        super(new WorkSpec(workerClass));
        // WorkManager's minimum period (15 minutes), so a spec is never left with a zero interval.
        spec.intervalDuration = 900000L;
        spec.flexDuration = 900000L;
    }
}
