/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: a share message.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public WebpageObject mediaObject;
}
