/*
 * Plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), written from what the app's
 * WeChatUtil needs: the API object.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
