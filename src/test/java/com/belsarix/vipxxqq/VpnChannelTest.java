/*
 * Exercises the method channel end to end: each call is encoded as the Dart side sends it,
 * MainActivity answers it, and await hands any service intent the activity starts to one
 * YesGoVpnService. Replies are lists that stay empty until answered, so a test can issue several
 * calls before any is answered and check replacement and timeouts. The device side is seen through
 * established, which holds the VpnConfig each establish received, and through the service's
 * broadcasts and stop state.
 */
package com.belsarix.vipxxqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.internal.net.VpnConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Connect and disconnect over the VPN channel, through MainActivity as launched and the service
 * run from the intents it starts.
 */
public class VpnChannelTest extends VpnTestBase {
    @Test
    public void initializeAnswersTrue() {
        assertEquals(List.of(true), call("initialize", null));
    }

    @Test
    public void requestVpnPermissionAsksForConsentAndJudgesByPrepare() {
        // These are two requests before any result: the second replaces the first, which is
        // answered at once with an error.
        List<Object> first = call("requestVpnPermission", null);
        List<Object> second = call("requestVpnPermission", null);
        assertEquals(List.of("VPN_PERMISSION_REPLACED: Another VPN permission request is active"), first);
        // Taking the first consent intent, with request code 4701, leaves the second one for peek.
        // A RESULT_OK for it still answers false because consent has not been granted yet, so the
        // result code alone does not decide the answer.
        assertEquals(4701, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(List.of(false), second);

        List<Object> granted = call("requestVpnPermission", null);
        grantVpnConsent();
        // Consent is granted before a RESULT_CANCELED arrives, and the answer is true. Once
        // consent is granted, a new request is answered true straight away.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true), granted);
        assertEquals(List.of(true), call("requestVpnPermission", null));
    }

    @Test
    public void startVpnRejectsBlankConfigAndMissingConsent() {
        // A blank string and a non-string argument both count as an empty config. A raw string is
        // accepted as the config, so the third call gets as far as the consent check.
        assertEquals(List.of("INVALID_CONFIG: VPN config is empty"), call("startVpn", Map.of("config", " ")));
        assertEquals(List.of("INVALID_CONFIG: VPN config is empty"), call("startVpn", 42));
        assertEquals(List.of("VPN_PERMISSION_REQUIRED: VPN permission is required"), call("startVpn", CONFIG));
    }

    @Test
    public void startVpnBuildsTheTunnelFromTheConfigsTunInbound() throws Exception {
        grantVpnConsent();
        // This config has a tun inbound with an MTU, one IPv4 and one IPv6 address, and one
        // included package.
        String config = "{\"inbounds\":[{\"type\":\"tun\",\"mtu\":1400,\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
                + "\"include_package\":[\"org.example.browser\"]}]}";
        assertEquals(List.of(true), await(call("startVpn", config)));
        VpnConfig tun = established.get(0);
        assertEquals("Tunnel VPN", tun.session);
        assertEquals(1400, tun.mtu);
        assertEquals("[172.19.0.1/30, fdfe:0:0:0:0:0:0:1/126]", tun.addresses.toString());
        assertEquals(List.of("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), destinations(tun.routes));
        assertEquals(List.of("172.19.0.2"), tun.dnsServers);
        assertEquals(List.of("org.example.browser"), tun.allowedApplications);
        assertFalse(tun.isMetered);
        Bundle notification = shadowOf(service.get()).getLastForegroundNotification().extras;
        assertEquals("YesGo VPN", notification.getString("android.title"));
        assertEquals("VPN 正在运行", notification.getString("android.text"));

        // The second start, passed in map form, reaches the service that already exists. With no
        // mtu in the inbound the tunnel gets 9000, and route_address replaces the default routes.
        config = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"10.0.0.1/24\"],\"route_address\":[\"10.1.0.0/16\"],"
                + "\"exclude_package\":[\"org.example.bank\"]}]}";
        assertEquals(List.of(true), await(call("startVpn", Map.of("config", config))));
        tun = established.get(1);
        assertEquals(List.of("10.1.0.0/16"), destinations(tun.routes));
        assertEquals(List.of("org.example.bank"), tun.disallowedApplications);
        assertEquals(9000, tun.mtu);
    }

    private static List<String> destinations(List<RouteInfo> routes) {
        List<String> result = new ArrayList<>();
        for (RouteInfo route : routes) {
            result.add(route.getDestination().toString());
        }
        return result;
    }

    @Test
    public void startVpnFailsWithTheCoresError() throws Exception {
        grantVpnConsent();
        // Text that is not JSON reaches the core, whose error comes back under VPN_START_FAILED,
        // and the service stops itself.
        Object reply = await(call("startVpn", "{not json")).get(0);
        assertTrue(reply.toString(), reply.toString().startsWith("VPN_START_FAILED: "));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pendingStartAndStopAreReplacedThenTimeOut() {
        grantVpnConsent();
        // runStartedServices is never called here, so no service runs and only replacement or a
        // timeout can answer these calls.
        List<Object> firstStart = call("startVpn", CONFIG);
        List<Object> start = call("startVpn", CONFIG);
        List<Object> firstStop = call("stopVpn", null);
        List<Object> stop = call("stopVpn", null);
        assertEquals(List.of("VPN_START_REPLACED: Another VPN start request is active"), firstStart);
        assertEquals(List.of("VPN_STOP_REPLACED: Another VPN stop request is active"), firstStop);
        // At 14 s the start is still pending, and one more second brings both timeouts, so they
        // fire after 14 s and by 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(start.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("VPN_START_TIMEOUT: VPN 服务启动超时"), start);
        assertEquals(List.of("VPN_STOP_TIMEOUT: VPN 服务停止超时"), stop);
    }

    @Test
    public void stopVpnTearsDownAndStopsTheService() throws Exception {
        grantVpnConsent();
        await(call("startVpn", CONFIG));
        YesGoVpnService vpn = service.get();
        assertEquals(List.of(true), await(call("stopVpn", null)));
        // Stopping releases the tun descriptor and the command server, and the service then stops
        // itself.
        assertNull(vpn.tunDescriptor);
        assertNull(vpn.commandServer);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }

    @Test
    public void getVpnStatusNeedsConsentAndAVpnNetwork() {
        // A VPN network without consent reads as off, and granting consent turns it on; the next
        // test shows that consent with only a non-VPN network still reads as off.
        addNetwork(7, 0, true, null);
        assertEquals(List.of(false), call("getVpnStatus", null));
        grantVpnConsent();
        assertEquals(List.of(true), call("getVpnStatus", null));
    }

    @Test
    public void getVpnStatusIsFalseWithoutAVpnNetwork() {
        grantVpnConsent();
        addNetwork(7, NetworkCapabilities.TRANSPORT_WIFI, false, null);
        assertEquals(List.of(false), call("getVpnStatus", null));
    }

    @Test
    public void unknownMethodIsNotImplementedAndDestroyAnswersPendingCalls() {
        // A null reply is decoded as notImplemented.
        assertEquals(List.of("notImplemented"), call("connectNode", null));
        grantVpnConsent();
        List<Object> start = call("startVpn", CONFIG);
        List<Object> stop = call("stopVpn", null);
        // Destroying the activity answers both pending calls, which were never handed to a
        // service.
        controller.destroy();
        assertEquals(List.of("ACTIVITY_DESTROYED: Activity was destroyed"), start);
        assertEquals(List.of("ACTIVITY_DESTROYED: Activity was destroyed"), stop);
    }

    @Test
    public void serviceStopsOnABlankConfig() {
        // The service is started directly with the START action and no config extra, bypassing the
        // activity; the first broadcast carries the error.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YesGoVpnService.class).setAction("com.belsarix.vipxxqq.START");
        service = Robolectric.buildService(YesGoVpnService.class, intent).create().startCommand(0, 1);
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("error", status.getStringExtra("status"));
        assertEquals("VPN config is empty", status.getStringExtra("error"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void libboxReloadRestartsAndStopStops() throws Exception {
        grantVpnConsent();
        await(call("startVpn", CONFIG));
        YesGoVpnService vpn = service.get();
        // Reload, as libbox calls it, must establish a second tunnel with the same addresses.
        vpn.serviceReload();
        List<Object> none = new ArrayList<>();
        // none never gets a reply, so each await runs its full 10 s of idling. The loop ends as
        // soon as the second tunnel appears, or after 100 rounds.
        for (int i = 0; i < 100 && established.size() < 2; i++) {
            await(none);
        }
        assertEquals(established.get(0).addresses, established.get(1).addresses);
        List<Object> stop = call("stopVpn", null);
        // The stop request is still pending when libbox's own stop arrives, and the request is
        // then answered true.
        vpn.serviceStop();
        assertEquals(List.of(true), await(stop));
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }
}
