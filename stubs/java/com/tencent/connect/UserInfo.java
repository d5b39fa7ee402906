/*
 * Plain stand-in for the QQ open SDK user-info call (com.tencent.connect.UserInfo), written from the
 * app's calls. It answers with a profile of the signed-in account: nickname from the system property
 * "qq.nickname" (default "qq_" + openid), gender from "qq.gender" (default "男"), empty city and
 * figure URLs.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (token == null || token.getOpenId() == null) {
			listener.onError(new UiError());
			return;
		}
		JSONObject profile = new JSONObject();
		try {
			profile.put("nickname", System.getProperty("qq.nickname", "qq_" + token.getOpenId()));
			profile.put("gender", System.getProperty("qq.gender", "男"));
			profile.put("city", "");
			profile.put("figureurl_qq_2", "");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onComplete(profile);
	}
}
