/*
 * Holds the Weibo OAuth settings an authorisation request needs: callback address, requested scope
 * and application key.
 */
package com.sydenex.sjtravel.util;

public interface ConstantsSina {
	/**
	 * 微博授权回调地址
	 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * 应用申请的SCOPE权限
	 */
	public static final String SCOPE = "all";
	/**
	 * 微博应用的 appkey
	 */
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
}
