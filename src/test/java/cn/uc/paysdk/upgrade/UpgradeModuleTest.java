/*
 * Drives the upgrade module against a local GatewayStub under Robolectric in three ways: the full
 * CheckAndDownload command, GatewayService.request alone, and Downloader.download alone. The test
 * object serves as the callback listener, the request parameters and the progress listener. It
 * records status, error, secure mode and a call trace in fields that each test then asserts on.
 * start replaces the stub for each scenario, and stopStub closes the last one after every test.
 */
package cn.uc.paysdk.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.uc.paysdk.common.SDKConfig;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.command.UpgradeCommand;
import cn.uc.paysdk.upgrade.download.Downloader;
import cn.uc.paysdk.upgrade.gateway.GatewayService;
import gateway.GatewayStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeModuleTest implements SDKCallbackListener, GatewayService.RequestParams, Downloader.ProgressListener {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each test gets a fresh Activity. root and zipPath are the places under its files directory
   * where the command is expected to keep its files.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final File root = new File(activity.getFilesDir(), "ucpaysdk");
  private final File zipPath = new File(root, "download/resource.zip");
  private GatewayStub stub;
  /**
   * Stays null until onSuccessful runs, so the assertions can tell "no callback" apart from status
   * 0.
   */
  private Integer status;
  /**
   * getSecureMode returns mode. calls records progress events as a string such as "start 3
   * finish".
   */
  private String error, mode, calls = "";

  @Override
  public void onSuccessful(int status, Bundle data) {
    this.status = status;
  }

  @Override
  public void onErrorResponse(SDKError e) {
    error = e.getMessage();
  }

  @Override
  public String getService() {
    // The only service name the stub accepts; any other is answered with error 4002.
    return "cn.uc.paysdk.update.check";
  }

  /**
   * Adds nothing, so the request goes out exactly as GatewayService builds it.
   */
  @Override
  public void fillRequest(JSONObject request) {
  }

  @Override
  public String getSecureMode() {
    return mode;
  }

  @Override
  public void onStart() {
    calls += "start ";
  }

  @Override
  public void onProgress(int progress) {
    calls += progress + " ";
  }

  @Override
  public void onFinish() {
    calls += "finish";
  }

  /**
   * Every test calls start, so stub is never null here.
   */
  @After
  public void stopStub() {
    stub.stop();
  }

  private File file(byte... bytes) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), bytes);
    return file;
  }

  /**
   * Builds a zip with two entries: res/a.txt holding one byte, and an empty b.txt. unpacked
   * expects to find them in different folders.
   */
  private File zip() throws Exception {
    File zip = tmp.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("res/a.txt"));
      out.write(1);
      out.putNextEntry(new ZipEntry("b.txt"));
    }
    return zip;
  }

  /**
   * Stops the previous stub, so each scenario gets a new server, new key pairs and a zero request
   * count. It sets only the required keys plus game_ver 1.0; that differs from the stub's 2.0, so
   * any package counts as an update.
   */
  private Bundle start(File pkg, int type) throws Exception {
    if (stub != null) {
      stub.stop();
    }
    stub = new GatewayStub(pkg, "2.0", type);
    Bundle args = new Bundle();
    args.putString("game_id", "1001");
    args.putString("game_ver", "1.0");
    args.putString("sign_key", stub.signKey);
    args.putString("verify_key", stub.verifyKey);
    args.putString("gateway_url", stub.url);
    return args;
  }

  private void call(Bundle args) {
    new UpgradeCommand().call(Commands.CheckAndDownload, args, activity, this);
  }

  /**
   * Calls SDKConfig.init directly, so these tests use the Bundle's keys and URL without going
   * through UpgradeCommand; its error result is ignored.
   */
  private JSONObject request(Bundle args, String mode) {
    SDKConfig.init(activity, args);
    this.mode = mode;
    return GatewayService.request(activity, this);
  }

  /**
   * Both zip entries must exist: res/a.txt under temp and b.txt under download.
   */
  private boolean unpacked() {
    return new File(root, "temp/res/a.txt").isFile() && new File(root, "download/b.txt").isFile();
  }

  @Test
  public void missingSignKeyEndsInErrorWithoutRequest() throws Exception {
    Bundle args = start(null, 1);
    // Without sign_key, the command must fail before any request reaches the stub.
    args.remove("sign_key");
    call(args);
    assertTrue(error.contains("sign_key"));
    assertEquals(0, stub.requests);
  }

  @Test
  public void forcedUpdateShowsProgressAndUnpacksToBothFolders() throws Exception {
    File zip = zip();
    call(start(zip, 1));
    assertEquals(Integer.valueOf(1), status);
    ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
    // Progress is expected in bytes, so the last value equals the zip size. The dialog must
    // already be closed when call returns.
    assertEquals(zip.length(), dialog.getProgress());
    assertFalse(dialog.isShowing());
    assertTrue(unpacked());
    // The downloaded resource.zip must be deleted after a successful unpack.
    assertFalse(zipPath.exists());
  }

  @Test
  public void optionalUpdateAnswersAtOnceAndUnpacksInBackground() throws Exception {
    call(start(zip(), 0));
    // Update type 0 must report status 0 at once and show no dialog. The test then polls for the
    // unpack up to 100 times at 50 ms intervals, 5 s in total.
    assertEquals(Integer.valueOf(0), status);
    assertNull(ShadowDialog.getLatestDialog());
    for (int i = 0; i < 100 && (!unpacked() || zipPath.exists()); i++) {
      Thread.sleep(50);
    }
    assertTrue(unpacked());
  }

  @Test
  public void noUpdateAndFailedChecksAndDownloads() throws Exception {
    Bundle args = start(zip(), 1);
    // game_ver equal to the stub's version means there is no update: status 0 and no ucpaysdk
    // folder at all.
    args.putString("game_ver", "2.0");
    call(args);
    assertEquals(Integer.valueOf(0), status);
    assertFalse(root.exists());

    args = start(null, 1);
    // The stub's HttpServer answers 404 for /none, so the version check fails.
    args.putString("gateway_url", stub.url.replace("api", "none"));
    call(args);
    assertEquals("检查版本失败!", error);

    args = start(zip(), 1);
    // corrupt flips the first downloaded byte, so the md5 check fails and the zip must be removed.
    stub.corrupt = true;
    call(args);
    assertTrue(error.contains("md5"));
    assertFalse(zipPath.exists());

    // A one-byte file is not a zip, so unpacking fails, and the downloaded file must still be
    // removed.
    call(start(file(new byte[] {1}), 1));
    assertTrue(error.contains("解压失败"));
    assertFalse(zipPath.exists());

    // With no active network, the command must stop before it contacts the stub.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    call(start(zip(), 1));
    assertEquals("网络不可用!", error);
    assertEquals(0, stub.requests);
  }

  @Test
  public void gatewayReturnsVerifiedRspDataInBothModes() throws Exception {
    Bundle args = start(file(new byte[] {1, 2, 3}), 0);
    // In RSA mode, request must return rsp_data as JSON: a 3-byte size and the digest the stub
    // computed for those bytes.
    JSONObject rsa = request(args, "RSA");
    assertEquals(1, rsa.getInt("check_result"));
    assertEquals(3, rsa.getInt("down_size"));
    assertEquals("5289df737df57326fcdd22597afb1fac", rsa.getString("down_md5"));
    // MD5 mode signs with the stub's shared key, so sign_key is swapped for it; the same rsp_data
    // must come back.
    args.putString("sign_key", stub.sharedKey);
    assertEquals(rsa.toString(), request(args, "MD5").toString());
  }

  @Test
  public void gatewayBadSignaturesOnEitherSideGiveNull() throws Exception {
    // A second stub supplies keys that fit neither side. A wrong verify_key fails on the reply, a
    // wrong sign_key fails at the stub with error 4001, and both cases must give null.
    GatewayStub other = new GatewayStub(null, "2.0", 0);
    Bundle args = start(null, 0);
    args.putString("verify_key", other.verifyKey);
    assertNull(request(args, "RSA"));
    args = start(null, 0);
    args.putString("sign_key", other.signKey);
    assertNull(request(args, "RSA"));
    // In MD5 mode, any key other than the shared one fails in the same way.
    args.putString("sign_key", "wrong");
    assertNull(request(args, "MD5"));
    other.stop();
  }

  @Test
  public void downloaderSavesUrlWithProgressAndLeavesNothingOnFailure() throws Exception {
    start(file(new byte[] {1, 2, 3}), 0);
    // The stub serves its package under /download.
    String url = stub.url.replace("api", "download");
    File saved = new File(tmp.getRoot(), "d/a.zip");
    // The folder d does not exist yet, so download must create it from the folder argument.
    assertTrue(Downloader.download(url, saved.getParent(), saved.getPath(), this, null));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
    // Expects onStart, a single progress call at 3 bytes, then onFinish.
    assertEquals("start 3 finish", calls);

    calls = "";
    // A failed download must still call onStart and onFinish, report no progress and leave no file
    // behind.
    assertFalse(Downloader.download(url.replace("download", "none"), saved.getParent(), saved.getPath(), this, null));
    assertFalse(saved.exists());
    assertEquals("start finish", calls);
  }
}
