/*
 * Holds the SDK settings as process-wide statics. init fills them from the game's Bundle, and
 * other code reads them later; LogHelper, for example, needs appContext, so init has to run before
 * it.
 */
package cn.uc.paysdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.face.commons.SDKError;

public class SDKConfig {
  public static final String DEFAULT_GATEWAY_URL = "https://pay.example/game/psdk/api.htm";

  public static Context appContext;
  public static String gameId;
  public static String bizId;
  public static String signKey;
  public static String verifyKey;
  public static String gameVersion;
  public static String gameSdkVersion;
  public static String paySdkVersion;
  public static String channelId;
  public static String imei;
  /**
   * Holds the default until init runs. init also resets it to the default when the Bundle has no
   * gateway_url.
   */
  public static String gatewayUrl = DEFAULT_GATEWAY_URL;

  /**
   * Returns an error value instead of throwing, and null on success. Only game_id, sign_key and
   * verify_key are required; the other fields may end up null.
   */
  public static SDKError init(Activity activity, Bundle args) {
    if (args == null) {
      return new SDKError("参数为空!");
    }
    // Every check runs before any assignment, so a rejected Bundle leaves the previous values in
    // place.
    for (String key : new String[] {"game_id", "sign_key", "verify_key"}) {
      if (TextUtils.isEmpty(args.getString(key))) {
        return new SDKError("缺少参数:" + key);
      }
    }
    // Keeps the application context, so the static field holds no reference to the Activity
    // itself.
    appContext = activity.getApplicationContext();
    gameId = args.getString("game_id");
    bizId = args.getString("biz_id");
    signKey = args.getString("sign_key");
    verifyKey = args.getString("verify_key");
    gameVersion = args.getString("game_ver");
    gameSdkVersion = args.getString("game_sdk_ver");
    paySdkVersion = args.getString("pay_sdk_ver");
    channelId = args.getString("channel_id");
    imei = args.getString("imei");
    // getString with a default returns DEFAULT_GATEWAY_URL when the key is missing or is mapped to
    // null.
    gatewayUrl = args.getString("gateway_url", DEFAULT_GATEWAY_URL);
    return null;
  }
}
