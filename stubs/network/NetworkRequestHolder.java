// Stand-in for WorkManager (androidx.work), which is not served here: holds a network request for Constraints.
package network;

public final class NetworkRequestHolder {
    public final Object request;

    public NetworkRequestHolder(Object request) {
        this.request = request;
    }
}
