/*
 * Plain stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), written from the app's calls: the share answer callback.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
