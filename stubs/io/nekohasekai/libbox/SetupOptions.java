// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

public class SetupOptions {
  public String basePath;
  public String workingPath;
  public String tempPath;
  public boolean fixAndroidStack;
  public boolean debug;
  public int logMaxLines;

  public void setBasePath(String v) { basePath = v; }

  public void setWorkingPath(String v) { workingPath = v; }

  public void setTempPath(String v) { tempPath = v; }

  public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }

  public void setDebug(boolean v) { debug = v; }

  public void setLogMaxLines(int v) { logMaxLines = v; }
}
