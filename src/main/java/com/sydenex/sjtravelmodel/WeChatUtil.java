package com.sydenex.sjtravelmodel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatUtil {

	private static class WeChatUtilHolder {
		private static WeChatUtil INSTANCE = new WeChatUtil();
	}

	public static WeChatUtil getWeChatUtil() {
		return WeChatUtilHolder.INSTANCE;
	}

	/** 微信登录 */
	public String mAppid = "YOUR_WX_APP_ID";
	private String mSecret = "YOUR_WX_APP_SECRET";
	public IWXAPI api;

	private Boolean isInit = false;
	private Context mContext;
	private Boolean mIsBind;
	private Handler mHandler;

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
		if (api.isWXAppInstalled()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			Bitmap bitmap = DingdingUtil.returnBitMap(imgUrl);
			if (bitmap != null) {
				msg.setThumbImage(bitmap);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage" + System.currentTimeMillis();
			req.message = msg;
			req.scene = scene;
			api.sendReq(req);
		}
	}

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
				if (resp instanceof SendAuth.Resp) {
					if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
						getAccessToken(((SendAuth.Resp) resp).code);
					} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
						pushMessage(ActionCode.BIND_IS_CANCEL, null);
					} else {
						pushMessage(ActionCode.BIND_IS_ERROR, null);
					}
				}
			}
		});
	}

	// 用 code 换 access_token 和 openid
	private void getAccessToken(String code) {
		String urlString = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + mAppid
				+ "&secret=" + mSecret + "&code=" + code + "&grant_type=authorization_code";
		AsyncHttp.get(urlString, new BaseJsonHttpResponseHandler<Object>() {

			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				try {
					JSONObject json = new JSONObject(rawJsonResponse);
					Bundle bundle = new Bundle();
					bundle.putString("openid", json.getString("openid"));
					bundle.putString("access_token", json.getString("access_token"));
					bundle.putLong("expires_in", json.getLong("expires_in"));
					if (mIsBind) {
						pushMessage(ActionCode.BIND_IS_SUCCESS, bundle);
					} else {
						getWeChatUserInfo(bundle);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pushMessage(ActionCode.BIND_IS_ERROR, null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
				Log.e("WeChat", "access_token onFailure");
				pushMessage(ActionCode.BIND_IS_ERROR, null);
			}
		});
	}

	// 获取个人信息（nickname、sex、city、headimgurl）
	private void getWeChatUserInfo(final Bundle token) {
		String urlString = "https://api.weixin.qq.com/sns/userinfo?access_token="
				+ token.getString("access_token") + "&openid=" + token.getString("openid");
		AsyncHttp.get(urlString, new BaseJsonHttpResponseHandler<Object>() {

			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				Bundle bundle = new Bundle();
				bundle.putString("user_id", "weixin_" + token.getString("openid"));
				bundle.putString("password", DingdingUtil.MD5(token.getString("openid")));
				bundle.putString("access_token", token.getString("access_token"));
				bundle.putLong("expires_in", token.getLong("expires_in"));
				bundle.putString("response", rawJsonResponse);
				bundle.putInt("login_type", ActionCode.LOGIN_TYPE_WX);
				pushMessage(ActionCode.BIND_IS_SUCCESS, bundle);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
				Log.e("WeChat", "userinfo onFailure");
				pushMessage(ActionCode.BIND_IS_ERROR, null);
			}
		});
	}
}
