/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: an SDK error.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
