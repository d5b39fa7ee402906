package com.sydenex.sjtravel.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 全局共用一个 AsyncHttpClient，回调在调用线程（主线程）执行。
 * Each request gets its own context on top of the shared one: HttpClient keeps the request's connection
 * in its context, and with one context for all, a request could use a connection another had released.
 */
public class AsyncHttp {

	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext shared,
				HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context context) {
			// A BasicHttpContext built on the shared one reads missing attributes from it but
			// stores this request's own attributes locally.
			return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(shared), request, contentType, handler, context);
		}
	};

	public static void post(Context context, String url, HttpEntity entity,
			String contentType, ResponseHandlerInterface responseHandler) {
		// The context is handed to AsyncHttpClient with the request; get has none.
		client.post(context, url, entity, contentType, responseHandler);
	}

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		client.get(url, responseHandler);
	}
}
