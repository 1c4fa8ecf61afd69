// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public interface PlatformInterface {
  LocalDNSTransport localDNSTransport();

  void clearDNSCache();

  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  NetworkInterfaceIterator getInterfaces();

  ConnectionOwner findConnectionOwner(
      int ipProtocol,
      String sourceAddress,
      int sourcePort,
      String destinationAddress,
      int destinationPort);

  boolean includeAllNetworks();

  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

  WIFIState readWIFIState();

  void sendNotification(Notification notification);

  int openTun(TunOptions options) throws Exception;

  boolean underNetworkExtension();

  boolean usePlatformAutoDetectInterfaceControl();

  boolean useProcFS();

  void writeDebugMessage(String message);

  StringIterator systemCertificates();

  void autoDetectInterfaceControl(int fd);
}
