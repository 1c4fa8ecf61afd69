// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public class SystemProxyStatus {
  public boolean available;
  public boolean enabled;

  public void setAvailable(boolean v) { available = v; }

  public void setEnabled(boolean v) { enabled = v; }
}
