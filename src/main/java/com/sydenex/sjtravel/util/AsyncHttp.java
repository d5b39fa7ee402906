package com.sydenex.sjtravel.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * 全局共用一个 AsyncHttpClient，回调在调用线程（主线程）执行。
 */
public class AsyncHttp {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(Context context, String url, HttpEntity entity,
			String contentType, ResponseHandlerInterface responseHandler) {
		client.post(context, url, entity, contentType, responseHandler);
	}

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		client.get(url, responseHandler);
	}
}
