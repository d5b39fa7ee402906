/*
 * Plain stand-in for the QQ open SDK (com.tencent.tauth.Tencent), written from the app's calls. There is
 * no QQ app here, so a share answers through onError as on a phone without QQ.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError());
	}
}
