// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tunnel settings handed to PlatformInterface.openTun. Every getter returns a fresh iterator. */
public class TunOptions {
  /**
   * Carries only the MTU, addresses, routes, DNS and package lists; libbox's TunOptions also
   * reports auto-route, strict-route and HTTP proxy settings.
   */
  private final int mtu;
  private final List<RoutePrefix> inet4Address;
  private final List<RoutePrefix> inet6Address;
  private final List<RoutePrefix> inet4RouteAddress;
  private final List<RoutePrefix> inet6RouteAddress;
  private final String dnsServerAddress;
  private final List<String> includePackage;
  private final List<String> excludePackage;

  public TunOptions(
      int mtu,
      List<RoutePrefix> inet4Address,
      List<RoutePrefix> inet6Address,
      List<RoutePrefix> inet4RouteAddress,
      List<RoutePrefix> inet6RouteAddress,
      String dnsServerAddress,
      List<String> includePackage,
      List<String> excludePackage) {
    this.mtu = mtu;
    this.inet4Address = copy(inet4Address);
    this.inet6Address = copy(inet6Address);
    this.inet4RouteAddress = copy(inet4RouteAddress);
    this.inet6RouteAddress = copy(inet6RouteAddress);
    this.dnsServerAddress = dnsServerAddress == null ? "" : dnsServerAddress;
    this.includePackage = copy(includePackage);
    this.excludePackage = copy(excludePackage);
  }

  public int getMTU() { return mtu; }

  public RoutePrefixIterator getInet4Address() { return prefixes(inet4Address); }

  public RoutePrefixIterator getInet6Address() { return prefixes(inet6Address); }

  public RoutePrefixIterator getInet4RouteAddress() { return prefixes(inet4RouteAddress); }

  public RoutePrefixIterator getInet6RouteAddress() { return prefixes(inet6RouteAddress); }

  public StringBox getDNSServerAddress() { return new StringBox(dnsServerAddress); }

  public StringIterator getIncludePackage() { return strings(includePackage); }

  public StringIterator getExcludePackage() { return strings(excludePackage); }

  private static <T> List<T> copy(List<T> list) {
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
    final Iterator<RoutePrefix> it = list.iterator();
    return new RoutePrefixIterator() {
      @Override
      public boolean hasNext() { return it.hasNext(); }

      @Override
      public RoutePrefix next() { return it.next(); }
    };
  }

  private static StringIterator strings(final List<String> list) {
    final Iterator<String> it = list.iterator();
    return new StringIterator() {
      @Override
      public boolean hasNext() { return it.hasNext(); }

      @Override
      public int len() { return list.size(); }

      @Override
      public String next_2() { return it.next(); }
    };
  }
}
