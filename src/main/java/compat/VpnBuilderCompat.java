/*
 * Marks a VpnService.Builder's network as not metered, a call available from API 29.
 */
package compat;

import android.net.VpnService;

public final class VpnBuilderCompat {
    /**
     * API 29 and above: the tunnel does not count as metered.
     */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
