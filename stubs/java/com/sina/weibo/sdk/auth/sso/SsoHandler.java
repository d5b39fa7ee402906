/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: sign-in.
 * authorize() answers at once, as the web sign-in does on a phone without the Weibo app: onComplete
 * for the account named by the system properties "weibo.uid" and "weibo.token" (valid for 90 days),
 * onCancel when none is set. authorizeCallBack() then has nothing left to deliver.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		String uid = System.getProperty("weibo.uid");
		String token = System.getProperty("weibo.token");
		if (uid == null || token == null) {
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(90L * 24 * 3600));
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
