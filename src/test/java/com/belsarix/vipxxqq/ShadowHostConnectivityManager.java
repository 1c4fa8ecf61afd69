/*
 * Answers connection owner queries with a uid the test sets and records the last query as text, so
 * tests can check both what was asked and how the answer is used.
 */
package com.belsarix.vipxxqq;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The device's part: the connection owner the test sets, and what it was asked. */
@Implements(ConnectivityManager.class)
public class ShadowHostConnectivityManager extends ShadowConnectivityManager {
    /**
     * These fields are static, so a value stays for later tests unless a test resets it; -1 yields
     * no owner.
     */
    static int ownerUid = -1;
    static String asked;

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        asked = protocol + " " + local + " " + remote;
        return ownerUid;
    }
}
