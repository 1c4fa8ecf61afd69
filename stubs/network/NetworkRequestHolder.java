// Stand-in for WorkManager (androidx.work), which is not served here: holds a network request for Constraints.
package network;

public final class NetworkRequestHolder {
    public static final NetworkRequestHolder DEFAULT = new NetworkRequestHolder(null);

    public final Object request;

    public NetworkRequestHolder(Object request) {
        this.request = request;
    }
}
