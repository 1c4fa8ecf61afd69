/*
 * Runs a foreground Android VPN service that hosts the libbox engine and ties it to a
 * control-server lease. A START intent puts the service in the foreground and passes the config
 * and lease JSON to a task on the single-thread executor, which leads to startLibbox. startLibbox
 * checks the lease through renewLease, starts or reloads the engine through one shared
 * CommandServer, and schedules lease renewal and periodic checks on the same executor. The
 * PlatformInterface callbacks let the engine open the TUN device, protect its own sockets, list
 * non-VPN interfaces, follow the default network and look up connection owners. Teardown always
 * goes through releaseResources, and failure paths report through a package-local status
 * broadcast.
 */
package com.belsarix.vipxxqq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import app.vpn.lease.ControlLeaseGuard;
import app.vpn.lease.DefaultNetworkMonitor;
import app.vpn.lease.EligibilityAllowed;
import app.vpn.lease.EligibilityDenied;
import app.vpn.lease.EligibilityFailed;
import app.vpn.lease.EligibilityResult;
import app.vpn.lease.IteratorAdapter;
import app.vpn.lease.LeaseAllowed;
import app.vpn.lease.LeaseDenied;
import app.vpn.lease.LeaseFailed;
import app.vpn.lease.LeaseRenewResult;
import app.vpn.lease.VpnServiceTask;

import timing.TimeSource;

import logging.VpnLog;

import text.StringExtKt;

import runtime.NoMatchingBranchException;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import launch.StartServiceTask;

import reload.ServiceReloadTask;

import compat.VpnBuilderCompat;
import compat.VpnNotifications;

import org.json.JSONObject;

import dates.DateParser;

import support.LeaseGuardParser;

/**
 * Acts as both the engine's platform interface and its command-server handler, which is why the
 * same instance is passed twice to the CommandServer constructor.
 */
public final class YesGoVpnService extends VpnService
    implements PlatformInterface, CommandServerHandler {

  private static final String TAG = "YesGoVpnService";
  private static final int NOTIFICATION_ID = 1001;
  private static final String CONTROL_BACKUP_ORIGIN = "https://api-backup.control.example:8443";
  private static final String CONTROL_MAIN_ORIGIN = "https://control.example";
  /**
   * Used as the connect timeout for control requests; the read timeout is a separate literal of
   * 20,000 ms.
   */
  private static final int SOCKET_TIMEOUT_MS = 10000;
  /**
   * Cap on a control response body enforced by readLimitedBytes: 256 * 1024 = 262,144 bytes.
   */
  private static final int MAX_CONTROL_RESPONSE_BYTES = 256 * 1024;

  /**
   * Set by onCreate. When it is false, startLibbox refuses every start and reports initError
   * instead.
   */
  public boolean libboxReady;
  public String initError;
  /**
   * Holds the last config handed to the engine. serviceReload does nothing while it is null, and
   * releaseResources clears it.
   */
  public String currentConfig;
  /**
   * Null when no lease was supplied. Only a non-null lease makes startLibbox schedule renewal and
   * the periodic check.
   */
  public ControlLeaseGuard lease;
  /**
   * Both futures are cancelled with cancel(false), so a task that is already running finishes, but
   * it will not run again.
   */
  public ScheduledFuture<?> renewFuture;
  public ScheduledFuture<?> leaseCheckFuture;
  /**
   * Created on the first successful path through startLibbox and reused for later reloads until
   * releaseResources closes it and sets it to null.
   */
  public CommandServer commandServer;
  /**
   * Holds the descriptor from the last successful openTun. A newer descriptor closes the one
   * before it.
   */
  public ParcelFileDescriptor tunDescriptor;
  /**
   * Start, stop, reload and lease tasks are all submitted here, so they run one at a time in
   * submission order.
   */
  public final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * Keyed by engine listener, so one listener's callback can be unregistered alone and onDestroy
   * can unregister all of them.
   */
  public final ConcurrentHashMap<InterfaceUpdateListener, ConnectivityManager.NetworkCallback>
      networkCallbacks = new ConcurrentHashMap<>();

  @Override
  public IBinder onBind(Intent intent) {
    return super.onBind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      SetupOptions options = new SetupOptions();
      options.setBasePath(getFilesDir().getPath());
      File workingDir = getExternalFilesDir(null);
      // getExternalFilesDir returns null when shared storage is unavailable, so the internal files
      // directory is used instead.
      if (workingDir == null) {
        workingDir = getFilesDir();
      }
      options.setWorkingPath(workingDir.getPath());
      options.setTempPath(getCacheDir().getPath());
      options.setFixAndroidStack(true);
      options.setDebug(false);
      options.setLogMaxLines(1000);
      Libbox.setup(options);
      libboxReady = true;
    } catch (Throwable t) {
      libboxReady = false;
      // Falls back to the exception's class name when there is no message. The same pattern is
      // used for every error string in this class.
      initError = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      Log.e(TAG, "Failed to initialize libbox", t);
    }
    // Notification channels exist only from API 26. The channel has to exist before
    // startForeground posts a notification that uses it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      NotificationChannel channel = VpnNotifications.createChannel(getString(R.string.vpn_channel_name));
      nm.createNotificationChannel(channel);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action == null) {
      return START_NOT_STICKY;
    }
    switch (action) {
      case "com.belsarix.vipxxqq.START": {
        final String config = intent.getStringExtra("config");
        // A missing or blank config fails before the service enters the foreground, so no
        // notification is posted.
        if (config == null || StringExtKt.isBlank(config)) {
          sendStatusBroadcast("error", "VPN config is empty");
          stopSelf();
          break;
        }
        try {
          Notification notification = buildForegroundNotification();
          // The foreground notification is posted here on the calling thread, and the engine start
          // runs later on the executor thread.
          startForeground(NOTIFICATION_ID, notification);
          final String leaseGuard = intent.getStringExtra("lease_guard");
          executor.execute(new StartServiceTask(this, config, leaseGuard, 4));
        } catch (Throwable t) {
          Log.e(TAG, "Failed to start VPN foreground service", t);
          String error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
          sendStatusBroadcast("error", error);
          // If entering the foreground or submitting the task throws, the notification is removed
          // and the service stops after broadcasting the error.
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelf();
        }
        break;
      }
      case "com.belsarix.vipxxqq.STOP":
        // Queued on the same executor as starts, so a stop runs only after any start that was
        // already queued.
        executor.execute(new VpnServiceTask(this, 3));
        break;
      default:
        break;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releaseResources();
    ConnectivityManager connectivityManager =
        getSystemService(ConnectivityManager.class);
    for (ConnectivityManager.NetworkCallback callback : networkCallbacks.values()) {
      try {
        connectivityManager.unregisterNetworkCallback(callback);
      } catch (Throwable ignored) {
      }
    }
    networkCallbacks.clear();
    executor.shutdownNow();
    super.onDestroy();
  }

  // Flag bit 2 drops the lease guard argument; bit 4 replaces the stored lease.
  public static void startLibbox(
      YesGoVpnService service, String config, String leaseGuardJson, int flags) {
    if ((flags & 2) != 0) {
      leaseGuardJson = null;
    }
    boolean updateLease = (flags & 4) != 0;
    try {
      if (!service.libboxReady) {
        String error = service.initError != null ? service.initError : "unknown error";
        throw new IllegalStateException("libbox initialization failed: " + error);
      }
      // Both pending lease tasks are cancelled before the lease can be replaced, so neither of
      // them runs against a guard that is about to change.
      ScheduledFuture<?> renew = service.renewFuture;
      if (renew != null) {
        renew.cancel(false);
      }
      service.renewFuture = null;
      ScheduledFuture<?> leaseCheck = service.leaseCheckFuture;
      if (leaseCheck != null) {
        leaseCheck.cancel(false);
      }
      service.leaseCheckFuture = null;
      if (updateLease) {
        ControlLeaseGuard parsed =
            leaseGuardJson != null ? LeaseGuardParser.parse(leaseGuardJson) : null;
        // For example, with the same leaseId, a stored grace end of 5,000 and a parsed grace end
        // of 4,000, the stored guard is copied with the new URL, token and node. With a different
        // leaseId or a later parsed grace end, the parsed guard replaces the stored one outright.
        ControlLeaseGuard existing = service.lease;
        // Keep the later grace period of the same lease, taking the new credentials.
        service.lease =
            parsed != null
                    && existing != null
                    && parsed.leaseId.equals(existing.leaseId)
                    && existing.graceEndsAtMillis > parsed.graceEndsAtMillis
                ? ControlLeaseGuard.copy(
                    existing,
                    parsed.controlBaseUrl,
                    parsed.deviceToken,
                    parsed.nodeId,
                    null,
                    null,
                    0L,
                    0L,
                    244)
                : parsed;
      }
      // Preflight check. When a lease exists, the start continues only if renewal is allowed, or
      // if renewal failed while the previous lease is still within its grace period.
      ControlLeaseGuard previous = service.lease;
      if (previous != null) {
        LeaseRenewResult result = service.renewLease(previous);
        if (result instanceof LeaseAllowed) {
          service.lease = ((LeaseAllowed) result).guard;
        } else if (result instanceof LeaseDenied) {
          throw new IllegalStateException("连接资格已被拒绝：" + ((LeaseDenied) result).reason);
        } else if (result instanceof LeaseFailed) {
          // Compares the wall clock with the grace end of the lease as it was before this renewal
          // attempt.
          if (System.currentTimeMillis() >= previous.graceEndsAtMillis) {
            throw new IllegalStateException("连接资格已过宽限期，且控制服务不可用");
          }
          // Within grace, the start continues and the old lease is kept unchanged.
          Log.w(TAG, "Lease preflight failed within grace: " + ((LeaseFailed) result).message);
        } else {
          throw new NoMatchingBranchException();
        }
      }
      // Stored before the engine start. If the start fails, releaseResources in the catch block
      // clears it again.
      service.currentConfig = config;
      CommandServer cs = service.commandServer;
      if (cs == null) {
        cs = new CommandServer(service, service);
        cs.start();
        service.commandServer = cs;
      }
      // The same call serves the first start and later restarts on an existing server. The
      // overrides are the defaults.
      cs.startOrReloadService(config, new OverrideOptions());
      // Passing null makes the delay come from the lease expiry. The method returns at once when
      // there is no lease.
      service.scheduleLeaseRefresh(null);
      if (service.lease != null) {
        ScheduledFuture<?> check = service.leaseCheckFuture;
        if (check != null) {
          check.cancel(false);
        }
        // Fixed delay: the first check runs 60 s after start, and each later one runs 60 s after
        // the previous one finishes.
        service.leaseCheckFuture =
            service.executor.scheduleWithFixedDelay(
                new VpnServiceTask(service, 2), 60, 60, TimeUnit.SECONDS);
      }
      service.sendStatusBroadcast("started", null);
    } catch (Throwable t) {
      Log.e(TAG, "Failed to start libbox", t);
      service.releaseResources();
      String error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      service.sendStatusBroadcast("error", error);
      service.stopSelf();
    }
  }

  public void releaseResources() {
    // Lease tasks are cancelled and the lease is dropped first. Then the engine service, the TUN
    // descriptor and the command server are closed in that order, each in its own try, so a
    // failure in one step does not skip the steps after it.
    ScheduledFuture<?> renew = renewFuture;
    if (renew != null) {
      renew.cancel(false);
    }
    renewFuture = null;
    ScheduledFuture<?> leaseCheck = leaseCheckFuture;
    if (leaseCheck != null) {
      leaseCheck.cancel(false);
    }
    leaseCheckFuture = null;
    lease = null;
    Throwable error = null;
    try {
      CommandServer cs = commandServer;
      if (cs != null) {
        cs.closeService();
      }
    } catch (Throwable t) {
      error = t;
    }
    if (error != null) {
      Log.w(TAG, "Failed to close libbox service", error);
    }
    try {
      ParcelFileDescriptor tun = tunDescriptor;
      if (tun != null) {
        tun.close();
      }
    } catch (Throwable ignored) {
    }
    tunDescriptor = null;
    try {
      CommandServer cs = commandServer;
      if (cs != null) {
        cs.close();
      }
    } catch (Throwable ignored) {
    }
    commandServer = null;
    currentConfig = null;
    // Only removes the notification. The service keeps running until stopSelf is called.
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  public void scheduleLeaseRefresh(Long refreshSeconds) {
    // Does nothing without a lease, and otherwise replaces any pending renewal.
    ControlLeaseGuard current = lease;
    if (current == null) {
      return;
    }
    if (renewFuture != null) {
      renewFuture.cancel(false);
    }
    long renewAt = current.expiresAtMillis / 1000 - TimeSource.INSTANCE.now();
    if (refreshSeconds != null) {
      renewAt = refreshSeconds;
    }
    long graceSeconds = (current.graceEndsAtMillis - System.currentTimeMillis()) / 1000;
    if (graceSeconds < 1) {
      graceSeconds = 1;
    }
    Runnable refresh = new VpnServiceTask(this, 1);
    // The delay is the smaller of the requested value (without one, the seconds until the lease
    // expires) and the remaining grace. For example, a request of 300 with 120 s of grace left
    // fires after 120 s. Grace is truncated to whole seconds and floored at 1, so 500 ms left
    // still gives a 1 s delay.
    long delay = Math.min(renewAt, graceSeconds);
    // A negative delay, for example from a lease whose expiry has already passed, makes the
    // executor run the refresh at once.
    renewFuture = executor.schedule(refresh, delay, TimeUnit.SECONDS);
  }

  public void failAndStop(String message) {
    // Uses the same teardown-broadcast-stop sequence as the failure path in startLibbox.
    Log.w(TAG, message);
    releaseResources();
    sendStatusBroadcast("error", message);
    stopSelf();
  }

  public void sendStatusBroadcast(String status, String error) {
    Intent intent =
        new Intent("com.belsarix.vipxxqq.VPN_STATUS").setPackage(getPackageName());
    intent.putExtra("status", status);
    if (error != null && !StringExtKt.isBlank(error)) {
      intent.putExtra("error", error);
    }
    sendBroadcast(intent);
  }

  public Notification buildForegroundNotification() {
    // On API 26 and later the compat builder is used, and older versions use the plain builder.
    // Both build an ongoing notification, so the user cannot swipe it away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return VpnNotifications.builder(this)
          .setContentTitle(getString(R.string.vpn_channel_name))
          .setContentText(getString(R.string.vpn_running))
          .setSmallIcon(android.R.drawable.stat_sys_warning)
          .setOngoing(true)
          .build();
    }
    Notification.Builder builder = new Notification.Builder(this);
    return builder
        .setContentTitle(getString(R.string.vpn_channel_name))
        .setContentText(getString(R.string.vpn_running))
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setOngoing(true)
        .build();
  }

  /**
   * Never throws. Network, URL and JSON errors all become LeaseFailed, 401 or 403 becomes
   * LeaseDenied, any other non-2xx status becomes LeaseFailed, and a 2xx reply is judged by its
   * "allowed" field.
   */
  public LeaseRenewResult renewLease(ControlLeaseGuard guard) {
    HttpURLConnection connection = null;
    try {
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      // The request is opened on a non-VPN network, so it does not depend on the tunnel it is
      // deciding about. With no such network, the result is LeaseFailed, which startLibbox
      // tolerates within grace.
      Network network = findNonVpnNetwork(cm);
      if (network == null) {
        return new LeaseFailed("没有可用的非 VPN 网络");
      }
      String baseUrl = guard.controlBaseUrl;
      // The trailing slash is stripped only for the comparison. A match swaps in the main origin,
      // and otherwise the original URL is used as it was given.
      String trimmed =
          baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      if (trimmed.equals(CONTROL_BACKUP_ORIGIN)) {
        baseUrl = CONTROL_MAIN_ORIGIN;
      }
      URL base = new URL(baseUrl);
      connection =
          (HttpURLConnection)
              network.openConnection(new URL(base, "/api/v1/vpn/lease/renew"));
      String payload =
          new JSONObject()
              .put("leaseId", guard.leaseId)
              .toString();
      byte[] body = payload.getBytes(StandardCharsets.UTF_8);
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(SOCKET_TIMEOUT_MS);
      connection.setReadTimeout(20000);
      // Redirects are not followed, so a 3xx reply falls into the non-2xx LeaseFailed branch.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Authorization", "Bearer " + guard.deviceToken);
      // Streams a body whose length is exactly the UTF-8 byte count computed above.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int code = connection.getResponseCode();
      // Authorization rejection is treated as a denial, not a transient failure, so the start is
      // refused even within grace.
      if (code == 401 || code == 403) {
        return new LeaseDenied("device_invalid");
      }
      if (code < 200 || code >= 300) {
        return new LeaseFailed("控制服务返回 HTTP " + code);
      }
      byte[] raw = readLimitedBytes(connection.getInputStream());
      JSONObject parsed = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      // A missing or false "allowed" counts as a denial. "access_denied" is the reason when none
      // is given.
      if (!parsed.optBoolean("allowed", false)) {
        String reason = parsed.optString("reason", "access_denied");
        return new LeaseDenied(Objects.requireNonNull(reason));
      }
      // optString yields an empty string for a missing field, and that string is passed to
      // DateParser as it is.
      String expiresAt = parsed.optString("expiresAt");
      String graceEndsAt = parsed.optString("graceEndsAt");
      ControlLeaseGuard renewed =
          ControlLeaseGuard.copy(
              guard,
              null,
              null,
              null,
              expiresAt,
              graceEndsAt,
              DateParser.parseMillis(expiresAt),
              DateParser.parseMillis(graceEndsAt),
              15);
      return new LeaseAllowed(renewed);
    } catch (Throwable t) {
      String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      return new LeaseFailed(message);
    } finally {
      // Disconnects on every path, including early returns and errors.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Same network choice, origin swap, timeouts and error mapping as renewLease, but sends a GET to
   * the caller's path. A 401 or 403 is reported as "device_revoked", and an allowed reply returns
   * the whole JSON object.
   */
  public EligibilityResult requestLeaseApi(ControlLeaseGuard guard, String path) {
    HttpURLConnection connection = null;
    try {
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      Network network = findNonVpnNetwork(cm);
      if (network == null) {
        return new EligibilityFailed("没有可用的非 VPN 网络");
      }
      String baseUrl = guard.controlBaseUrl;
      String trimmed =
          baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      if (trimmed.equals(CONTROL_BACKUP_ORIGIN)) {
        baseUrl = CONTROL_MAIN_ORIGIN;
      }
      URL base = new URL(baseUrl);
      connection = (HttpURLConnection) network.openConnection(new URL(base, path));
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(SOCKET_TIMEOUT_MS);
      connection.setReadTimeout(20000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + guard.deviceToken);
      int code = connection.getResponseCode();
      if (code == 401 || code == 403) {
        return new EligibilityDenied("device_revoked");
      }
      if (code < 200 || code >= 300) {
        return new EligibilityFailed("控制服务返回 HTTP " + code);
      }
      byte[] raw = readLimitedBytes(connection.getInputStream());
      JSONObject parsed = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      if (!parsed.optBoolean("allowed", false)) {
        String reason = parsed.optString("reason", "access_denied");
        return new EligibilityDenied(Objects.requireNonNull(reason));
      }
      return new EligibilityAllowed(parsed);
    } catch (Throwable t) {
      String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      return new EligibilityFailed(message);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  public static Network findNonVpnNetwork(ConnectivityManager cm) {
    // Returns the first network, in getAllNetworks order, that is both non-VPN and
    // internet-capable, and null when there is none. This is not necessarily the system default
    // network.
    Network[] networks = cm.getAllNetworks();
    for (Network n : networks) {
      NetworkCapabilities caps = cm.getNetworkCapabilities(n);
      if (caps == null) {
        continue;
      }
      if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        return n;
      }
    }
    return null;
  }

  public static byte[] readLimitedBytes(InputStream input) throws IOException {
    // Closes the input through try-with-resources. The limit is checked before writing, so the
    // buffer never exceeds it. For example, 260,000 bytes held plus an 8,192-byte read gives
    // 268,192, which is over 262,144 and throws. A body of exactly 262,144 bytes is accepted.
    try (InputStream source = input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      while (true) {
        int count = source.read(buffer);
        if (count < 0) {
          break;
        }
        if (output.size() + count > MAX_CONTROL_RESPONSE_BYTES) {
          throw new IllegalStateException("控制服务响应过大");
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  @Override
  public void autoDetectInterfaceControl(int fd) {
    // protect keeps the engine's own socket out of the tunnel, so its outbound traffic does not
    // loop back into the VPN.
    protect(fd);
  }

  @Override
  public LocalDNSTransport localDNSTransport() {
    return null;
  }

  @Override
  public void clearDNSCache() {
  }

  @Override
  public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    // Removing the listener first makes a second close for the same listener a no-op. Errors from
    // unregistering are swallowed.
    ConnectivityManager.NetworkCallback callback = networkCallbacks.remove(listener);
    if (callback == null) {
      return;
    }
    try {
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      cm.unregisterNetworkCallback(callback);
    } catch (Throwable ignored) {
    }
  }

  @Override
  public NetworkInterfaceIterator getInterfaces() {
    // Lists only non-VPN networks that have link properties, an interface name and a matching
    // java.net interface. Any network that fails one of these checks is skipped.
    ArrayList<io.nekohasekai.libbox.NetworkInterface> result = new ArrayList<>();
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    for (Network network : cm.getAllNetworks()) {
      LinkProperties linkProps = cm.getLinkProperties(network);
      if (linkProps == null) {
        continue;
      }
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
        continue;
      }
      String linkName = linkProps.getInterfaceName();
      if (linkName == null) {
        continue;
      }
      NetworkInterface platformInterface;
      try {
        platformInterface = NetworkInterface.getByName(linkName);
      } catch (Throwable ignored) {
        platformInterface = null;
      }
      if (platformInterface == null) {
        continue;
      }
      int interfaceType;
      io.nekohasekai.libbox.NetworkInterface iface = new io.nekohasekai.libbox.NetworkInterface();
      iface.setName(linkName);
      iface.setIndex(platformInterface.getIndex());
      int mtu;
      try {
        mtu = platformInterface.getMTU();
      } catch (Throwable ignored) {
        // An MTU that cannot be read is reported as 0.
        mtu = 0;
      }
      iface.setMTU(mtu);
      ArrayList<String> addrStrings = new ArrayList<>();
      for (InterfaceAddress addr : platformInterface.getInterfaceAddresses()) {
        String hostAddress = addr.getAddress().getHostAddress();
        if (hostAddress != null) {
          // Drop the IPv6 scope suffix before appending the prefix length.
          int percent = hostAddress.indexOf('%', 0);
          if (percent != -1) {
            hostAddress = hostAddress.substring(0, percent);
          }
          // For example, fe80::1%wlan0 with a prefix length of 64 becomes fe80::1/64.
          hostAddress = hostAddress + '/' + addr.getNetworkPrefixLength();
        }
        if (hostAddress != null) {
          addrStrings.add(hostAddress);
        }
      }
      iface.setAddresses(new IteratorAdapter(addrStrings.iterator(), 1));
      List<InetAddress> dnsServers = linkProps.getDnsServers();
      ArrayList<String> dnsStrings = new ArrayList<>();
      for (InetAddress dns : dnsServers) {
        String host = dns.getHostAddress();
        if (host != null) {
          dnsStrings.add(host);
        }
      }
      iface.setDNSServer(new IteratorAdapter(dnsStrings.iterator(), 1));
      // Checked in order, so a network with several transports takes the first match. Wi-Fi is 0,
      // cellular 1, ethernet 2 and anything else 3.
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        interfaceType = 0;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        interfaceType = 1;
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        interfaceType = 2;
      } else {
        interfaceType = 3;
      }
      iface.setType(interfaceType);
      int flags = 0;
      try {
        // If a query throws part way, the flags gathered so far are kept. If the first query
        // throws, the flags stay 0.
        flags = platformInterface.isUp() ? (OsConstants.IFF_UP | OsConstants.IFF_RUNNING) : 0;
        if (platformInterface.isLoopback()) {
          flags |= OsConstants.IFF_LOOPBACK;
        }
        if (platformInterface.isPointToPoint()) {
          flags |= OsConstants.IFF_POINTOPOINT;
        }
        if (platformInterface.supportsMulticast()) {
          flags |= OsConstants.IFF_MULTICAST;
        }
      } catch (Throwable ignored) {
      }
      iface.setFlags(flags);
      // A network counts as metered whenever it lacks the not-metered capability.
      boolean metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      iface.setMetered(metered);
      result.add(iface);
    }
    return new IteratorAdapter(result.iterator(), 0);
  }

  @Override
  public ConnectionOwner findConnectionOwner(
      int ipProtocol,
      String sourceAddress,
      int sourcePort,
      String destinationAddress,
      int destinationPort) {
    // getConnectionOwnerUid needs API 29. This matches useProcFS, which returns true on exactly
    // the versions where this throws.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw new UnsupportedOperationException("android: connection owner requires Android 10");
    }
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    InetSocketAddress srcSocket = new InetSocketAddress(sourceAddress, sourcePort);
    InetSocketAddress dstSocket = new InetSocketAddress(destinationAddress, destinationPort);
    int uid = cm.getConnectionOwnerUid(ipProtocol, srcSocket, dstSocket);
    // -1 means the system found no owning connection, and null is returned to the engine.
    if (uid == -1) {
      VpnLog.warn("android: connection owner not found");
      return null;
    }
    PackageManager pm = getPackageManager();
    String[] userNames = pm.getPackagesForUid(uid);
    List userNamesList = null;
    if (userNames != null) {
      userNamesList = Arrays.asList(userNames);
    }
    if (userNamesList == null) {
      userNamesList = Collections.emptyList();
    }
    ConnectionOwner owner = new ConnectionOwner();
    owner.setUserId(uid);
    // Several packages can share one uid. The first one becomes the user name, and "" is used when
    // the uid has no packages.
    String first = (String) (!userNamesList.isEmpty() ? userNamesList.get(0) : null);
    owner.setUserName(first != null ? first : "");
    Iterator it = userNamesList.iterator();
    owner.setAndroidPackageNames(new IteratorAdapter(it, 1));
    return owner;
  }

  @Override
  public boolean includeAllNetworks() {
    return false;
  }

  @Override
  public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    Objects.requireNonNull(listener);
    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
    DefaultNetworkMonitor networkMonitor = new DefaultNetworkMonitor(this, connectivityManager, listener);
    ConnectivityManager.NetworkCallback prev = networkCallbacks.put(listener, networkMonitor);
    if (prev != null) {
      try {
        connectivityManager.unregisterNetworkCallback(prev);
      } catch (Throwable ignored) {
      }
    }
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      connectivityManager.registerBestMatchingNetworkCallback(
          request,
          networkMonitor,
          new Handler(Looper.getMainLooper()));
    } else {
      connectivityManager.requestNetwork(
          request, networkMonitor);
    }
    // Pushes the current non-VPN network at once, so the listener has a value before the first
    // callback. This network may differ from the one the request later matches.
    Network networkBound = findNonVpnNetwork(connectivityManager);
    if (networkBound != null) {
      notifyInterfaceUpdate(connectivityManager, listener, networkBound);
    }
  }

  @Override
  public SystemProxyStatus getSystemProxyStatus() {
    SystemProxyStatus status = new SystemProxyStatus();
    status.setAvailable(false);
    status.setEnabled(false);
    return status;
  }

  @Override
  public void setSystemProxyEnabled(boolean enabled) {
  }

  @Override
  public void serviceReload() {
    // Does nothing before the first start or after teardown, because currentConfig is null then.
    String config = currentConfig;
    if (config == null) {
      return;
    }
    Runnable reload = new ServiceReloadTask(this, config);
    executor.execute(reload);
  }

  @Override
  public void serviceStop() {
    // Queued on the executor like every other stop, not run on the calling thread.
    Runnable stop = new VpnServiceTask(this, 0);
    executor.execute(stop);
  }

  @Override
  public WIFIState readWIFIState() {
    return null;
  }

  @Override
  public void sendNotification(io.nekohasekai.libbox.Notification notification) {
    Objects.requireNonNull(notification);
  }

  @Override
  public int openTun(TunOptions options) throws IOException {
    Objects.requireNonNull(options);
    // prepare returns a consent intent whenever the user has not granted VPN permission.
    if (prepare(this) != null) {
      throw new SecurityException("android: missing vpn permission");
    }
    Builder builder = new Builder()
        .setSession("Tunnel VPN")
        .setMtu(options.getMTU());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      VpnBuilderCompat.configure(builder);
    }

    RoutePrefixIterator ipv4Address = options.getInet4Address();
    while (ipv4Address.hasNext()) {
      RoutePrefix prefix = ipv4Address.next();
      builder.addAddress(prefix.address(), prefix.prefix());
    }

    RoutePrefixIterator ipv6Address = options.getInet6Address();
    while (ipv6Address.hasNext()) {
      RoutePrefix prefix = ipv6Address.next();
      builder.addAddress(prefix.address(), prefix.prefix());
    }

    String dnsServerAddress = options.getDNSServerAddress().getValue();
    if (dnsServerAddress != null && !StringExtKt.isBlank(dnsServerAddress)) {
      builder.addDnsServer(dnsServerAddress);
    }

    boolean hasIPv4 = false;
    RoutePrefixIterator inet4RouteAddress = options.getInet4RouteAddress();
    while (inet4RouteAddress.hasNext()) {
      RoutePrefix prefix = inet4RouteAddress.next();
      builder.addRoute(prefix.address(), prefix.prefix());
      hasIPv4 = true;
    }
    // With no IPv4 routes given, the default route sends all IPv4 traffic into the tunnel.
    if (!hasIPv4) {
      builder.addRoute("0.0.0.0", 0);
    }

    boolean hasIPv6 = false;
    RoutePrefixIterator inet6RouteAddress = options.getInet6RouteAddress();
    while (inet6RouteAddress.hasNext()) {
      RoutePrefix prefix = inet6RouteAddress.next();
      builder.addRoute(prefix.address(), prefix.prefix());
      hasIPv6 = true;
    }
    // The IPv6 default route is added only when the options carry an IPv6 address, so there is no
    // IPv6 route without an IPv6 address.
    if (!hasIPv6 && options.getInet6Address().hasNext()) {
      builder.addRoute("::", 0);
    }

    StringIterator include = options.getIncludePackage();
    while (include.hasNext()) {
      try {
        // addAllowedApplication throws for a package that is not installed. That package is
        // skipped, and the rest are still applied.
        builder.addAllowedApplication(include.next_2());
      } catch (Throwable ignored) {
      }
    }

    StringIterator exclude = options.getExcludePackage();
    while (exclude.hasNext()) {
      try {
        builder.addDisallowedApplication(exclude.next_2());
      } catch (Throwable ignored) {
      }
    }

    // The previous descriptor is closed only after a new one is established, so a failed establish
    // leaves the old tunnel in place.
    ParcelFileDescriptor tun = builder.establish();
    if (tun != null) {
      ParcelFileDescriptor prev = tunDescriptor;
      if (prev != null) {
        prev.close();
      }
      tunDescriptor = tun;
      return tun.getFd();
    }
    VpnLog.warn("android: failed to establish VPN");
    return 0;
  }

  @Override
  public boolean underNetworkExtension() {
    return false;
  }

  @Override
  public boolean usePlatformAutoDetectInterfaceControl() {
    return true;
  }

  @Override
  public boolean useProcFS() {
    // True below API 29, where findConnectionOwner is unavailable.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
  }

  @Override
  public void writeDebugMessage(String message) {
    Objects.requireNonNull(message);
    Log.d(TAG, message);
  }

  @Override
  public StringIterator systemCertificates() {
    ArrayList<String> certificates = new ArrayList<>();
    Throwable error = null;
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
      keyStore.load(null, null);
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        Certificate certificate = keyStore.getCertificate(aliases.nextElement());
        byte[] encoded = certificate.getEncoded();
        String base64 = Base64.encodeToString(encoded, Base64.NO_WRAP | Base64.DEFAULT);
        String pem = "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----";
        certificates.add(pem);
      }
    } catch (Throwable t) {
      error = t;
    }
    if (error != null) {
      Log.w(TAG, "Failed to read system certificates", error);
    }
    return new IteratorAdapter(certificates.iterator(), 1);
  }

  public static final int defaultFlags;

  static {
    defaultFlags = 0;
  }

  public static void notifyInterfaceUpdate(
      ConnectivityManager connectivityManager,
      InterfaceUpdateListener listener,
      Network network) {
    LinkProperties properties = connectivityManager.getLinkProperties(network);
    String name = properties == null ? null : properties.getInterfaceName();
    if (name == null) {
      name = "";
    }
    int idx;
    try {
      NetworkInterface iface = NetworkInterface.getByName(name);
      idx = iface != null ? iface.getIndex() : 0;
    } catch (Throwable ignored) {
      idx = 0;
    }
    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
    boolean expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    listener.updateDefaultInterface(name, idx, expensive, false);
  }

}
