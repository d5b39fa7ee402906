/*
 * Holds the Weibo application key, the OAuth redirect page and the requested permission scope.
 */
package com.sydenex.sjtravelmodel;

public interface SinaConstants {
	/** 应用的APP_KEY */
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";
	/** 应用的回调页 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/** 应用申请的高级权限 */
	public static final String SCOPE = "all";
}
