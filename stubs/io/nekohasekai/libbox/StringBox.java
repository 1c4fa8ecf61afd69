// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public final class StringBox {
  private final String value;

  public StringBox(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
