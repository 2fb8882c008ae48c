/*
 * Turns a parameter map into one canonical string. SignDataBuilder uses it without URL encoding,
 * and HttpClient uses it with encoding as the POST form body.
 */
package cn.uc.paysdk.common.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class SignHelper {
  public static final String SECURE_MODE_RSA = "RSA";

  /** 按键排序，key=value 以 & 连接，略去空值和 excludes 的键；encode 时值做 URL 编码 */
  public static String buildSignData(Map<String, Object> params, Collection<String> excludes, boolean encode)
      throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    // Copying into a TreeMap orders keys by natural String order, so the output never depends on
    // the caller's map order. A null key throws here.
    for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
      if (entry.getValue() == null || (excludes != null && excludes.contains(entry.getKey()))) {
        continue;
      }
      // Non-string values, such as numbers or JSON objects, are written using their toString form.
      String value = String.valueOf(entry.getValue());
      // Adds the separator only between written entries, so skipped entries leave no leading or
      // doubled &.
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
    }
    return sb.toString();
  }
}
