/*
 * Gives one point of access to the QQ, Weibo and WeChat sharing helpers. The instance is held
 * lazily, and initShare must run before any share call so that the helpers are initialised. The
 * share methods only forward their arguments to the helper for the chosen platform.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Share {

	/**
	 * A holder class that creates the instance the first time getShare is called.
	 */
	private static class ShareHolder {
		private static Share INSTANCE = new Share();
	}

	public static Share getShare() {
		return ShareHolder.INSTANCE;
	}

	private TencentUtil tencentUtil;
	private SinaUtil sinaUtil;
	private WeChatUtil weChatUtil;

	/**
	 * A per-instance flag, so initShare initialises the helpers at most once for each Share
	 * object.
	 */
	private Boolean isInit = false;

	/**
	 * Public, so code that calls new Share() gets a separate object with its own isInit flag,
	 * apart from the one getShare returns.
	 */
	public Share() {
		tencentUtil = TencentUtil.getTencentUtil();
		sinaUtil = SinaUtil.getSinaUtil();
		weChatUtil = WeChatUtil.getWeChatUtil();
	}

	/** 初始化 QQ、微博和微信 为了避免重复 所以加上了isInit */
	public void initShare(Context context) {
		if (!isInit) {
			tencentUtil.tencentInit(context);
			sinaUtil.sinaInit(context);
			weChatUtil.wechatInit(context);
			isInit = true;
		}
	}

	public void ShareWXFriends(Context context, String title,
			String description, String webUrl, String imgUrl) {
		// ShareWXFriends passes 0 as the last argument to WeChatUtil.actionShare, and ShareWXQuan
		// passes 1.
		weChatUtil.actionShare(context, title, description, webUrl, imgUrl, 0);
	}

	public void ShareWXQuan(Context context, String title, String description,
			String webUrl, String imgUrl) {
		weChatUtil.actionShare(context, title, description, webUrl, imgUrl, 1);
	}

	public void ShareWB(Activity activity, String title, String description,
			String webUrl, String imgUrl) {
		sinaUtil.actionShare(activity, title, description, webUrl, imgUrl);
	}

	/**
	 * Forwards the Weibo result Intent so that SinaUtil can handle the response of a share.
	 */
	public void setHandleWeiboResponse(Intent intent) {
		sinaUtil.handleWeiboResponse(intent);
	}

}
