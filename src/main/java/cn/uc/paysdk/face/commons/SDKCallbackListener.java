/*
 * Defines the two outcomes a command reports: a status code with data, or an SDKError.
 */
package cn.uc.paysdk.face.commons;

import android.os.Bundle;

public interface SDKCallbackListener {
  public void onSuccessful(int status, Bundle data);

  public void onErrorResponse(SDKError error);
}
