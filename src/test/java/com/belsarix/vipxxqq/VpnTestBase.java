/*
 * Hosts every test. Before each one, MainActivity is launched through its full setup and a VPN
 * manager binder is registered that records each tunnel config and hands back a file descriptor.
 * Tests talk to the activity with call, let time pass and deliver service intents with await, and
 * shape the device with grantVpnConsent and addNetwork. The service controller is created from the
 * first started intent and reused for all later ones, and it is destroyed after each test unless
 * the test has cleared it.
 */
package com.belsarix.vipxxqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IVpnManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import messaging.StandardCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

import shared.MethodCall;

/**
 * Launches MainActivity as Android does and plays the Dart side and the device around it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VpnTestBase {
    /**
     * This is the smallest config the tests start: one tun inbound with a single IPv4 address.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]}]}";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ServiceController<YesGoVpnService> service;
    /** What the device's establish received. */
    protected final List<VpnConfig> established = new ArrayList<>();

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // establishVpn records the config and returns a read/write descriptor over a new temporary
        // file, so the service receives a usable descriptor. asBinder returns a fresh Binder, and
        // every other method returns null.
        Object vpnManager = Proxy.newProxyInstance(IVpnManager.class.getClassLoader(), new Class[] {IVpnManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("establishVpn")) {
                established.add((VpnConfig) args[0]);
                return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
            }
            return method.getName().equals("asBinder") ? new Binder() : null;
        });
        // The proxy is registered under vpn_management, so looking up that service yields it.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, (IVpnManager) vpnManager);
    }

    @After
    public void destroyService() {
        // service is null when the test never started a service, or destroyed it and then cleared
        // the field.
        if (service != null) {
            service.destroy();
        }
    }

    /** The Dart side: one call over the VPN channel; the list gets its decoded reply. */
    protected List<Object> call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        ByteBuffer message = StandardCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        // The reply callback may run now or later, so the returned list is filled in place and
        // stays empty until an answer comes.
        activity.dartExecutor.dispatchMessage("com.belsarix.vipxxqq/vpn", message, reply -> replies.add(decode(reply)));
        return replies;
    }

    /** A success value, "notImplemented", or an error as "CODE: message". */
    static Object decode(ByteBuffer reply) {
        // A null reply is treated as having no handler for the method.
        if (reply == null) {
            return "notImplemented";
        }
        try {
            // A success returns the decoded value. An error envelope becomes its code and message,
            // e.g. VPN_START_FAILED: followed by the reason.
            return StandardCodec.INSTANCE.decodeEnvelope(reply);
        } catch (StandardCodec.ErrorReply e) {
            return e.code + ": " + e.getMessage();
        }
    }

    /** Idles the main looper, running the intents the app sent to the service, until a reply comes. */
    protected List<Object> await(List<Object> replies) throws InterruptedException {
        // This runs at most 500 rounds of 20 ms, about 10 s. Intents are delivered before idling,
        // so a start the activity just sent runs in the same round, and the list is returned even
        // if it is still empty.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return replies;
    }

    /** The device: each intent the app started goes to one service, as Android does. */
    protected void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service, and later intents reuse it, as Android keeps
            // one instance of a started service.
            if (service == null) {
                service = Robolectric.buildService(YesGoVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    protected static void grantVpnConsent() {
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Adds a network with INTERNET; vpn decides between the VPN transport and NOT_VPN. */
    protected Network addNetwork(int id, int transport, boolean vpn, String interfaceName) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // A VPN network gets only the VPN transport, so the transport argument is ignored when vpn
        // is true.
        shadowOf(capabilities).addTransportType(vpn ? NetworkCapabilities.TRANSPORT_VPN : transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (vpn) {
            // NOT_VPN is removed for VPN networks and added for all others.
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        } else {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        // With a null name no link properties are set, so the network has no interface name.
        if (interfaceName != null) {
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName(interfaceName);
            shadowOf(cm).setLinkProperties(network, properties);
        }
        return network;
    }
}
