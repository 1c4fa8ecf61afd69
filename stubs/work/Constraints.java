// Stand-in for WorkManager (androidx.work), which is not served here: the run conditions of a job. They are only stored; the runtime does not enforce them.
package work;

import java.util.Set;

import network.NetworkRequestHolder;

public final class Constraints {
    public final NetworkRequestHolder networkRequest;
    /**
     * A plain int here with no range check, whereas androidx.work holds a NetworkType enum, so any
     * number is accepted unchanged.
     */
    public final int requiredNetworkType;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresStorageNotLow;
    public final long contentTriggerUpdateDelay;
    public final long contentTriggerMaxDelay;
    public final Set<?> contentUriTriggers;

    public Constraints(NetworkRequestHolder networkRequest, int requiredNetworkType, boolean requiresCharging,
            boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow,
            long contentTriggerUpdateDelay, long contentTriggerMaxDelay, Set<?> contentUriTriggers) {
        this.networkRequest = networkRequest;
        this.requiredNetworkType = requiredNetworkType;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresStorageNotLow = requiresStorageNotLow;
        this.contentTriggerUpdateDelay = contentTriggerUpdateDelay;
        this.contentTriggerMaxDelay = contentTriggerMaxDelay;
        this.contentUriTriggers = contentUriTriggers;
    }
}
