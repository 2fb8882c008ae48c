/*
 * A checked exception that is also passed as a value to onErrorResponse; it keeps only a message.
 */
package cn.uc.paysdk.face.commons;

public class SDKError extends Exception {
  public SDKError(String message) {
    super(message);
  }
}
