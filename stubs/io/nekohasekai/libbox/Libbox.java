// Stand-in for the libbox VPN core (the native engine is not available here).
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

public final class Libbox {
  private Libbox() {}

  /** Creates the base, working and temp directories; throws if one cannot be made. */
  public static void setup(SetupOptions options) throws Exception {
    // Unlike libbox, no native state is set up and the other options are ignored.
    String[] paths = {options.basePath, options.workingPath, options.tempPath};
    for (String path : paths) {
      if (path == null || path.isEmpty()) {
        throw new IOException("libbox setup: missing directory path");
      }
      File dir = new File(path);
      if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
        throw new IOException("libbox setup: cannot create directory " + path);
      }
    }
  }
}
