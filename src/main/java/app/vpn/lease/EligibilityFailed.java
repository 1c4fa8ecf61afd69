/*
 * Result of a control-service API call that failed without a verdict, carrying a message.
 * VpnServiceTask does not stop on it: a failed eligibility check still goes on to the nodes
 * request, and a failed nodes request quietly ends the check.
 */
package app.vpn.lease;

public final class EligibilityFailed implements EligibilityResult {
    public final String message;

    public EligibilityFailed(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof EligibilityFailed) && this.message.equals(((EligibilityFailed) obj).message));
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    public final String toString() {
        return "Failed(message=" + this.message + ")";
    }
}
