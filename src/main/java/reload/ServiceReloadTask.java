/*
 * Captures the service and config so that the restart can run on the executor the task is posted
 * to. The call passes no guard of its own.
 */
package reload;

import com.belsarix.vipxxqq.YesGoVpnService;

/**
 * Restarts the core with the current config. Flag 2 drops the guard argument, so the stored lease
 * is kept.
 */
public final class ServiceReloadTask implements Runnable {
    public final YesGoVpnService service;
    public final String config;

    public ServiceReloadTask(YesGoVpnService service, String config) {
        this.service = service;
        this.config = config;
    }

    @Override
    public final void run() {
        YesGoVpnService.startLibbox(service, config, null, 2);
    }
}
