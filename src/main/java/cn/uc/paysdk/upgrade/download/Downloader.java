/*
 * Streams an HTTP resource into a file and guards against duplicate work in two ways: an
 * in-process set of active URLs and an exclusive lock on the target file. Each chunk read is
 * written to disk and then handed to the optional data listener, and the running byte count goes
 * to the progress listener. Every exit after onStart calls onFinish. The URL is removed from the
 * set in the finally block so that a later attempt can retry.
 */
package cn.uc.paysdk.upgrade.download;

import cn.uc.paysdk.common.utils.IOUtil;
import cn.uc.paysdk.upgrade.util.UpgradeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Downloader {
  public static final String TAG = "Downloader";

  public static interface ProgressListener {
    public void onStart();

    /**
     * Receives the running total of bytes written, not a percentage; for example, two full
     * 4096-byte reads report 4096 and then 8192.
     */
    public void onProgress(int progress);

    public void onFinish();
  }
  
  public static interface DataListener {
    public void onComplete();

    public void onData(byte[] data, int offset, int length);
  }
  
  /**
   * Shared across threads; add returns false when the same URL is already being fetched, so the
   * second caller gives up instead of waiting.
   */
  private static Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

  public static boolean download(String url, String saveDir, String saveTo) {
    return download(url, saveDir, saveTo, null, null);
  }

  public static boolean download(final String url, final String saveDir, final String saveTo,
                                 final ProgressListener listener, final DataListener dataListener) {
    UpgradeLog.info(TAG, String.format("HTTP后台下载：url=%s,saveTo: %s", url, saveTo));
    if (listener != null) {
      listener.onStart();
    }

    final File dir = new File(saveDir);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        UpgradeLog.warn(TAG, 8001, "创建下载目录失败");
        if (listener != null) {
          listener.onFinish();
        }
        return false;
      }
    }

    if (!downloading.add(url)) {
      UpgradeLog.info(TAG, "已经存在下载");
      if (listener != null) {
        listener.onFinish();
      }
      return false;
    }

    final File tmpFile = new File(saveTo);
    FileOutputStream fos = null;
    FileLock lock = null;
    InputStream ins = null;
    try {
      fos = new FileOutputStream(tmpFile);

      // tryLock returns null rather than blocking when another process holds the lock, so a
      // concurrent download to the same path fails fast.
      lock = fos.getChannel().tryLock();
      if (lock == null || !lock.isValid()) {
        UpgradeLog.info(TAG, "下载文件已经被其他线程/进程锁定");
        if (listener != null) {
          listener.onFinish();
        }
        return false;
      }
      UpgradeLog.info(TAG, "获取下载文件锁成功");

      HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();

      UpgradeLog.info(TAG, "下载开始: " + saveTo);
      ins = conn.getInputStream();
      int total = 0;
      byte[] buffer = new byte[4096];
      int len;
      while ((len = ins.read(buffer)) != -1) {
        total += len;
        fos.write(buffer, 0, len);
        if (dataListener != null) {
          dataListener.onData(buffer, 0, len);
        }
        if (listener != null) {
          listener.onProgress(total);
        }
      }
      fos.flush();
      if (listener != null) {
        listener.onFinish();
      }
      if (dataListener != null) {
        dataListener.onComplete();
      }
      UpgradeLog.info(TAG, "下载成功: " + saveTo);
      return true;
    } catch (Throwable e) {
      if (listener != null) {
        listener.onFinish();
      }
      e.printStackTrace();
      // The partial file is removed so a truncated archive is never left at the target path.
      tmpFile.delete();
      UpgradeLog.error(TAG, 8012, e.getMessage());
    } finally {
      try {
        if (lock != null) {
          lock.release();
        }
        IOUtil.close(fos);
        IOUtil.close(ins);
      } catch (Throwable e) {
        UpgradeLog.error(TAG, 8012, e.getMessage());
        e.printStackTrace();
      }
      downloading.remove(url);
    }

    return false;
  }

}
