// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public class ConnectionOwner {
  public int userId;
  public String userName;
  public StringIterator androidPackageNames;

  public void setUserId(int v) { userId = v; }

  public void setUserName(String v) { userName = v; }

  public void setAndroidPackageNames(StringIterator v) { androidPackageNames = v; }
}
