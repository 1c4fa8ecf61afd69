/*
 * Routes named method calls from the UI side to MainActivity actions and, as a message listener,
 * passes key event acknowledgements on to a callback. Calls start or stop the VPN service, request
 * VPN consent, check for or launch APK installation, and schedule or cancel a periodic control
 * polling job through the work runtime. Accepted start, stop and permission calls keep their
 * ChannelResult in a MainActivity field and leave it unanswered here. An earlier pending result of
 * the same kind is failed first. Start and stop also arm a 15 second timeout task on the
 * activity's main handler.
 */
package app.channel;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import app.vpn.lease.VpnTimeoutTask;

import com.belsarix.vipxxqq.ControlPollingWorker;
import com.belsarix.vipxxqq.MainActivity;
import com.belsarix.vipxxqq.YesGoVpnService;

import compat.Api26Impl;

import jobs.EnqueueUniqueTask;

import messaging.MessageListener;
import messaging.MethodCallHandler;

import network.NetworkRequestHolder;

import ops.WorkTask;

import platform.KeyEventCallback;

import shared.Functions;
import shared.MethodCall;
import shared.WorkSpec;

import text.StringExtKt;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import work.Constraints;
import work.Data;
import work.DataBuilder;
import work.PeriodicRequestBuilder;
import work.RequestBuilder;
import work.Tracer;
import work.WorkRequest;

import workimpl.WorkRuntime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What activity holds depends on the entry point: onMethodCall casts it to MainActivity, while
 * onMessage casts it to another VpnChannelHandler whose own activity is a KeyEventCallback.
 */
public final class VpnChannelHandler implements MessageListener, MethodCallHandler {

    public final Object activity;

    public VpnChannelHandler(Object obj) {
        this.activity = obj;
    }

    @Override
    public void onMessage(Object obj) {
        VpnChannelHandler handler = (VpnChannelHandler) this.activity;
        // A null reply or a missing "handled" key leaves this false, so the event is reported as
        // unhandled.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) handler.activity).onKeyEventHandled(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, ChannelResult channelResult) throws IOException, JSONException {
        MainActivity mainActivity = (MainActivity) this.activity;
        Object arguments = call.arguments;
        String str = call.method;
        // The first switch maps the method name to a branch number by string hash, and equals
        // guards against hash collisions; any unknown name leaves branch at 65535, reaches the
        // default case and gets a not-implemented reply.
        int hashCode = str.hashCode();
        // Serves only as the loop counter for the two input data pairs in the control polling
        // branch.
        int index = 0;
        char branch = 65535;
        switch (hashCode) {
            case -1884343918:
                if (str.equals("stopVpn")) {
                    branch = 0;
                    break;
                }
                break;
            case -843249039:
                if (str.equals("canInstallApk")) {
                    branch = 1;
                    break;
                }
                break;
            case 412905296:
                if (str.equals("getVpnStatus")) {
                    branch = 2;
                    break;
                }
                break;
            case 871091088:
                if (str.equals("initialize")) {
                    branch = 3;
                    break;
                }
                break;
            case 900412033:
                if (str.equals("installApk")) {
                    branch = 4;
                    break;
                }
                break;
            case 1142967123:
                if (str.equals("clearControlPolling")) {
                    branch = 5;
                    break;
                }
                break;
            case 1316788530:
                if (str.equals("startVpn")) {
                    branch = 6;
                    break;
                }
                break;
            case 1842182188:
                if (str.equals("configureControlPolling")) {
                    branch = 7;
                    break;
                }
                break;
            case 1894180756:
                if (str.equals("requestVpnPermission")) {
                    branch = 8;
                    break;
                }
                break;
        }
        // Reused by canInstallApk when the install permission is missing.
        String installPermissionMessage = "请允许 YesGo 安装未知来源应用后重试";
        switch (branch) {
            case 0:
                // stopVpn: any earlier pending stop result is failed with VPN_STOP_REPLACED before
                // the new one takes its place, so this handler never leaves two stop replies
                // outstanding.
                VpnTimeoutTask stopTimeoutTask = mainActivity.stopTimeoutTask;
                Handler stopHandler = mainActivity.mainHandler;
                ChannelResult pendingStop = mainActivity.stopCallback;
                if (pendingStop != null) {
                    pendingStop.sendError("VPN_STOP_REPLACED", "Another VPN stop request is active", null);
                }
                // Stored before startService, so if that call throws, the new result is already in
                // stopCallback when resolveStop runs.
                mainActivity.stopCallback = channelResult;
                // Clearing the previous timeout starts a fresh 15 second window from the latest
                // request; without it, an older timeout would still run while the new request is
                // pending.
                stopHandler.removeCallbacks(stopTimeoutTask);
                try {
                    Intent intent = new Intent(mainActivity, YesGoVpnService.class);
                    intent.setAction("com.belsarix.vipxxqq.STOP");
                    mainActivity.startService(intent);
                    // The timeout is armed only after startService returns; if the call throws,
                    // the catch branch reports the failure instead.
                    stopHandler.postDelayed(stopTimeoutTask, 15000L);
                    return;
                } catch (Throwable th) {
                    // Falls back to the exception's simple class name when there is no message,
                    // for example "SecurityException".
                    String message = th.getMessage();
                    if (message == null) {
                        message = th.getClass().getSimpleName();
                    }
                    mainActivity.resolveStop("VPN_STOP_FAILED", message);
                    return;
                }
            // canInstallApk: the path must resolve through resolveAppFile, and a missing or
            // non-string path is passed to it as null.
            case 1:
                Map checkArgs = arguments instanceof Map ? (Map) arguments : null;
                Object checkPath = checkArgs != null ? checkArgs.get("path") : null;
                if (mainActivity.resolveAppFile(checkPath instanceof String ? (String) checkPath : null) == null) {
                    channelResult.sendError("APK_NOT_FOUND", "找不到待安装 APK 或路径不在应用目录内", null);
                    return;
                }
                // From API 26 the app needs the per-app unknown sources grant. When it is missing,
                // the settings screen for this package is opened, a failure to open it is ignored,
                // and the caller still gets INSTALL_PERMISSION_REQUIRED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    Uri settingsUri = Uri.parse("package:" + mainActivity.getPackageName());
                    Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settingsUri);
                    try {
                        mainActivity.startActivity(settingsIntent);
                    } catch (Throwable ignored) {
                    }
                    channelResult.sendError("INSTALL_PERMISSION_REQUIRED", installPermissionMessage, null);
                    return;
                }
                // Reached when the file resolves and either the API level is below 26 or the grant
                // is present.
                channelResult.sendSuccess(Boolean.TRUE);
                return;
            case 2:
                // The status comes straight from the activity, and no service call is made.
                channelResult.sendSuccess(mainActivity.isVpnActive());
                return;
            case 3:
                // initialize replies TRUE without touching any state.
                channelResult.sendSuccess(Boolean.TRUE);
                return;
            case 4:
                Map installArgs = arguments instanceof Map ? (Map) arguments : null;
                Object installPath = installArgs != null ? installArgs.get("path") : null;
                String apkPath = installPath instanceof String ? (String) installPath : null;
                // Unlike canInstallApk, installApk rejects a null or blank path up front with
                // INVALID_APK_PATH; a path of "   " fails here without calling resolveAppFile.
                if (apkPath != null && !StringExtKt.isBlank(apkPath)) {
                    File apkFile = mainActivity.resolveAppFile(apkPath);
                    if (apkFile == null) {
                        channelResult.sendError("APK_NOT_FOUND", "找不到待安装 APK", null);
                        return;
                    }
                    // Same permission gate as canInstallApk, so on API 26 and later this code
                    // never launches the installer without the unknown sources grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                        Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
                        Intent sourcesIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri);
                        try {
                            mainActivity.startActivity(sourcesIntent);
                        } catch (Throwable ignored) {
                        }
                        channelResult.sendError("INSTALL_PERMISSION_REQUIRED", "请允许 YesGo 安装未知来源应用后重试", null);
                        return;
                    }
                    try {
                        // The file is exposed as a content URI under the package's ".fileprovider"
                        // authority, which must match the provider the app declares; getUriForFile
                        // throws IllegalArgumentException for a file outside that provider's
                        // configured paths.
                        Uri apkUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", apkFile);
                        Intent installIntent = new Intent("android.intent.action.VIEW");
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        // grant read access to the URI and start in a new task
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainActivity.startActivity(installIntent);
                        // Success only means the installer activity was started, not that
                        // installation finished.
                        channelResult.sendSuccess(Boolean.TRUE);
                        return;
                    } catch (Throwable th) {
                        String message = th.getMessage();
                        if (message == null) {
                            message = "系统安装器不可用";
                        }
                        channelResult.sendError("INSTALLER_UNAVAILABLE", message, null);
                        return;
                    }
                }
                channelResult.sendError("INVALID_APK_PATH", "APK 路径为空", null);
                return;
            // clearControlPolling: cancellation by the polling job's unique name is launched on
            // the work runtime's serial executor, and TRUE is sent without waiting for the result.
            case 5:
                WorkRuntime cancelRuntime = WorkRuntime.getInstance(mainActivity);
                Tracer cancelTracer = cancelRuntime.configuration.tracer;
                StringBuilder cancelLabel = new StringBuilder("CancelWorkByName_");
                cancelLabel.append("yesgo-control-polling");
                Functions.launchOperation(cancelTracer, cancelLabel.toString(), cancelRuntime.taskExecutor.serialExecutor, new WorkTask(6, cancelRuntime));
                channelResult.sendSuccess(Boolean.TRUE);
                return;
            case 6:
                String configText;
                // startVpn accepts either the config string itself as the arguments or a map that
                // carries it under "config"; any other argument type leaves configText null.
                if (arguments instanceof String) {
                    configText = (String) arguments;
                } else if (arguments instanceof Map) {
                    Object configValue = ((Map) arguments).get("config");
                    configText = configValue instanceof String ? (String) configValue : null;
                } else {
                    configText = null;
                }
                // leaseGuard is read only from a map argument, so a bare string argument never
                // carries one.
                Map startArgs = arguments instanceof Map ? (Map) arguments : null;
                Object leaseGuardValue = startArgs != null ? startArgs.get("leaseGuard") : null;
                Map leaseGuardMap = leaseGuardValue instanceof Map ? (Map) leaseGuardValue : null;
                String leaseGuardJson = null;
                // This conversion runs before the config check. Example: {"ttl": 30, 7: "x"}
                // yields {"ttl":30}. JSONObject.put can throw JSONException, which propagates out
                // of onMethodCall.
                if (leaseGuardMap != null) {
                    // only string keys are carried over into the JSON payload
                    JSONObject leaseGuard = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) leaseGuardMap.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (key instanceof String) {
                            leaseGuard.put((String) key, value);
                        }
                    }
                    leaseGuardJson = leaseGuard.toString();
                }
                VpnTimeoutTask connectTimeoutTask = mainActivity.connectTimeoutTask;
                Handler startHandler = mainActivity.mainHandler;
                // A null or blank config is rejected with INVALID_CONFIG before any permission
                // check or change to the pending callback.
                if (configText != null && !StringExtKt.isBlank(configText)) {
                    // A non-null consent intent means the user has not yet approved this app as a
                    // VPN; the start fails here instead of prompting, and consent is left to
                    // requestVpnPermission.
                    if (VpnService.prepare(mainActivity) != null) {
                        channelResult.sendError("VPN_PERMISSION_REQUIRED", "VPN permission is required", null);
                        return;
                    }
                    Intent startIntent = new Intent(mainActivity, YesGoVpnService.class);
                    startIntent.setAction("com.belsarix.vipxxqq.START");
                    startIntent.putExtra("config", configText);
                    if (leaseGuardJson != null) {
                        startIntent.putExtra("lease_guard", leaseGuardJson);
                    }
                    // Same replacement rule as stopVpn: the earlier connect result is failed with
                    // VPN_START_REPLACED, and the new one is stored before the service starts, so
                    // resolveConnect in the catch branch finds it.
                    ChannelResult pendingStart = mainActivity.connectCallback;
                    if (pendingStart != null) {
                        pendingStart.sendError("VPN_START_REPLACED", "Another VPN start request is active", null);
                    }
                    mainActivity.connectCallback = channelResult;
                    startHandler.removeCallbacks(connectTimeoutTask);
                    try {
                        // From API 26 the service is started as a foreground service, which
                        // obliges it to call startForeground soon after; older versions use
                        // startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Api26Impl.startForegroundService(mainActivity, startIntent);
                        } else {
                            mainActivity.startService(startIntent);
                        }
                        // Armed only once the start call has returned; this 15 second timer
                        // replaces the one cleared above.
                        startHandler.postDelayed(connectTimeoutTask, 15000L);
                        return;
                    } catch (Throwable th) {
                        // Start failures go to resolveConnect with the exception message, or the
                        // class name when there is none.
                        String message = th.getMessage();
                        if (message == null) {
                            message = th.getClass().getSimpleName();
                        }
                        mainActivity.resolveConnect("VPN_START_FAILED", message);
                        return;
                    }
                }
                channelResult.sendError("INVALID_CONFIG", "VPN config is empty", null);
                return;
            case 7:
                Map pollingArgs = arguments instanceof Map ? (Map) arguments : null;
                Object baseUrlValue = pollingArgs != null ? pollingArgs.get("controlBaseUrl") : null;
                String controlBaseUrl = baseUrlValue instanceof String ? (String) baseUrlValue : null;
                Object tokenValue = pollingArgs != null ? pollingArgs.get("deviceToken") : null;
                String deviceToken = tokenValue instanceof String ? (String) tokenValue : null;
                // configureControlPolling needs controlBaseUrl and deviceToken as non-blank
                // strings; if either fails, INVALID_CONTROL_POLLING is sent and nothing is
                // scheduled.
                if (controlBaseUrl != null && !StringExtKt.isBlank(controlBaseUrl) && deviceToken != null && !StringExtKt.isBlank(deviceToken)) {
                    // Builds a periodic request for ControlPollingWorker; the interval and flex
                    // values set below overwrite whatever the builder put in the spec.
                    RequestBuilder requestBuilder = new PeriodicRequestBuilder(ControlPollingWorker.class, 1);
                    WorkSpec workSpec = requestBuilder.spec;
                    // 15 minute repeat interval and flex window
                    workSpec.intervalDuration = 900000L;
                    workSpec.flexDuration = 900000L;
                    NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
                    LinkedHashSet linkedHashSet = new LinkedHashSet();
                    Set set = Collections.emptySet();
                    // linkedHashSet is always empty here, so set stays the empty set.
                    int size = linkedHashSet.size();
                    if (size != 0) {
                        if (size != 1) {
                            set = new LinkedHashSet(Functions.mapCapacity(linkedHashSet.size()));
                            Iterator iterator = linkedHashSet.iterator();
                            while (iterator.hasNext()) {
                                set.add(iterator.next());
                            }
                        } else {
                            set = Collections.singleton(linkedHashSet instanceof List ? ((List) linkedHashSet).get(0) : linkedHashSet.iterator().next());
                        }
                    }
                    // Replaces the spec's constraints, using the network request holder and the
                    // empty set computed above.
                    Constraints constraints = new Constraints(networkRequest, 2, false, false, false, false, -1L, -1L, set);
                    requestBuilder.spec.constraints = constraints;
                    DataBuilder dataBuilder = new DataBuilder(0);
                    Pair[] entries = {new Pair("controlBaseUrl", controlBaseUrl), new Pair("deviceToken", deviceToken)};
                    // Each pair holds a name then a value; the loop passes the value and the name
                    // of each to put, and the built Data becomes the worker's input.
                    while (index < 2) {
                        Pair entry = entries[index];
                        dataBuilder.put(entry.second, (String) entry.first);
                        index++;
                    }
                    Data data = dataBuilder.build();
                    requestBuilder.spec.input = data;
                    // Built only after input and constraints are set on its spec, so both are part
                    // of the enqueued request.
                    WorkRequest workRequest = requestBuilder.build();
                    WorkRuntime enqueueRuntime = WorkRuntime.getInstance(mainActivity);
                    Tracer enqueueTracer = enqueueRuntime.configuration.tracer;
                    StringBuilder enqueueLabel = new StringBuilder("enqueueUniquePeriodic_");
                    enqueueLabel.append("yesgo-control-polling");
                    // Enqueued as unique periodic work under the same name that
                    // clearControlPolling cancels, on the serial executor; TRUE is sent without
                    // waiting for the enqueue to finish.
                    Functions.launchOperation(enqueueTracer, enqueueLabel.toString(), enqueueRuntime.taskExecutor.serialExecutor, new EnqueueUniqueTask(1, enqueueRuntime, workRequest));
                    channelResult.sendSuccess(Boolean.TRUE);
                    return;
                }
                channelResult.sendError("INVALID_CONTROL_POLLING", "\u63a7\u5236\u670d\u52a1\u540e\u53f0\u68c0\u67e5\u53c2\u6570\u65e0\u6548", null);
                return;
            case 8:
                Intent permissionIntent = VpnService.prepare(mainActivity);
                // requestVpnPermission: a null intent means consent is already granted, so TRUE is
                // sent at once and nothing is shown.
                if (permissionIntent == null) {
                    channelResult.sendSuccess(Boolean.TRUE);
                    return;
                }
                // Otherwise any earlier pending permission result is failed with
                // VPN_PERMISSION_REPLACED, and the new one waits in vpnPermissionCallback while
                // the consent screen is shown; this branch does not answer it.
                ChannelResult pendingPermission = mainActivity.vpnPermissionCallback;
                if (pendingPermission != null) {
                    pendingPermission.sendError("VPN_PERMISSION_REPLACED", "Another VPN permission request is active", null);
                }
                mainActivity.vpnPermissionCallback = channelResult;
                // request code for the VPN consent activity
                mainActivity.startActivityForResult(permissionIntent, 4701);
                return;
            default:
                channelResult.sendNotImplemented();
                return;
        }
    }
}
