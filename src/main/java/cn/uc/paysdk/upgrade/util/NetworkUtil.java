/*
 * Names the active network as none, wifi or mobile; any type other than Wi-Fi, such as Ethernet,
 * counts as mobile. Unlike DeviceUtil, it does not check that the network is connected.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
  public static String networkType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    if (info == null) {
      return "none";
    }
    return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
  }
}
