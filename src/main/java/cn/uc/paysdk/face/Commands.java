/*
 * Lists the commands a caller can pass to ICall.call; only CheckAndDownload exists.
 */
package cn.uc.paysdk.face;

public enum Commands {
  CheckAndDownload
}
