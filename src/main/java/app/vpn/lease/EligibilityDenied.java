/*
 * Result of a control-service API call that refused the device, carrying the reason.
 * VpnServiceTask stops the service with this reason appended, for both the eligibility and nodes
 * requests.
 */
package app.vpn.lease;

public final class EligibilityDenied implements EligibilityResult {
    public final String reason;

    public EligibilityDenied(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof EligibilityDenied) && this.reason.equals(((EligibilityDenied) obj).reason));
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return "Denied(reason=" + this.reason + ")";
    }
}
