/*
 * Signs and verifies strings with SHA1withRSA and reports every key, Base64 or signature failure
 * as SDKError, so callers handle one exception type.
 */
package cn.uc.paysdk.common.utils;

import android.util.Base64;

import cn.uc.paysdk.face.commons.SDKError;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** 密钥和签名均为 Base64：私钥 PKCS#8，公钥 X.509 */
public class RSAUtil {
  private static final String ALGORITHM = "SHA1withRSA";

  /**
   * Signs the UTF-8 bytes of data. The result is Base64 without line breaks (NO_WRAP), so it fits
   * a form field as a single value.
   */
  public static String sign(String data, String privateKey) throws SDKError {
    try {
      Signature signature = Signature.getInstance(ALGORITHM);
      signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
          new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
      // A null data throws NullPointerException, which is not turned into SDKError.
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new SDKError("RSA签名失败:" + e.getMessage());
    }
  }

  /**
   * Returns false for a well-formed signature that does not match. It throws SDKError only when
   * the key or the signature cannot be decoded or used.
   */
  public static boolean verify(String data, String sign, String publicKey) throws SDKError {
    try {
      Signature signature = Signature.getInstance(ALGORITHM);
      signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.decode(sign, Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new SDKError("RSA验签失败:" + e.getMessage());
    }
  }
}
