/*
 * Deletes one file or empty directory by path, returning false instead of throwing.
 */
package cn.uc.paysdk.common.system;

import java.io.File;

public class FileUtil {
  public static boolean delete(String path) {
    return new File(path).delete();
  }
}
