/*
 * Successful renewal outcome carrying the new guard. VpnServiceTask stores that guard on the
 * service in place of the old one and then schedules the next refresh.
 */
package app.vpn.lease;

public final class LeaseAllowed implements LeaseRenewResult {
    public final ControlLeaseGuard guard;

    public LeaseAllowed(ControlLeaseGuard guard) {
        this.guard = guard;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof LeaseAllowed) && this.guard.equals(((LeaseAllowed) obj).guard);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.guard.hashCode();
    }

    public final String toString() {
        return "Allowed(guard=" + this.guard + ")";
    }
}
