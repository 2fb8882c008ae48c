/*
 * Stand-in for the update gateway: an HTTP server on 127.0.0.1 that verifies the signed request,
 * answers cn.uc.paysdk.update.check from the package it holds, signs the answer, serves the package.
 */
package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class GatewayStub {
  /** 给客户端的 sign_key、verify_key、MD5 模式的共享密钥和 gateway_url */
  public final String signKey, verifyKey, sharedKey = UUID.randomUUID().toString(), url;
  public int requests;
  /** 为 true 时下载内容与 down_md5 不符 */
  public boolean corrupt;

  private final KeyPair client, own;
  private final File pkg;
  private final String version;
  private final int updateType;
  private final HttpServer server;

  /** pkg 为 null 时没有更新包 */
  public GatewayStub(File pkg, String version, int updateType) throws Exception {
    this.pkg = pkg;
    this.version = version;
    this.updateType = updateType;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    client = generator.generateKeyPair();
    own = generator.generateKeyPair();
    signKey = Base64.getEncoder().encodeToString(client.getPrivate().getEncoded());
    verifyKey = Base64.getEncoder().encodeToString(own.getPublic().getEncoded());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api", this::check);
    server.createContext("/download", exchange -> {
      byte[] bytes = Files.readAllBytes(pkg.toPath());
      bytes[0] ^= corrupt ? 1 : 0;
      send(exchange, bytes);
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
  }

  public void stop() {
    server.stop(0);
  }

  private void check(HttpExchange exchange) throws IOException {
    requests++;
    Map<String, String> form = new TreeMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
      String[] kv = pair.split("=", 2);
      form.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
    }
    String sign = form.remove("sign");
    String mode = form.get("secure_mode");
    boolean md5Mode = "MD5".equalsIgnoreCase(mode);
    String plain = form.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    JSONObject answer = new JSONObject();
    try {
      Signature rsa = Signature.getInstance("SHA1withRSA");
      rsa.initVerify(client.getPublic());
      rsa.update(plain.getBytes(UTF_8));
      boolean signed = md5Mode ? md5((plain + sharedKey).getBytes(UTF_8)).equals(sign)
          : rsa.verify(Base64.getDecoder().decode(sign));
      if (!signed || !"cn.uc.paysdk.update.check".equals(form.get("service"))) {
        answer.put("status", "fail").put("error_code", signed ? 4002 : 4001).put("error_msg", signed ? "未知服务" : "签名错误");
      } else {
        JSONObject data = new JSONObject().put("check_result", 0);
        if (pkg != null && !version.equals(new JSONObject(form.get("req_data")).optString("game_ver"))) {
          byte[] bytes = Files.readAllBytes(pkg.toPath());
          data.put("check_result", 1).put("ver", version).put("update_type", updateType)
              .put("down_url", url.replace("/api", "/download")).put("down_size", bytes.length).put("down_md5", md5(bytes));
        }
        String reply = "rsp_data=" + data + "&secure_mode=" + mode + "&status=ok";
        rsa.initSign(own.getPrivate());
        rsa.update(reply.getBytes(UTF_8));
        answer.put("status", "ok").put("secure_mode", mode).put("rsp_data", data.toString())
            .put("sign", md5Mode ? md5((reply + sharedKey).getBytes(UTF_8)) : Base64.getEncoder().encodeToString(rsa.sign()));
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    send(exchange, answer.toString().getBytes(UTF_8));
  }

  private static void send(HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String md5(byte[] bytes) throws Exception {
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
  }
}
