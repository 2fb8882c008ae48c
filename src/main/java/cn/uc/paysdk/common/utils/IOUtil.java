/*
 * Closes a resource quietly: null is ignored and an IOException is only printed, so it can be
 * called from finally blocks.
 */
package cn.uc.paysdk.common.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
  public static void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
