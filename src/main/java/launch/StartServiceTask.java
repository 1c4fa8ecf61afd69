/*
 * Captures a start request's config, lease guard and flags so that the static
 * YesGoVpnService.startLibbox call can run later on another thread.
 */
package launch;

import com.belsarix.vipxxqq.YesGoVpnService;

/**
 * Runs a START request on the service's executor.
 */
public final class StartServiceTask implements Runnable {
    public final YesGoVpnService service;
    public final String config;
    public final String leaseGuard;
    /**
     * flags is passed to startLibbox unchanged. ServiceReloadTask passes 2 for a reload.
     */
    public final int flags;

    public StartServiceTask(YesGoVpnService service, String config, String leaseGuard, int flags) {
        this.service = service;
        this.config = config;
        this.leaseGuard = leaseGuard;
        this.flags = flags;
    }

    @Override
    public final void run() {
        YesGoVpnService.startLibbox(service, config, leaseGuard, flags);
    }
}
