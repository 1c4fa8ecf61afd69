// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tun inbounds of a config and asks the platform to open them; optionally starts the
 * platform's default interface monitor. No traffic is carried.
 */
public class CommandServer {
  /** Records the last default interface the platform reported. */
  public static final class DefaultInterfaceListener implements InterfaceUpdateListener {
    public volatile String name;
    public volatile int index;

    @Override
    public void updateDefaultInterface(
        String name, int index, boolean expensive, boolean constrained) {
      this.name = name;
      this.index = index;
    }
  }

  private final CommandServerHandler handler;
  private final PlatformInterface platform;
  private boolean closed;
  private DefaultInterfaceListener monitor;

  public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
    this.handler = handler;
    this.platform = platform;
  }

  /**
   * Only checks that close has not been called; libbox's start opens its command listener, which
   * this stub never does.
   */
  public synchronized void start() {
    if (closed) {
      throw new IllegalStateException("command server closed");
    }
  }

  public synchronized void startOrReloadService(String config, OverrideOptions overrides)
      throws Exception {
    if (closed) {
      throw new IllegalStateException("command server closed");
    }
    // Reads only the tun inbounds and route.auto_detect_interface; the rest of the config is
    // neither checked nor run, unlike libbox, which starts the whole sing-box service.
    JSONObject root = new JSONObject(config);
    List<TunOptions> tuns = new ArrayList<>();
    JSONArray inbounds = root.optJSONArray("inbounds");
    if (inbounds != null) {
      for (int i = 0; i < inbounds.length(); i++) {
        JSONObject inbound = inbounds.optJSONObject(i);
        if (inbound != null && "tun".equals(inbound.optString("type"))) {
          tuns.add(tunOptions(inbound));
        }
      }
    }
    JSONObject route = root.optJSONObject("route");
    boolean autoDetect = route != null && route.optBoolean("auto_detect_interface", false);

    closeService();
    for (TunOptions options : tuns) {
      platform.openTun(options);
    }
    if (autoDetect) {
      DefaultInterfaceListener listener = new DefaultInterfaceListener();
      monitor = listener;
      platform.startDefaultInterfaceMonitor(listener);
    }
  }

  public synchronized void closeService() {
    DefaultInterfaceListener listener = monitor;
    monitor = null;
    if (listener != null) {
      platform.closeDefaultInterfaceMonitor(listener);
    }
  }

  public synchronized void close() {
    closeService();
    closed = true;
  }

  private static TunOptions tunOptions(JSONObject inbound) {
    List<RoutePrefix> inet4 = new ArrayList<>();
    List<RoutePrefix> inet6 = new ArrayList<>();
    List<RoutePrefix> route4 = new ArrayList<>();
    List<RoutePrefix> route6 = new ArrayList<>();
    splitPrefixes(inbound.optJSONArray("address"), inet4, inet6);
    splitPrefixes(inbound.optJSONArray("route_address"), route4, route6);
    String dns = inet4.isEmpty() ? "" : nextIPv4(inet4.get(0).address());
    return new TunOptions(
        inbound.optInt("mtu", 9000),
        inet4,
        inet6,
        route4,
        route6,
        dns,
        strings(inbound.optJSONArray("include_package")),
        strings(inbound.optJSONArray("exclude_package")));
  }

  private static void splitPrefixes(
      JSONArray array, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); i++) {
      String cidr = array.optString(i, "").trim();
      if (cidr.isEmpty()) {
        continue;
      }
      boolean v6 = cidr.indexOf(':') >= 0;
      int slash = cidr.indexOf('/');
      String address = slash >= 0 ? cidr.substring(0, slash) : cidr;
      int prefix = slash >= 0 ? Integer.parseInt(cidr.substring(slash + 1).trim()) : (v6 ? 128 : 32);
      (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
    }
  }

  private static List<String> strings(JSONArray array) {
    List<String> out = new ArrayList<>();
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        out.add(array.optString(i));
      }
    }
    return out;
  }

  /** The IPv4 address after the given one, e.g. 172.19.0.1 gives 172.19.0.2. */
  private static String nextIPv4(String address) {
    String[] parts = address.split("\\.");
    if (parts.length != 4) {
      throw new IllegalArgumentException("bad IPv4 address: " + address);
    }
    long value = 0;
    for (String part : parts) {
      int octet = Integer.parseInt(part.trim());
      if (octet < 0 || octet > 255) {
        throw new IllegalArgumentException("bad IPv4 address: " + address);
      }
      value = (value << 8) | octet;
    }
    value = (value + 1) & 0xFFFFFFFFL;
    return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF)
        + "." + (value & 0xFF);
  }
}
