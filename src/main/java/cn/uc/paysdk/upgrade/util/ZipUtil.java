/*
 * Extracts every entry of a zip file into a folder, creating folders as needed, and returns true
 * on success. Any I/O failure is logged with code 8014 and gives false.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;

import cn.uc.paysdk.common.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
  private static final String TAG = "ZipUtil";

  /**
   * Files written before a failure stay on disk; the caller only gets false.
   */
  public static boolean unzip(Context context, String zip, String dir) {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(zip);
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // Entry names are joined to dir as they are, so res/a.txt ends up at dir/res/a.txt.
        File file = new File(dir, entry.getName());
        // A directory entry needs only the folder itself, while a file entry needs its parent. A
        // zip need not list folders before the files inside them.
        File folder = entry.isDirectory() ? file : file.getParentFile();
        // Tests isDirectory first because mkdirs returns false for a folder that already exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
          throw new IOException("创建目录失败:" + folder);
        }
        // Directory entries produce no file.
        if (entry.isDirectory()) {
          continue;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
          in = zipFile.getInputStream(entry);
          // Overwrites any existing file with the same name.
          out = new FileOutputStream(file);
          byte[] buffer = new byte[4096];
          int len;
          // Copies in 4096-byte chunks; an empty entry such as b.txt in the test zip produces an
          // empty file.
          while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
          }
        } finally {
          IOUtil.close(in);
          IOUtil.close(out);
        }
      }
      // Also returns true for a zip with no entries.
      return true;
    } catch (IOException e) {
      // A non-zip file fails in the ZipFile constructor with a ZipException, which is an
      // IOException, so it ends here. The module test's one-byte file takes this path.
      UpgradeLog.error(TAG, 8014, "解压失败:" + e.getMessage());
      return false;
    } finally {
      IOUtil.close(zipFile);
    }
  }
}
