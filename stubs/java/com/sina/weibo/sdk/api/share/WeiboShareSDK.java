/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: the share API
 * factory. There is no Weibo app here, so the API reports "not installed", sends nothing and finds no
 * Weibo answer in any intent.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {

			public boolean isWeiboAppInstalled() {
				return false;
			}

			public boolean registerApp() {
				return false;
			}

			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				return false;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}
}
