/*
 * Sends a signed request to the payment gateway and returns the response payload only after
 * checking it. The common fields and the caller's JSON body (as req_data) are canonicalized by
 * SignHelper. They are signed either with MD5 over the data plus signKey or with RSA, depending on
 * the caller's secure mode. The reply must have status ok, a non-empty rsp_data, the same secure
 * mode, and a valid signature over status, secure_mode and rsp_data. Any failure, including a
 * missing JSON key, is logged and yields null.
 */
package cn.uc.paysdk.upgrade.gateway;

import android.content.Context;
import android.text.TextUtils;

import cn.uc.paysdk.common.SDKConfig;
import cn.uc.paysdk.common.http.HttpClient;
import cn.uc.paysdk.common.sign.SignDataBuilder;
import cn.uc.paysdk.common.sign.SignHelper;
import cn.uc.paysdk.common.utils.MD5Util;
import cn.uc.paysdk.common.utils.RSAUtil;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.util.UpgradeLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayService {
  private static final String TAG = "GatewayService";
  public static final String SIGN_RSA = "RSA";
  public static final String SIGN_MD5 = "MD5";

  /**
   * Callers supply the service name, the business fields and the secure mode; the same mode is
   * used to sign the request and is required back in the response.
   */
  public interface RequestParams {
    public String getService();
    public void fillRequest(JSONObject request) throws JSONException;
    public String getSecureMode();
  }

  public static JSONObject request(Context context, RequestParams params) {
    return request(context, SDKConfig.gatewayUrl, params);
  }

  
  public static JSONObject request(Context context,String url,RequestParams params){
    JSONObject ret = null;
    UpgradeLog.info(TAG, "start request");
    try {
    	
      //检验应答值
      boolean checkResponse = false;
      
      HashMap<String, Object> args = new HashMap<String, Object>();

      //公共请求参数
      args.put("service", params.getService());
      args.put("version", "1.0");
      args.put("game_id", SDKConfig.gameId);
      args.put("biz_id", SDKConfig.bizId);
      args.put("secure_mode", params.getSecureMode());

      //公共默认参数
	    JSONObject request = new JSONObject();
      params.fillRequest(request);
      // The business body is sent as a JSON string field, so it is signed as text along with the
      // common fields.
      args.put("req_data", request.toString());

      //获得待签名的新数据
      String plainSignData = SignHelper.buildSignData(args, null, false);
      
      //请求数据签名
	    String sign;
      UpgradeLog.info(TAG, "网关请求签名数据:" + plainSignData);
	    // Any mode other than MD5 is signed with RSA, so the mode string alone decides the
	    // algorithm.
	    if(SIGN_MD5.equalsIgnoreCase(params.getSecureMode())) {
	      sign = MD5Util.md5(plainSignData + SDKConfig.signKey);
	    } else {
	      sign = RSAUtil.sign(plainSignData, SDKConfig.signKey);
	    }
      UpgradeLog.info(TAG, "request data sign:" + sign);
      args.put("sign", sign);
      
      //发起请求
      byte[] res = new HttpClient(context).post(url, args);

      //检验结果
      if (res == null || res.length < 0) {
        UpgradeLog.error(TAG, 8002, "从服务器获取到的数据为空！");
      } else {
        //处理数据
        JSONObject rs = new JSONObject(new String(res, "UTF-8"));
        // getString throws JSONException when the key is absent, which the catch below turns into
        // an 8009 log and a null result.
        String status = rs.getString("status");

        //只处理成功的请求
        if (null == status || !status.equalsIgnoreCase("ok")) {
          UpgradeLog.error(TAG, 8003, "(errorCode:" + rs.getString("error_code") + ")服务器响应 status ！= ok. msg:"
                                   + rs.getString("error_msg"));
        } else {
          //请求成功
          String secureMode = rs.getString("secure_mode");
          String rspData = rs.getString("rsp_data");
          if(TextUtils.isEmpty(rspData)) {
            UpgradeLog.error(TAG, 8004, "响应体body为空!");
          } else {
            //检验签名数据
            Map<String, Object> verifySignData = new HashMap<String, Object>();
            verifySignData.put("status", status);
            verifySignData.put("secure_mode", secureMode);
            verifySignData.put("rsp_data", rspData);

            // The response signature covers only status, secure_mode and rsp_data, built with
            // SignDataBuilder rather than the request-side helper.
            String verifySign = SignDataBuilder.build(verifySignData);

            String resSign = rs.getString("sign");
            UpgradeLog.info(TAG, "网关响应签名数据" + verifySign);
            //验证签名
            if (!secureMode.equalsIgnoreCase(params.getSecureMode())) {
              UpgradeLog.error(TAG, 8005, "安全模式错误！");
            } else if (SignHelper.SECURE_MODE_RSA.equalsIgnoreCase(secureMode)) {
              // RSA replies are verified with verifyKey, while MD5 replies reuse signKey appended
              // to the data, mirroring how the request was signed.
              checkResponse = RSAUtil.verify(verifySign, resSign, SDKConfig.verifyKey);
            } else if(SIGN_MD5.equalsIgnoreCase(secureMode)) {
              checkResponse = MD5Util.md5(verifySign + SDKConfig.signKey).equalsIgnoreCase(resSign);
            } else {
              UpgradeLog.error(TAG, 8005, "安全模式错误！");
            }

            // checkResponse becomes true only inside a verification branch, so a mode mismatch or
            // an unknown mode also lands here and returns null.
            if (!checkResponse) {
              UpgradeLog.error(TAG, 8006, "校验响应值错误!");
            } else {
              
              UpgradeLog.info(TAG, "request succeed!");
              ret = new JSONObject(rspData);

            }
          }
        }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      UpgradeLog.error(TAG, 8007, "不支持的编码!" + e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      UpgradeLog.error(TAG, 8008, "网络IO异常!" + e.getMessage());
    } catch (JSONException e) {
      e.printStackTrace();
      UpgradeLog.error(TAG, 8009, "Json异常!" + e.getMessage());
    } catch (SDKError e) {
      e.printStackTrace();
    }
    return ret;
  }

}
