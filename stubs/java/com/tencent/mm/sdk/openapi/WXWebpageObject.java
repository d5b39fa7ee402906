/*
 * Plain stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), written from what the app's
 * WeChatUtil needs: the web page part of a
 * shared message.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;
}
