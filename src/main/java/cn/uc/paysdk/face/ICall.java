/*
 * Defines the entry point for a command: it takes arguments in a Bundle, reports through the
 * listener and also returns a Bundle.
 */
package cn.uc.paysdk.face;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.face.commons.SDKCallbackListener;

public interface ICall {
  public Bundle call(Commands cmd, Bundle args, Activity activity, SDKCallbackListener callback);
}
