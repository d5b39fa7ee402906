/*
 * Plain stand-in for the QQ open SDK sign-in (com.tencent.connect.auth.QQAuth), written from the app's
 * calls. Sign-in completes only for the account named by the system properties "qq.openid" and
 * "qq.token" (valid for 90 days); with none set it answers onCancel.
 */
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;

import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth {

	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private final QQToken token = new QQToken();

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return token.accessToken != null && System.currentTimeMillis() < token.expiresTime;
	}

	public void logout(Context context) {
		token.openId = null;
		token.accessToken = null;
		token.expiresTime = 0;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String openId = System.getProperty("qq.openid");
		String accessToken = System.getProperty("qq.token");
		if (openId == null || accessToken == null) {
			listener.onCancel();
			return;
		}
		token.openId = openId;
		token.accessToken = accessToken;
		token.expiresTime = System.currentTimeMillis() + EXPIRES_IN * 1000;
		JSONObject values = new JSONObject();
		try {
			values.put("openid", openId);
			values.put("access_token", accessToken);
			values.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onComplete(values);
	}
}
