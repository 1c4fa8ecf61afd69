/*
 * Renewal outcome for a call that failed without a verdict. VpnServiceTask logs this message and
 * keeps retrying while the grace period lasts.
 */
package app.vpn.lease;

public final class LeaseFailed implements LeaseRenewResult {
    public final String message;

    public LeaseFailed(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof LeaseFailed) && this.message.equals(((LeaseFailed) obj).message));
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    public final String toString() {
        return "Failed(message=" + this.message + ")";
    }
}
