/*
 * Renewal outcome in which the control service refused the lease. VpnServiceTask stops the service
 * with this reason appended to its failure message.
 */
package app.vpn.lease;

public final class LeaseDenied implements LeaseRenewResult {
    public final String reason;

    public LeaseDenied(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof LeaseDenied) && this.reason.equals(((LeaseDenied) obj).reason));
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return "Denied(reason=" + this.reason + ")";
    }
}
