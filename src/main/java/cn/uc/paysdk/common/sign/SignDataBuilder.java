/*
 * Builds the unencoded signing string: key=value pairs sorted by key, joined by &, with null
 * values left out.
 */
package cn.uc.paysdk.common.sign;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class SignDataBuilder {
  public static String build(Map<String, Object> params) throws UnsupportedEncodingException {
    return SignHelper.buildSignData(params, null, false);
  }
}
