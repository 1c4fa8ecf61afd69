/*
 * Parses the lease guard JSON into a ControlLeaseGuard. All six fields are required, and any parse
 * failure becomes null.
 */
package support;

import app.vpn.lease.ControlLeaseGuard;

import dates.DateParser;

import org.json.JSONObject;

import text.StringExtKt;

public final class LeaseGuardParser {
    /**
     * The order matters: the values go to the constructor by index, and indexes 4 and 5 are also
     * parsed as dates.
     */
    private static final String[] FIELDS = {"controlBaseUrl", "deviceToken", "leaseId", "nodeId", "expiresAt", "graceEndsAt"};

    /**
     * Reads the lease_guard extra. A missing or blank field, or a date that does not parse, means
     * no lease, so null is returned.
     */
    public static ControlLeaseGuard parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String[] values = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                // The empty default of optString turns a missing field into empty text, which the
                // blank check then rejects.
                values[i] = object.optString(FIELDS[i], "");
                if (StringExtKt.isBlank(values[i])) {
                    return null;
                }
            }
            return new ControlLeaseGuard(values[0], values[1], values[2], values[3], values[4], values[5], DateParser.parseMillis(values[4]), DateParser.parseMillis(values[5]));
        } catch (Exception e) {
            return null;
        }
    }
}
