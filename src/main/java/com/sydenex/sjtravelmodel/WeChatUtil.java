/*
 * Singleton around the WeChat SDK IWXAPI for web-page sharing and authorization login. wechatInit
 * must run first, since every other public method uses api; login results come back through the
 * SDK callback passed to handleIntent and are forwarded as ActionCode messages to the Handler
 * given to the latest actionLogin.
 */
package com.sydenex.sjtravelmodel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;


public class WeChatUtil {

	/**
	 * The holder class creates the instance on the first getWeChatUtil call, and class loading
	 * makes that creation happen once.
	 */
	private static class WeChatUtilHolder {
		private static WeChatUtil INSTANCE = new WeChatUtil();
	}

	public static WeChatUtil getWeChatUtil() {
		return WeChatUtilHolder.INSTANCE;
	}

	/** 微信登录 */
	public String mAppid = "YOUR_WX_APP_ID";
	public IWXAPI api;

	private Boolean isInit = false;
	private Context mContext;
	private Boolean mIsBind;
	private Handler mHandler;

	/**
	 * Later calls do nothing, even with another context, so the application context and
	 * registration from the first call stay.
	 */
	public void wechatInit(Context context) {
		if (!isInit) {
			mContext = context.getApplicationContext();
			// 注册到微信
			api = WXAPIFactory.createWXAPI(mContext, mAppid);
			api.registerApp(mAppid);
			isInit = true;
		}
	}

	private void pushMessage(int what, Bundle bundle) {
		// Without a handler from actionLogin the message is dropped.
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;
			if (bundle != null) {
				msg.setData(bundle);
			}
			mHandler.sendMessage(msg);
		}
	}

	// 分享网页；scene 0 好友，1 朋友圈（调用方已在子线程中）
	public void actionShare(Context context, String title, String description,
			String webUrl, String imgUrl, int scene) {
		// Does nothing at all when WeChat is not installed.
		if (api.isWXAppInstalled()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			// DingdingUtil.returnBitMap runs on the calling thread; without a bitmap the card is
			// sent with no thumbnail.
			Bitmap bitmap = DingdingUtil.returnBitMap(imgUrl);
			if (bitmap != null) {
				msg.setThumbImage(bitmap);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// A timestamped transaction gives each request its own id.
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = scene;
			api.sendReq(req);
		}
	}

	/**
	 * A null isBind is stored as false.
	 */
	public void actionLogin(Context context, Handler hander, Boolean isBind) {
		if (isBind == null) {
			mIsBind = false;
		} else {
			mIsBind = isBind;
		}
		mContext = context.getApplicationContext();
		mHandler = hander;

		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "sjtravel";
		// 没有安装微信时发送失败
		if (!api.sendReq(req)) {
			pushMessage(ActionCode.BIND_IS_ERROR, null);
		}
	}

	// 微信回调（WXEntryActivity）
	public void handleIntent(Intent intent) {
		api.handleIntent(intent, new IWXAPIEventHandler() {

			@Override
			public void onReq(BaseReq req) {
			}

			@Override
			public void onResp(BaseResp resp) {
				// 换取 access_token 的服务端不在本项目中：授权结果只分取消与失败
				if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					pushMessage(ActionCode.BIND_IS_CANCEL, null);
				} else {
					// Every other code, success included, goes to the handler as BIND_IS_ERROR.
					pushMessage(ActionCode.BIND_IS_ERROR, null);
				}
			}
		});
	}
}
