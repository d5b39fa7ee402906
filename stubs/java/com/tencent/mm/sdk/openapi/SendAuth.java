/*
 * Plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), written from what the app's
 * WeChatUtil needs: the sign-in request.
 */
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}
}
