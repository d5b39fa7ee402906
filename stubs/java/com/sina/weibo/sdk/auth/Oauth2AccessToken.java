/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: the sign-in token
 * (uid, access token, refresh token, expiry time in ms).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (values != null) {
			t.setUid(values.getString("uid", ""));
			t.setToken(values.getString("access_token", ""));
			t.setRefreshToken(values.getString("refresh_token", ""));
			String expiresIn = values.getString("expires_in");
			if (expiresIn != null) {
				t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
			}
		}
		return t;
	}

	public boolean isSessionValid() {
		return token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
