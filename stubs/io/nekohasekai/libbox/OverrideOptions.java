// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public class OverrideOptions {}
