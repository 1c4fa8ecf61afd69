/*
 * Runs the app's main flow once and prints each reply. initialize and getVpnStatus are printed as
 * they stand right after the call. startVpn and stopVpn are awaited, so their lists hold the
 * answer, or stay empty after about 10 s.
 */
package com.belsarix.vipxxqq;

import java.util.Map;

import org.junit.Test;

/**
 * The app's start here: mvn -q test -Dtest=StartExample. Launches MainActivity, plays its Dart side
 * over the VPN channel, runs the VPN service from the intents the activity starts, and prints
 * each reply.
 */
public class StartExample extends VpnTestBase {
    @Test
    public void run() throws Exception {
        grantVpnConsent();
        System.out.println("initialize -> " + call("initialize", null));
        System.out.println("getVpnStatus -> " + call("getVpnStatus", null));
        System.out.println("startVpn -> " + await(call("startVpn", Map.of("config", CONFIG))));
        System.out.println("stopVpn -> " + await(call("stopVpn", null)));
    }
}
