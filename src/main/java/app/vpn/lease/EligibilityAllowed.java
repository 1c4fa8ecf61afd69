/*
 * Success result of a control-service API call, carrying the JSON it returned. VpnServiceTask
 * reads its "nodes" array when it checks that the current node is still listed.
 */
package app.vpn.lease;

import org.json.JSONObject;

public final class EligibilityAllowed implements EligibilityResult {
    public final JSONObject json;

    public EligibilityAllowed(JSONObject json) {
        this.json = json;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof EligibilityAllowed) && this.json.equals(((EligibilityAllowed) obj).json);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.json.hashCode();
    }

    public final String toString() {
        return "Allowed(json=" + this.json + ")";
    }
}
