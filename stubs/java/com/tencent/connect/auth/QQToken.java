/*
 * Plain stand-in for the QQ open SDK (com.tencent.connect.auth), written from the app's calls: the
 * signed-in account's openid and access token.
 */
package com.tencent.connect.auth;

public class QQToken {

	String openId;
	String accessToken;
	long expiresTime;

	public String getOpenId() {
		return openId;
	}
}
