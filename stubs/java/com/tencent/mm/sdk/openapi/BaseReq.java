/*
 * Plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), written from what the app's
 * WeChatUtil needs: a request.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
