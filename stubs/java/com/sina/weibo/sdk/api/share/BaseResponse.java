/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: the answer to a share request.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
}
