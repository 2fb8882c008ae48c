/*
 * Shows download progress in a horizontal ProgressDialog that cannot be cancelled. Every change is
 * posted to the UI thread, so the listener may be called from a download thread.
 */
package cn.uc.paysdk.upgrade.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import cn.uc.paysdk.upgrade.download.Downloader;

public class DownloadProgress implements Downloader.ProgressListener {
  private final Activity activity;
  private final int total;
  private ProgressDialog dialog;

  /**
   * total becomes the dialog maximum and must use the same unit as the progress values. The module
   * test expects bytes, with the final progress equal to the zip size.
   */
  public DownloadProgress(Activity activity, int total) {
    this.activity = activity;
    this.total = total;
  }

  @Override
  public void onStart() {
    activity.runOnUiThread(() -> {
      dialog = new ProgressDialog(activity);
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setMessage("正在下载更新资源...");
      dialog.setCancelable(false);
      dialog.setMax(total);
      dialog.show();
    });
  }

  @Override
  public void onProgress(int progress) {
    activity.runOnUiThread(() -> {
      // Skips updates that arrive without onStart, or after onFinish has cleared the dialog.
      if (dialog != null) {
        dialog.setProgress(progress);
      }
    });
  }

  @Override
  public void onFinish() {
    activity.runOnUiThread(() -> {
      if (dialog != null) {
        dialog.dismiss();
        // Cleared so that later progress calls do nothing and a new onStart builds a fresh dialog.
        dialog = null;
      }
    });
  }
}
