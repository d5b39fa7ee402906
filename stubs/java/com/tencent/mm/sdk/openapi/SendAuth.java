/*
 * Plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), written from what the app's
 * WeChatUtil needs: the sign-in request and answer.
 */
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;
	}
}
