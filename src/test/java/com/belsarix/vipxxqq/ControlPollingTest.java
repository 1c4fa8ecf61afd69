/*
 * Checks that configureControlPolling runs a worker that calls the eligibility and nodes endpoints
 * with the given token, that configuring again replaces the single unique work entry, and that
 * clearControlPolling removes it. Settings that are blank or incomplete are refused, and a worker
 * with no token sends no request.
 */
package com.belsarix.vipxxqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkerParameters;

import controlserver.ControlServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import work.Data;

import workimpl.WorkRuntime;

/**
 * Control polling through the VPN channel, on the WorkManager stand-in, against the control server
 * stand-in.
 */
public class ControlPollingTest extends VpnTestBase {
    private ControlServer server;

    /**
     * Each test gets a newly started server, and the second test relies on its log starting empty.
     */
    @Before
    public void startControlServer() throws Exception {
        server = ControlServer.start();
    }

    @After
    public void stopControlServer() {
        // Polling is cleared before the server closes, so that no scheduled work is left running
        // after the test.
        call("clearControlPolling", null);
        server.close();
    }

    private List<String> awaitLog(int entries) throws InterruptedException {
        // Checks up to 500 times at 20 ms each, about ten seconds in all, and returns the log even
        // if it is still short, which leaves the failure to the assertion.
        for (int i = 0; i < 500 && server.log().size() < entries; i++) {
            Thread.sleep(20);
        }
        return server.log();
    }

    @Test
    public void pollingRunsTheWorkerReplacesItAndClears() throws Exception {
        assertEquals(List.of(true), call("configureControlPolling", Map.of("controlBaseUrl", server.baseUrl(), "deviceToken", "t1")));
        assertEquals(List.of("GET /api/v1/vpn/eligibility Bearer t1", "GET /api/v1/vpn/nodes Bearer t1"), awaitLog(2));
        // The trailing slash must not double up in the request paths, as the expected log shows.
        call("configureControlPolling", Map.of("controlBaseUrl", server.baseUrl() + "/", "deviceToken", "t2"));
        // subList(2, 4) picks out the two requests of the second run.
        assertEquals(List.of("GET /api/v1/vpn/eligibility Bearer t2", "GET /api/v1/vpn/nodes Bearer t2"), awaitLog(4).subList(2, 4));
        WorkRuntime runtime = WorkRuntime.getInstance(activity);
        // A single unique name shows that the second configure replaced the first work instead of
        // adding to it.
        assertEquals(Set.of("yesgo-control-polling"), runtime.uniqueWork.keySet());

        assertEquals(List.of(true), call("clearControlPolling", null));
        // The test waits for the clear because the work entry can disappear after the reply.
        for (int i = 0; i < 500 && !runtime.uniqueWork.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(runtime.uniqueWork.isEmpty());
    }

    @Test
    public void missingUrlOrTokenSendsNothing() throws Exception {
        String invalid = "INVALID_CONTROL_POLLING: 控制服务后台检查参数无效";
        assertEquals(List.of(invalid), call("configureControlPolling", Map.of("controlBaseUrl", " ", "deviceToken", "t1")));
        assertEquals(List.of(invalid), call("configureControlPolling", Map.of("controlBaseUrl", server.baseUrl())));
        // Calling doWork directly skips the channel's own checks, so the worker itself has to
        // refuse the missing token.
        new ControlPollingWorker(activity, new WorkerParameters(new Data(Map.of("controlBaseUrl", server.baseUrl())))).doWork();
        assertTrue(server.log().isEmpty());
    }
}
