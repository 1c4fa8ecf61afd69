/*
 * Drives the VPN service's lease guard through startVpn and through direct calls, using a running
 * control server and an address where nothing listens any more. Each test builds a guard map with
 * guard() and starts through the channel with start(). It then reads the outcome from the reply,
 * the requests the live server logged, the service's fields or its last status broadcast. Consent
 * and one Wi-Fi network are set before each test so a start can get as far as the lease checks.
 */
package com.belsarix.vipxxqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;

import app.vpn.lease.ControlLeaseGuard;
import app.vpn.lease.EligibilityDenied;
import app.vpn.lease.LeaseDenied;
import app.vpn.lease.VpnServiceTask;

import controlserver.ControlServer;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The lease guard against the control server stand-in, which always refuses.
 */
public class LeaseTest extends VpnTestBase {
    private ControlServer server;
    private String deadUrl;

    @Before
    public void startControlServer() throws Exception {
        grantVpnConsent();
        addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI, false, null);
        // A server is started and closed at once, and only its address is kept, so requests sent
        // to deadUrl find nothing answering.
        ControlServer dead = ControlServer.start();
        deadUrl = dead.baseUrl();
        dead.close();
        server = ControlServer.start();
    }

    @After
    public void stopControlServer() {
        server.close();
    }

    /**
     * expiresAt is the current instant and graceEndsAt lies graceMillis from now; a negative value
     * puts the grace end in the past, e.g. -1000 ends it one second ago.
     */
    private static Map<String, Object> guard(String url, String token, long graceMillis) {
        return Map.of("controlBaseUrl", url, "deviceToken", token, "leaseId", "lease-1", "nodeId", "node-1",
                "expiresAt", Instant.now().toString(), "graceEndsAt", Instant.now().plusMillis(graceMillis).toString());
    }

    private List<Object> start(Map<String, Object> guard) throws Exception {
        return await(call("startVpn", Map.of("config", CONFIG, "leaseGuard", guard)));
    }

    /** The error of the service's last status broadcast, waiting for one up to 10 s. */
    private static String awaitStopError() throws Exception {
        // 500 rounds with a 20 ms sleep give the 10 s. Only the newest broadcast is inspected, so
        // an error followed by another status is missed, and null means no error arrived in time.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
            if (last != null && "error".equals(last.getStringExtra("status"))) {
                return last.getStringExtra("error");
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void startRenewsTheLeaseFirstAndTheRefusalEndsIt() throws Exception {
        // An unparsable graceEndsAt, and a map lacking the lease fields, both still start with no
        // request reaching the server. Only the complete guard renews, with its token as bearer
        // and its leaseId as body, and the server's refusal fails the start.
        Map<String, Object> badDate = new java.util.HashMap<>(guard(server.baseUrl(), "tok", 60000));
        badDate.put("graceEndsAt", "tomorrow");
        assertEquals(List.of(true), start(badDate));
        assertEquals(List.of(true), start(Map.of("controlBaseUrl", server.baseUrl(), "deviceToken", "tok")));
        assertTrue(server.log().isEmpty());

        assertEquals(List.of("VPN_START_FAILED: 连接资格已被拒绝：not_entitled"), start(guard(server.baseUrl(), "tok", 60000)));
        assertEquals(List.of("POST /api/v1/vpn/lease/renew Bearer tok {\"leaseId\":\"lease-1\"}"), server.log());
    }

    @Test
    public void unreachableControlServerIsToleratedOnlyWithinGrace() throws Exception {
        // With grace ended a second ago and the server unreachable, start fails. With 2.5 s of
        // grace left it starts, then stops itself once grace runs out, well inside
        // awaitStopError's 10 s.
        assertEquals(List.of("VPN_START_FAILED: 连接资格已过宽限期，且控制服务不可用"), start(guard(deadUrl, "tok", -1000)));
        assertEquals(List.of(true), start(guard(deadUrl, "tok", 2500)));
        assertEquals("连接资格宽限期已结束", awaitStopError());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void newGuardForTheSameLeaseKeepsTheLaterGraceEnd() throws Exception {
        // The first reply is not checked. The second guard has the same leaseId, a new token and a
        // grace end in the past, yet the stored grace end stays the first guard's later one.
        start(guard(deadUrl, "old", 60000));
        ControlLeaseGuard stored = service.get().lease;
        assertEquals(List.of(true), start(guard(deadUrl, "new", -1000)));
        ControlLeaseGuard lease = service.get().lease;
        assertEquals("new", lease.deviceToken);
        assertEquals(stored.graceEndsAtMillis, lease.graceEndsAtMillis);
    }

    @Test
    public void renewalIsDueWhenTheLeaseExpiresNotAtGraceEnd() throws Exception {
        Map<String, Object> guard = new java.util.HashMap<>(guard(deadUrl, "tok", 3600000));
        // The lease expires in 120 s and grace ends in an hour. A renewal delay between 100 and
        // 120 s shows the renewal is timed by expiry; the lower bound leaves room for the time the
        // start itself takes.
        guard.put("expiresAt", Instant.now().plusSeconds(120).toString());
        assertEquals(List.of(true), start(guard));
        long delay = service.get().renewFuture.getDelay(TimeUnit.SECONDS);
        assertTrue(String.valueOf(delay), delay > 100 && delay <= 120);
    }

    @Test
    public void periodicCheckStopsOnARefusalAndKeepsRunningOnAFailure() throws Exception {
        // The service is created directly and given a guard whose grace never ends, so only the
        // outcome of each check decides whether it stops.
        service = Robolectric.buildService(YesGoVpnService.class).create();
        YesGoVpnService vpn = service.get();
        vpn.lease = new ControlLeaseGuard(deadUrl, "tok", "lease-1", "node-1", "", "", 0L, Long.MAX_VALUE);
        // With the server unreachable, the check fails without stopping the service.
        new VpnServiceTask(vpn, 2).run();
        assertFalse(shadowOf(vpn).isStoppedBySelf());

        vpn.lease = new ControlLeaseGuard(server.baseUrl(), "tok", "lease-1", "node-1", "", "", 0L, Long.MAX_VALUE);
        // The live server refuses the eligibility check, which stops the service. The log holds
        // only this GET because the first run went to deadUrl.
        new VpnServiceTask(vpn, 2).run();
        assertEquals("连接资格已被拒绝：not_entitled", awaitStopError());
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertEquals(List.of("GET /api/v1/vpn/eligibility Bearer tok"), server.log());
    }

    @Test
    public void unauthorisedAndOversizedRepliesAreRefusals() throws Exception {
        service = Robolectric.buildService(YesGoVpnService.class).create();
        // With an empty device token, renewal and the general API call each turn the live server's
        // refusal into a different denial code.
        ControlLeaseGuard noToken = new ControlLeaseGuard(server.baseUrl(), "", "lease-1", "node-1", "", "", 0L, 0L);
        assertEquals(new LeaseDenied("device_invalid"), service.get().renewLease(noToken));
        assertEquals(new EligibilityDenied("device_revoked"), service.get().requestLeaseApi(noToken, "/api/v1/vpn/nodes"));
        // Exactly 262144 bytes are read whole; one byte more throws.
        assertEquals(262144, YesGoVpnService.readLimitedBytes(new ByteArrayInputStream(new byte[262144])).length);
        assertThrows(IllegalStateException.class, () -> YesGoVpnService.readLimitedBytes(new ByteArrayInputStream(new byte[262145])));
    }
}
