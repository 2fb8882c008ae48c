/*
 * Sends one form-encoded POST and returns the whole response body as a byte array.
 */
package cn.uc.paysdk.common.http;

import android.content.Context;

import cn.uc.paysdk.common.sign.SignHelper;
import cn.uc.paysdk.common.utils.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpClient {
  public HttpClient(Context context) {
  }

  /**
   * SignHelper builds the body with encoding on, so keys are sorted, null values are left out and
   * values are URL-encoded. For example, {b=1, a="x y"} is sent as a=x+y&b=1.
   */
  public byte[] post(String url, HashMap<String, Object> params) throws IOException {
    byte[] form = SignHelper.buildSignData(params, null, true).getBytes("UTF-8");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    InputStream in = null;
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      OutputStream out = conn.getOutputStream();
      out.write(form);
      out.close();
      in = conn.getInputStream();
      // Reached only after getInputStream succeeds. getInputStream throws IOException for error
      // status codes such as 404, so a failed request reaches the caller as an exception.
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int len;
      while ((len = in.read(buffer)) != -1) {
        body.write(buffer, 0, len);
      }
      return body.toByteArray();
    } finally {
      IOUtil.close(in);
      conn.disconnect();
    }
  }
}
