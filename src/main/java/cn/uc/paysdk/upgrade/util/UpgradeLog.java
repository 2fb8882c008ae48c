/*
 * Writes upgrade messages to logcat and, once LogHelper.logDir is set, appends each one to
 * upgrade.log in that folder with a time stamp, level letter, tag and code.
 */
package cn.uc.paysdk.upgrade.util;

import android.util.Log;

import cn.uc.paysdk.common.utils.IOUtil;
import cn.uc.paysdk.core.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

public class UpgradeLog {
  private static final String LOG_FILE = "upgrade.log";

  public static void info(String tag, String msg) {
    // Info lines always carry code 0.
    write(Log.INFO, tag, 0, msg);
  }

  public static void warn(String tag, int code, String msg) {
    write(Log.WARN, tag, code, msg);
  }

  public static void error(String tag, int code, String msg) {
    write(Log.ERROR, tag, code, msg);
  }

  /**
   * synchronized so lines written from different threads do not interleave in the file.
   */
  private static synchronized void write(int level, String tag, int code, String msg) {
    Log.println(level, tag, code + ":" + msg);
    // Before LogHelper.init, or if it failed to create the folder, messages go to logcat only.
    if (LogHelper.logDir == null) {
      return;
    }
    Writer writer = null;
    try {
      // Opens the file in append mode for each message and closes it in finally, so nothing stays
      // open between calls.
      writer = new OutputStreamWriter(new FileOutputStream(new File(LogHelper.logDir, LOG_FILE), true), "UTF-8");
      // The level letter comes from the offset from Log.VERBOSE (2): INFO 4 gives index 2, 'I',
      // and ERROR 6 gives 'E'. A line looks like "<yyyy-MM-dd> <HH:mm:ss> E/ZipUtil(8014): ...".
      writer.write(String.format("%tF %<tT %s/%s(%d): %s\n", new Date(), "VDIWE".charAt(level - Log.VERBOSE), tag, code, msg));
    } catch (IOException e) {
      Log.e(tag, "写日志文件失败:" + e.getMessage());
    } finally {
      IOUtil.close(writer);
    }
  }
}
