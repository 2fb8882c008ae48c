/*
 * Runs one update check against the gateway and, when a newer resource package is offered,
 * downloads, verifies and unpacks it. checkUpdate confirms the network and posts an RSA-signed
 * update.check request. It then downloads in the foreground with a progress dialog for forced
 * updates, or starts a background thread for optional ones. downloadAndApply ties Downloader to a
 * Digest fed chunk by chunk, then unzips into the app files directory. The listener hears one
 * success or error per check, except for background download failures, which are only logged.
 */
package cn.uc.paysdk.upgrade.gateway;

import android.app.Activity;

import cn.uc.paysdk.common.SDKConfig;
import cn.uc.paysdk.common.system.DeviceUtil;
import cn.uc.paysdk.common.system.FileUtil;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.download.Downloader;
import cn.uc.paysdk.upgrade.ui.DownloadProgress;
import cn.uc.paysdk.upgrade.util.Digest;
import cn.uc.paysdk.upgrade.util.NetworkUtil;
import cn.uc.paysdk.upgrade.util.UpgradeLog;
import cn.uc.paysdk.upgrade.util.ZipUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCtrl {
  private static final String TAG = "UpgradeCtrl";

  private static final int RESULT_NO_UPDATE = 0;
  private static final int RESULT_UPDATE = 1;

  private final Activity activity;
  private final SDKCallbackListener listener;

  private static final int UPDATE_OPTIONAL = 0;
  private static final int UPDATE_FORCED = 1;

  private static final int UPDATE_NONE = 0;
  private static final int UPDATE_DEFAULT = 1;
  


  private static final String  DIR_ROOT = "ucpaysdk";
  private static final String DIR_TEMP = "temp";
  private static final String DIR_DOWNLOAD = "download";
  private static final String RESOURCE_FILE_NAME = "resource.zip";

  private final String tempDir;
  private final String downloadDir;
  private final String zipPath;

  /**
   * All paths sit under the app's private files directory: ucpaysdk/temp, ucpaysdk/download, and
   * the archive at ucpaysdk/download/resource.zip.
   */
  public UpgradeCtrl(Activity activity, SDKCallbackListener listener) {
    this.activity = activity;
    this.listener = listener;

    tempDir = activity.getFilesDir() + File.separator + DIR_ROOT + File.separator + DIR_TEMP;
    downloadDir = activity.getFilesDir() + File.separator + DIR_ROOT + File.separator + DIR_DOWNLOAD;
    zipPath = downloadDir + File.separator + RESOURCE_FILE_NAME;
  }

  /**
   * Errors are always logged; only the foreground (dialog) flow forwards them to the listener,
   * because the background flow has already reported success.
   */
  private void reportError(String msg, boolean toListener) {
	  UpgradeLog.error(TAG, 8013, msg);

    if (toListener) {
      listener.onErrorResponse(new SDKError(msg));
    }
  }

  /**
   * 下载文件，校验后解压缩，成功返回 true
   */
  private boolean downloadAndApply(String downUrl, int downSize, String downMd5, boolean showDialog) {
    final DownloadProgress progress = showDialog ? new DownloadProgress(activity, downSize) : null;
    final Digest digest = new Digest();
    // The Digest sees the same bytes that are written to disk, so its MD5 and size describe the
    // saved archive without reading it again.
    if (!Downloader.download(downUrl, downloadDir, zipPath, progress, new Downloader.DataListener() {
      @Override
      public void onComplete() {
        digest.finish();
      }

      @Override
      public void onData(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
      }
    })) {
      reportError("下载文件失败!", showDialog);
      return false;
    }
    UpgradeLog.info(TAG, "完成下载，开始校验数据!");
    // Both the MD5, compared case-insensitively, and the byte count must match the gateway's
    // values; for example, a down_size of 1048576 with 1048575 bytes received is rejected and the
    // archive is deleted.
    if (!downMd5.equalsIgnoreCase(digest.md5()) || digest.size() != downSize) {
      FileUtil.delete(zipPath);
      reportError("校验md5失败,删除已下载文件 " + zipPath + "!", showDialog);
      return false;
    }
    UpgradeLog.info(TAG, "完成数据校验，开始解压缩!");
    // The archive is unpacked twice, first into temp and then into download; the second unzip runs
    // only if the first succeeded.
    if (!ZipUtil.unzip(activity, zipPath, tempDir) ||
        !ZipUtil.unzip(activity, zipPath, downloadDir)) {
      FileUtil.delete(zipPath);
      reportError("解压失败,删除已下载文件：" + zipPath + " 删除下载文件夹：" + downloadDir + "!", showDialog);
      return false;
    }
    UpgradeLog.info(TAG, "解压缩成功From:" + zipPath + " To:" + tempDir + " To:" + downloadDir + "删除下载ZIP包!");
    FileUtil.delete(zipPath);
    return true;
  }

  public void checkUpdate() {
    UpgradeLog.info(TAG, "检查网络状态...");
    //step 1:检查网络状态
    if (!DeviceUtil.isNetworkAvailable(activity)) {
      reportError("网络不可用!", true);
      return;
    }
    UpgradeLog.info(TAG, "网络状态可用， 加载密钥信息!");
    UpgradeLog.info(TAG, "加载密钥信息成功， 开始检查版本!");

    //step 2:发送请求
    JSONObject rspData = GatewayService.request(SDKConfig.appContext, new GatewayService.RequestParams(){
      @Override
      public String getSecureMode() {
        return GatewayService.SIGN_RSA;
      }
      @Override
      public String getService() {
        return "cn.uc.paysdk.update.check";
      }
      @Override
      public void fillRequest(JSONObject request) throws JSONException {
        request.put("game_ver", SDKConfig.gameVersion);
        request.put("game_sdk_ver", SDKConfig.gameSdkVersion);
        request.put("pay_sdk_ver", SDKConfig.paySdkVersion);
        request.put("channel_id", SDKConfig.channelId);
        request.put("imei", SDKConfig.imei);
        request.put("network", NetworkUtil.networkType(activity));
        UpgradeLog.info(TAG, "构建检查升级业务参数：" + request.toString());
      }
    });
    if (rspData == null) {
      reportError("检查版本失败!", true);
      return;
    }
    //step 3:检查更新消息
    final int checkResult = rspData.optInt("check_result");
    UpgradeLog.info(TAG, "检查版本成功checkResult:" + checkResult);
    if (checkResult == RESULT_UPDATE) {
      //检查结果为需要更新
      final String version = rspData.optString("ver");
      final int updateType = rspData.optInt("update_type");
      final String downUrl = rspData.optString("down_url");
      final int downSize = rspData.optInt("down_size");
      final String downMd5 = rspData.optString("down_md5");
      UpgradeLog.info(TAG, "检查版本详细参数checkResult:" + checkResult + " version:"+ version
          + " update_type:" + updateType + " down_url:" + downUrl + " size:" + downSize + " md5:" + downMd5);
      // Only update_type 1 is forced; any other value, including a missing one, takes the
      // background path.
      if (updateType == UPDATE_FORCED) {
        UpgradeLog.info(TAG, "升级类型为强制升级!");
        //step 4:下载+展示进度
        if (downloadAndApply(downUrl, downSize, downMd5, true)) {
          // This is reached only after a blocking download, check and unzip on the calling thread;
          // a failure there has already sent onErrorResponse, so no success follows.
          listener.onSuccessful(RESULT_UPDATE, null);
        }
      } else { //后台更新
        //step 4:下载+不展示进度
        new Thread(new Runnable() {
          @Override
          public void run() {
            downloadAndApply(downUrl, downSize, downMd5, false);
          }
        }).start();
        // The caller is told there is no update right away, without waiting for the background
        // download.
        listener.onSuccessful(RESULT_NO_UPDATE, null); //不需要更新，进入后续逻辑
      }
    } else {
      UpgradeLog.info(TAG, "不需要升级!");
      listener.onSuccessful(RESULT_NO_UPDATE, null);
    }
  }
}
