/*
 * Holds one lease from the control service as an immutable value: the base URL and device token
 * for reaching it, the lease and node ids, and the expiry and grace-end times both as text and as
 * epoch milliseconds. copy builds a changed guard from an existing one, and equals, hashCode and
 * toString all work over the same eight fields. VpnServiceTask reads graceEndsAtMillis and nodeId
 * from the guard stored on the service, and replaces that guard when a renewal is allowed.
 */
package app.vpn.lease;

public final class ControlLeaseGuard {
    public final String controlBaseUrl;
    public final String deviceToken;
    public final String leaseId;
    public final String nodeId;
    public final String expiresAt;
    public final String graceEndsAt;
    public final long expiresAtMillis;
    /**
     * The renewal task compares this directly with System.currentTimeMillis, so it is epoch
     * milliseconds; once it has passed, the service is stopped.
     */
    public final long graceEndsAtMillis;

    public ControlLeaseGuard(String controlBaseUrl, String deviceToken, String leaseId, String nodeId, String expiresAt, String graceEndsAt, long expiresAtMillis, long graceEndsAtMillis) {
        this.controlBaseUrl = controlBaseUrl;
        this.deviceToken = deviceToken;
        this.leaseId = leaseId;
        this.nodeId = nodeId;
        this.expiresAt = expiresAt;
        this.graceEndsAt = graceEndsAt;
        this.expiresAtMillis = expiresAtMillis;
        this.graceEndsAtMillis = graceEndsAtMillis;
    }

    // Set bits in mask take the value from guard instead of the argument; the lease id is always kept.
    public static ControlLeaseGuard copy(ControlLeaseGuard guard, String controlBaseUrl, String deviceToken, String nodeId, String expiresAt, String graceEndsAt, long expiresAtMillis, long graceEndsAtMillis, int mask) {
        // Each flag is its own power of two, so flags can be combined. For example, mask 3 (1 + 2)
        // keeps this guard's base URL and device token and takes every other field from the
        // arguments, while mask 0 takes everything from the arguments.
        if ((mask & 1) != 0) {
            controlBaseUrl = guard.controlBaseUrl;
        }
        if ((mask & 2) != 0) {
            deviceToken = guard.deviceToken;
        }
        if ((mask & 8) != 0) {
            nodeId = guard.nodeId;
        }
        if ((mask & 16) != 0) {
            expiresAt = guard.expiresAt;
        }
        if ((mask & 32) != 0) {
            graceEndsAt = guard.graceEndsAt;
        }
        if ((mask & 64) != 0) {
            expiresAtMillis = guard.expiresAtMillis;
        }
        if ((mask & 128) != 0) {
            graceEndsAtMillis = guard.graceEndsAtMillis;
        }
        return new ControlLeaseGuard(controlBaseUrl, deviceToken, guard.leaseId, nodeId, expiresAt, graceEndsAt, expiresAtMillis, graceEndsAtMillis);
    }

    @Override
    public final boolean equals(Object obj) {
        // Identical references are equal at once. Otherwise the other object must be a
        // ControlLeaseGuard that matches in all eight fields, with strings compared by equals and
        // the two millisecond values by ==.
        if (this != obj) {
            return (obj instanceof ControlLeaseGuard) && this.controlBaseUrl.equals(((ControlLeaseGuard) obj).controlBaseUrl) && this.deviceToken.equals(((ControlLeaseGuard) obj).deviceToken) && this.leaseId.equals(((ControlLeaseGuard) obj).leaseId) && this.nodeId.equals(((ControlLeaseGuard) obj).nodeId) && this.expiresAt.equals(((ControlLeaseGuard) obj).expiresAt) && this.graceEndsAt.equals(((ControlLeaseGuard) obj).graceEndsAt) && this.expiresAtMillis == ((ControlLeaseGuard) obj).expiresAtMillis && this.graceEndsAtMillis == ((ControlLeaseGuard) obj).graceEndsAtMillis;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same eight fields that equals compares, multiplying the running total by 31
        // before adding each next field's hash. Equal guards therefore hash alike, and int
        // overflow simply wraps.
        return Long.hashCode(this.graceEndsAtMillis) + (Long.hashCode(this.expiresAtMillis) + (this.graceEndsAt.hashCode() + ((this.expiresAt.hashCode() + ((this.nodeId.hashCode() + ((this.leaseId.hashCode() + ((this.deviceToken.hashCode() + (this.controlBaseUrl.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31) * 31;
    }

    public final String toString() {
        return "ControlLeaseGuard(controlBaseUrl=" + this.controlBaseUrl + ", deviceToken=" + this.deviceToken + ", leaseId=" + this.leaseId + ", nodeId=" + this.nodeId + ", expiresAt=" + this.expiresAt + ", graceEndsAt=" + this.graceEndsAt + ", expiresAtMillis=" + this.expiresAtMillis + ", graceEndsAtMillis=" + this.graceEndsAtMillis + ")";
    }
}
