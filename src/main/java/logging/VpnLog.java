/*
 * Writes warnings to the Android log under the service's tag.
 */
package logging;

import android.util.Log;

public final class VpnLog {
    public static void warn(String message) {
        Log.w("YesGoVpnService", message);
    }
}
