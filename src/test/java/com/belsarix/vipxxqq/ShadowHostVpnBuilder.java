/*
 * Sends the VpnService.Builder string overloads to the InetAddress overloads on the real builder,
 * parsing each address with the JVM. verifyApp accepts any package name, so configs naming
 * packages such as org.example.browser build without those packages being installed.
 */
package com.belsarix.vipxxqq;

import android.net.VpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's part: the Builder's string overloads parse through the JVM, and every package
 * counts as installed.
 */
@Implements(VpnService.Builder.class)
public class ShadowHostVpnBuilder {
    /**
     * This is the real builder being shadowed; each overload returns its result so calls still
     * chain.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) {
    }
}
