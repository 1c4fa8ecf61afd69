/*
 * Reports a start or stop timeout to MainActivity. Kind 0 calls resolveConnect with
 * VPN_START_TIMEOUT, and any other kind calls resolveStop with VPN_STOP_TIMEOUT, each together
 * with a message for display.
 */
package app.vpn.lease;

import com.belsarix.vipxxqq.MainActivity;

public final class VpnTimeoutTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public VpnTimeoutTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.resolveConnect("VPN_START_TIMEOUT", "VPN 服务启动超时");
                return;
            default:
                this.activity.resolveStop("VPN_STOP_TIMEOUT", "VPN 服务停止超时");
                return;
        }
    }
}
