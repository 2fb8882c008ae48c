// 示例宿主：像游戏一样调用 CheckAndDownload（见 README），不是测试
import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.command.UpgradeCommand;
import gateway.GatewayStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working Activity and its files directory on a plain JVM, which
 * UpgradeCommand needs as context; JUnit only drives run().
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample implements SDKCallbackListener {
  @Override
  public void onSuccessful(int status, Bundle data) {
    System.out.println("onSuccessful " + status);
  }

  @Override
  public void onErrorResponse(SDKError error) {
    System.out.println("onErrorResponse " + error.getMessage());
  }

  @Test
  public void run() throws Exception {
    // Without the package property the gateway gets a null package, so it answers every check with
    // check_result 0 and offers nothing to download.
    String pkg = System.getProperty("package");
    int type = Integer.parseInt(System.getProperty("type", "1"));
    // The gateway offers its package only when the ver property (default 2.0) differs from
    // game_ver below (default 1.0); with the defaults an update is offered.
    GatewayStub stub = new GatewayStub(pkg == null ? null : new File(pkg), System.getProperty("ver", "2.0"), type);
    // Keys and values alternate, so the array length must stay even for the pair loop. sign_key is
    // the client private key and verify_key the gateway public key.
    String[] values = {"game_id", "1001", "biz_id", "1", "game_ver", System.getProperty("game_ver", "1.0"),
        "game_sdk_ver", "1.0", "pay_sdk_ver", "1.0", "channel_id", "1", "imei", "0",
        "sign_key", stub.signKey, "verify_key", stub.verifyKey, "gateway_url", stub.url};
    Bundle args = new Bundle();
    for (int i = 0; i < values.length; i += 2) {
      args.putString(values[i], values[i + 1]);
    }
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    new UpgradeCommand().call(Commands.CheckAndDownload, args, activity, this);
    // The thread sleeps 3000 ms only when type is 0 and a package is set; in every other case it
    // sleeps 0 ms before the listing.
    Thread.sleep(type == 0 && pkg != null ? 3000 : 0);
    File root = new File(activity.getFilesDir(), "ucpaysdk");
    if (root.exists()) {
      // Paths are printed relative to root, so a file at ucpaysdk/a/b prints as a/b.
      Files.walk(root.toPath()).filter(Files::isRegularFile).map(root.toPath()::relativize).forEach(System.out::println);
    }
    stub.stop();
  }
}
