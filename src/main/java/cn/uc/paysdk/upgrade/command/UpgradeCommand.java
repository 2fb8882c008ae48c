/*
 * Dispatches SDK commands to the upgrade flow; only CheckAndDownload acts, and its result reaches
 * the caller through the callback, never through the return value.
 */
package cn.uc.paysdk.upgrade.command;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.common.SDKConfig;
import cn.uc.paysdk.core.LogHelper;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.ICall;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.gateway.UpgradeCtrl;

public class UpgradeCommand implements ICall {

	@Override
	public Bundle call(Commands cmd, Bundle args, Activity activity, final SDKCallbackListener callback) {
		switch (cmd) {
		case CheckAndDownload:
			SDKError error = SDKConfig.init(activity, args);
			// A failed config init is reported once and the update check is skipped, since
			// UpgradeCtrl reads SDKConfig fields.
			if (null != error) {
				callback.onErrorResponse(error);
				break;
			}		
			LogHelper.init("logs");
			new UpgradeCtrl(activity, callback).checkUpdate();
			break;
		default:
			break;
		}

		return null;
	}

}
