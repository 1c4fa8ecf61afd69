/*
 * Checks the libbox platform callbacks on the VPN service against a device built from shadow
 * networks: interface listing, default interface monitoring, connection owner lookup and a few
 * fixed answers. Each test first clears all networks and creates the service directly, then adds
 * networks with the base class's addNetwork, adjusting capabilities or link properties where
 * needed. Interface names point at the JVM's own interfaces, mostly lo, so index, MTU, addresses
 * and flags can be compared with java.net.NetworkInterface. Names the JVM lacks, such as nosuch0,
 * test how a missing interface is handled.
 */
package com.belsarix.vipxxqq;

import static android.net.NetworkCapabilities.*;
import static android.system.OsConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The callbacks libbox makes on the service, answered from the device. */
public class PlatformCallbacksTest extends VpnTestBase {
    private ConnectivityManager cm;

    private YesGoVpnService create() {
        // Networks left from earlier setup are cleared, so each test sees only the networks it
        // adds.
        cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        service = Robolectric.buildService(YesGoVpnService.class).create();
        return service.get();
    }

    private void change(Network network, int transport, int capability) {
        // Adds to the network's existing capabilities rather than replacing them, then stores them
        // back; e.g. change(wifi, TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_METERED) leaves an
        // unmetered network with both transports.
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /**
     * Drains the iterator through next_2, so the iterator cannot be read again afterwards.
     */
    private static List<String> list(StringIterator it) {
        List<String> result = new ArrayList<>();
        while (it.hasNext()) {
            result.add(it.next_2());
        }
        return result;
    }

    @Test
    public void getInterfacesReportsNonVpnNetworksJavaKnows() throws Exception {
        YesGoVpnService vpn = create();
        // Network 10 is the only one made unmetered and the only one given a DNS server. 11 to 13
        // stay metered, 14 is a VPN, 15 names an interface the JVM lacks and 16 has no interface
        // name.
        Network wifi = addNetwork(10, TRANSPORT_WIFI, false, "lo");
        change(wifi, TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_METERED);
        LinkProperties properties = cm.getLinkProperties(wifi);
        properties.setDnsServers(List.of(InetAddress.getByName("9.9.9.9")));
        shadowOf(cm).setLinkProperties(wifi, properties);
        addNetwork(11, TRANSPORT_CELLULAR, false, "lo");
        addNetwork(12, TRANSPORT_ETHERNET, false, "lo");
        addNetwork(13, TRANSPORT_BLUETOOTH, false, "lo");
        addNetwork(14, 0, true, "lo");
        addNetwork(15, TRANSPORT_WIFI, false, "nosuch0");
        addNetwork(16, TRANSPORT_WIFI, false, null);

        NetworkInterface lo = NetworkInterface.getByName("lo");
        List<String> seen = new ArrayList<>();
        for (NetworkInterfaceIterator it = vpn.getInterfaces(); it.hasNext(); ) {
            var i = it.next();
            // Each entry is recorded as its type, with m appended when it is metered.
            seen.add(i.type + (i.metered ? "m" : ""));
            assertEquals("lo", i.name);
            assertEquals(lo.getIndex(), i.index);
            // Only the type-0 entry is checked in detail. It is the unmetered one in the sorted
            // list, so it must come from network 10.
            if (i.type == 0) {
                assertEquals(lo.getMTU(), i.MTU);
                List<String> addresses = list(i.addresses);
                assertTrue(addresses.toString(), addresses.contains("127.0.0.1/8"));
                assertFalse(addresses.toString(), addresses.toString().contains("%"));
                assertEquals(List.of("9.9.9.9"), list(i.DNSServer));
                // Masking with all four flags requires up, running and loopback to be set and
                // point-to-point to be clear.
                assertEquals(IFF_UP | IFF_RUNNING | IFF_LOOPBACK, i.flags & (IFF_UP | IFF_RUNNING | IFF_LOOPBACK | IFF_POINTOPOINT));
            }
        }
        Collections.sort(seen);
        // Four entries remain: the VPN network, the unknown interface and the nameless network are
        // left out, and the three metered networks carry m.
        assertEquals(List.of("0", "1m", "2m", "3m"), seen);
    }

    @Test
    public void defaultInterfaceMonitorReportsTheNonVpnNetwork() throws Exception {
        YesGoVpnService vpn = create();
        // The VPN network on tun0 is present but never reported. Wi-Fi lacks NOT_METERED, so it is
        // reported as expensive, while cell has been made unmetered.
        addNetwork(5, 0, true, "tun0");
        Network wifi = addNetwork(6, TRANSPORT_WIFI, false, "lo");
        Network cell = addNetwork(7, TRANSPORT_CELLULAR, false, "nosuch0");
        change(cell, TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_METERED);
        List<String> got = new ArrayList<>();
        vpn.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> got.add(name + ":" + index + ":" + expensive));
        // The only registered callback is the service's monitor, which is driven by hand below.
        var monitor = shadowOf(cm).getNetworkCallbacks().iterator().next();
        monitor.onAvailable(wifi);
        monitor.onCapabilitiesChanged(wifi, null);
        monitor.onLinkPropertiesChanged(wifi, null);
        // Each network is removed before its onLost, so the monitor falls back to what is still
        // present: first the cell network, then nothing.
        shadowOf(cm).removeNetwork(wifi);
        monitor.onLost(wifi);
        shadowOf(cm).removeNetwork(cell);
        monitor.onLost(cell);
        String lo = "lo:" + NetworkInterface.getByName("lo").getIndex() + ":true";
        // There are four lo reports: one when monitoring starts and one per callback above. The
        // cell interface is unknown to the JVM, so its index is 0, and with no network left the
        // name is empty.
        assertEquals(List.of(lo, lo, lo, lo, "nosuch0:0:false", ":0:false"), got);
    }

    @Test
    public void monitorsAreReplacedPerListenerAndAllClosedOnDestroy() {
        YesGoVpnService vpn = create();
        InterfaceUpdateListener first = (name, index, expensive, constrained) -> { };
        InterfaceUpdateListener second = (name, index, expensive, constrained) -> { };
        vpn.startDefaultInterfaceMonitor(first);
        Object replaced = shadowOf(cm).getNetworkCallbacks().iterator().next();
        vpn.startDefaultInterfaceMonitor(first);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertNotSame(replaced, shadowOf(cm).getNetworkCallbacks().iterator().next());
        vpn.startDefaultInterfaceMonitor(second);
        vpn.closeDefaultInterfaceMonitor((name, index, expensive, constrained) -> { });
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        vpn.closeDefaultInterfaceMonitor(first);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        vpn.startDefaultInterfaceMonitor(first);
        service.destroy();
        service = null;
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void findConnectionOwnerAsksTheDeviceAndIsNullWithoutOwner() {
        YesGoVpnService vpn = create();
        // uid 10123 owns two packages, and the first one becomes userName.
        shadowOf(vpn.getPackageManager()).setPackagesForUid(10123, "org.example.a", "org.example.b");
        ShadowHostConnectivityManager.ownerUid = 10123;
        ConnectionOwner owner = vpn.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443);
        // The shadow records the query as the protocol followed by the local and remote addresses
        // in InetSocketAddress form.
        assertEquals("6 /10.0.0.2:40000 /1.1.1.1:443", ShadowHostConnectivityManager.asked);
        assertEquals(10123, owner.userId);
        assertEquals("org.example.a", owner.userName);
        assertEquals(List.of("org.example.a", "org.example.b"), list(owner.androidPackageNames));
        // A uid with no packages still yields an owner, with an empty name and package list; a uid
        // of -1 yields null.
        ShadowHostConnectivityManager.ownerUid = 10124;
        owner = vpn.findConnectionOwner(17, "10.0.0.2", 5353, "8.8.8.8", 53);
        assertEquals("", owner.userName);
        assertFalse(owner.androidPackageNames.hasNext());
        ShadowHostConnectivityManager.ownerUid = -1;
        assertNull(vpn.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443));
    }

    @Test
    public void certificatesProxyAndProcFsAnswers() {
        YesGoVpnService vpn = create();
        // These are fixed answers: no system certificates, no system proxy, and procfs is not
        // used.
        assertFalse(vpn.systemCertificates().hasNext());
        assertFalse(vpn.getSystemProxyStatus().available);
        assertFalse(vpn.getSystemProxyStatus().enabled);
        assertFalse(vpn.useProcFS());
    }
}
