// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public class NetworkInterface {
  public String name;
  public int index;
  public int MTU;
  public StringIterator addresses;
  public StringIterator DNSServer;
  public int type;
  public int flags;
  public boolean metered;

  public void setName(String v) { name = v; }

  public void setIndex(int v) { index = v; }

  public void setMTU(int v) { MTU = v; }

  public void setAddresses(StringIterator v) { addresses = v; }

  public void setDNSServer(StringIterator v) { DNSServer = v; }

  public void setType(int v) { type = v; }

  public void setFlags(int v) { flags = v; }

  public void setMetered(boolean v) { metered = v; }
}
