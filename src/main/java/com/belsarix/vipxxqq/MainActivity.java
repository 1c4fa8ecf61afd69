/*
 * Hosts the Flutter UI and bridges a method channel for VPN control to Android. VpnChannelHandler
 * works on the activity's pending callbacks. resolveConnect and resolveStop answer the connect and
 * stop callbacks and remove the matching timeout task from mainHandler. onActivityResult answers
 * the permission callback. onDestroy fails any callback still pending and unregisters the status
 * receiver. resolveAppFile, with isPathWithin, admits a path only if it names an existing file
 * under the app's files, cache or external files directory.
 */
package com.belsarix.vipxxqq;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.channel.ChannelResult;
import app.channel.VpnChannelHandler;

import connection.VpnConnection;

import engine.FlutterActivity;

import text.StringExtKt;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import messaging.StandardCodec;

import receiver.VpnStatusReceiver;

import runtime.ResultFailure;

import shared.MethodChannel;

import app.vpn.lease.VpnTimeoutTask;

/**
 * Holds pending channel callbacks for VPN permission, connect and stop. Each is answered at most
 * once and then cleared.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Timeout tasks are removed from this main-looper handler whenever a callback is resolved or
     * the activity is destroyed.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VpnTimeoutTask connectTimeoutTask = new VpnTimeoutTask(this, 0);
    public final VpnTimeoutTask stopTimeoutTask = new VpnTimeoutTask(this, 1);
    public final VpnStatusReceiver vpnStatusReceiver = new VpnStatusReceiver(this);
    public ChannelResult vpnPermissionCallback;
    public ChannelResult connectCallback;
    public ChannelResult stopCallback;
    /**
     * Tracks registration so onDestroy unregisters only once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public boolean isReceiverRegistered = false;
    public VpnConnection activeConnection;

    /**
     * Serves the Dart side's VPN channel and listens for the service's status broadcasts, which
     * answer the pending connect and stop callbacks.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MethodChannel(this.dartExecutor, "com.belsarix.vipxxqq/vpn", StandardCodec.INSTANCE).setMethodCallHandler(new VpnChannelHandler(this));
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver broadcasts to this status
        // receiver.
        registerReceiver(this.vpnStatusReceiver, new IntentFilter("com.belsarix.vipxxqq.VPN_STATUS"), RECEIVER_NOT_EXPORTED);
        this.isReceiverRegistered = true;
    }

    /**
     * Takes and clears connectCallback before answering, so a second call returns at once and the
     * callback is answered at most once. Removing connectTimeoutTask keeps the timeout from acting
     * on an already answered request. The answer always goes through sendError with the given code
     * and message.
     */
    public final void resolveConnect(String code, String message) {
        ChannelResult callback = this.connectCallback;
        if (callback == null) {
            return;
        }
        this.connectCallback = null;
        this.mainHandler.removeCallbacks(connectTimeoutTask);
        callback.sendError(code, message, null);
    }

    /**
     * Mirrors resolveConnect for the stop callback and stopTimeoutTask.
     */
    public final void resolveStop(String code, String message) {
        ChannelResult callback = this.stopCallback;
        if (callback == null) {
            return;
        }
        this.stopCallback = null;
        this.mainHandler.removeCallbacks(stopTimeoutTask);
        callback.sendError(code, message, null);
    }

    public final boolean isVpnActive() {
        // prepare returns an Intent while this app lacks VPN consent; in that case false is
        // returned without scanning networks.
        if (VpnService.prepare(this) != null) {
            return false;
        }
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        // Returns true as soon as any network reports the VPN transport; networks with null
        // capabilities are skipped.
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 4701 are handled, and the callback is cleared before
        // answering so it is used at most once.
        if (requestCode != 4701) {
            return;
        }
        ChannelResult callback = this.vpnPermissionCallback;
        this.vpnPermissionCallback = null;
        if (callback != null) {
            // Consent is rechecked instead of trusting resultCode: it counts as granted when
            // prepare now returns null.
            callback.sendSuccess(VpnService.prepare(this) == null);
        }
    }

    @Override
    public final void onDestroy() {
        // Timeout tasks are removed first so none runs after the pending callbacks below have been
        // failed.
        this.mainHandler.removeCallbacks(connectTimeoutTask);
        this.mainHandler.removeCallbacks(stopTimeoutTask);
        ChannelResult callback = this.connectCallback;
        if (callback != null) {
            String message = "Activity was destroyed";
            callback.sendError("ACTIVITY_DESTROYED", message, null);
        }
        this.connectCallback = null;
        ChannelResult pendingStop = this.stopCallback;
        if (pendingStop != null) {
            String message = "Activity was destroyed";
            pendingStop.sendError("ACTIVITY_DESTROYED", message, null);
        }
        this.stopCallback = null;
        if (this.isReceiverRegistered) {
            unregisterReceiver(this.vpnStatusReceiver);
            this.isReceiverRegistered = false;
        }
        this.activeConnection = null;
        super.onDestroy();
    }

    /**
     * Returns the canonical file only when path is non-blank, can be canonicalised, names an
     * existing regular file and lies under the files, cache or external files directory; otherwise
     * null. Canonicalising first resolves ".." and symbolic links, so filesDir/../x is judged by
     * where it really points.
     */
    public final File resolveAppFile(String path) throws IOException {
        if (path != null && !StringExtKt.isBlank(path)) {
            // A path that cannot be canonicalised counts as no file
            Object canonicalFile;
            try {
                canonicalFile = new File(path).getCanonicalFile();
            } catch (Throwable e) {
                canonicalFile = new ResultFailure(e);
            }
            // A ResultFailure marks a failed canonicalisation and becomes null here.
            File candidate = (File) (canonicalFile instanceof ResultFailure ? null : canonicalFile);
            if (candidate != null && candidate.isFile()) {
                // Canonicalising the app directories is not wrapped, so an IOException from it
                // reaches the caller.
                File filesDirectory = getFilesDir().getCanonicalFile();
                File cacheDirectory = getCacheDir().getCanonicalFile();
                // getExternalFilesDir can return null when external storage is unavailable, and
                // that directory is then skipped.
                File externalFilesDirectory = getExternalFilesDir(null);
                File externalDirectory = externalFilesDirectory != null ? externalFilesDirectory.getCanonicalFile() : null;
                if (MainActivity.isPathWithin(candidate, filesDirectory)) {
                    return candidate;
                }
                if (MainActivity.isPathWithin(candidate, cacheDirectory)) {
                    return candidate;
                }
                if (externalDirectory != null && MainActivity.isPathWithin(candidate, externalDirectory)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    // True when file lies below parent, comparing paths with parent's trailing separators trimmed
    public static boolean isPathWithin(File file, File parent) {
        String prefixPath = parent.getPath();
        String filePath = prefixPath;
        CharSequence prefix = "";
        // Only File.separatorChar counts, so the inner loop checks one separator per character and
        // sets index to -1 when ch is not one.
        char[] separators = new char[]{File.separatorChar};
        // Find the last character that is not a separator
        for (int i = filePath.length() - 1; i >= 0; i--) {
            char ch = filePath.charAt(i);
            int index = 0;
            while (true) {
                if (index >= 1) {
                    index = -1;
                    break;
                } else if (ch == separators[index]) {
                    break;
                } else {
                    index++;
                }
            }
            // prefix stays empty when the parent path consists only of separators, for example
            // "/", which gives prefixWithSep "/".
            if (index < 0) {
                prefix = filePath.subSequence(0, i + 1);
                break;
            }
        }
        // Example: parent "/data/files/" trims to "/data/files", so prefixWithSep is
        // "/data/files/". The file "/data/files/a.txt" then matches, while "/data/filesX/a" does
        // not.
        String prefixWithSep = prefix.toString() + File.separator;
        String filePathStr = file.getPath();
        // The equality test also rejects a file whose path is exactly the parent's path.
        return filePathStr.startsWith(prefixWithSep) && !Objects.equals(file.getPath(), parent.getPath());
    }
}
