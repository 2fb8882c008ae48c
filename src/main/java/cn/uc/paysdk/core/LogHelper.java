/*
 * Creates the log folder under the app's files directory and reads SDKConfig.appContext, so
 * SDKConfig.init must run first. logDir stays null if the folder cannot be made.
 */
package cn.uc.paysdk.core;

import cn.uc.paysdk.common.SDKConfig;

import java.io.File;

public class LogHelper {
  public static File logDir;

  public static void init(String dirName) {
    File dir = new File(SDKConfig.appContext.getFilesDir(), dirName);
    if (dir.isDirectory() || dir.mkdirs()) {
      logDir = dir;
    }
  }
}
