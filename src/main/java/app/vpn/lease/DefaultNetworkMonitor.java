/*
 * Relays Android network callbacks to a libbox InterfaceUpdateListener. Each change event passes
 * the reported network to YesGoVpnService.notifyInterfaceUpdate together with the stored
 * ConnectivityManager. A loss instead asks the service for a network it considers non-VPN and
 * reports either that network or an empty interface.
 */
package app.vpn.lease;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.belsarix.vipxxqq.YesGoVpnService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

public final class DefaultNetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final InterfaceUpdateListener listener;

    public DefaultNetworkMonitor(YesGoVpnService service, ConnectivityManager connectivityManager, InterfaceUpdateListener interfaceUpdateListener) {
        this.connectivityManager = connectivityManager;
        this.listener = interfaceUpdateListener;
    }

    @Override
    public final void onAvailable(Network network) {
        ConnectivityManager cm = this.connectivityManager;
        YesGoVpnService.notifyInterfaceUpdate(cm, this.listener, network);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        ConnectivityManager cm = this.connectivityManager;
        YesGoVpnService.notifyInterfaceUpdate(cm, this.listener, network);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        ConnectivityManager cm = this.connectivityManager;
        YesGoVpnService.notifyInterfaceUpdate(cm, this.listener, network);
    }

    @Override
    public final void onLost(Network network) {
        ConnectivityManager cm = this.connectivityManager;
        // The lost network itself is never reported; findNonVpnNetwork picks a replacement from
        // the manager, so the listener moves to whatever non-VPN network remains.
        Network fallback = YesGoVpnService.findNonVpnNetwork(cm);
        if (fallback == null) {
            // With no fallback, the listener gets an empty interface name, index 0 and both flags
            // false, rather than being left on the lost interface.
            this.listener.updateDefaultInterface("", 0, false, false);
        } else {
            YesGoVpnService.notifyInterfaceUpdate(cm, this.listener, fallback);
        }
    }
}
