/*
 * Wraps QQ SDK login in a lazily created singleton that reports to the caller through Handler
 * messages, as the Weibo wrapper does. tencentInit builds QQAuth and Tencent from mAppid once.
 * actionLogin then stores the handler and bind flag, logs out, and opens login with a listener. On
 * success doComplete packs openid, token and expiry and either reports them or calls
 * getQQUserinfo, which requests the profile and reports a login bundle. mQQAuth exists only after
 * tencentInit, so it must run before actionLogin.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentUtil {

	private static class TencentUtilHolder {
		private static TencentUtil INSTANCE = new TencentUtil();
	}

	public static TencentUtil getTencentUtil() {
		return TencentUtilHolder.INSTANCE;
	}

	/** QQ登陆 */
	public QQAuth mQQAuth;
	public String mAppid = "YOUR_QQ_APP_ID";
	public Tencent mTencent;

	/**
	 * Set as soon as the SDK objects are built, so later tencentInit calls, even with another
	 * context, change nothing.
	 */
	private Boolean isInit = false;
	private Context mContext;
	private Boolean mIsBind;
	private Handler mHandler;

	public void tencentInit(Context context) {
		if (!isInit) {
			mContext = context.getApplicationContext();
			// 注册
			mQQAuth = QQAuth.createInstance(mAppid, mContext);
			mTencent = Tencent.createInstance(mAppid, mContext);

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
	
	public QQAuth getQQAuth(){
		return mQQAuth;
	}

	public void actionLogin(Activity activity, Handler hander, Boolean isBind) {
		if (isBind == null) {
			mIsBind = false;
		} else {
			mIsBind = isBind;
		}
		mContext = activity.getApplicationContext();
		mHandler = hander;
		
		// Logging out clears any earlier session so the check below lets login run; if the session
		// still counted as valid, no login would start and no message would be sent.
		mQQAuth.logout(mContext);
		if (!mQQAuth.isSessionValid()) {
			IUiListener loginIUiListener = new IUiListener() {

				@Override
				public void onError(UiError e) {
					Log.e("QQ Login", "check onError");
					pushMessage(ActionCode.BIND_IS_ERROR, null);
				}

				@Override
				public void onComplete(Object values) {
					Log.e("QQ doComplete", "check onComplete");
					// The listener treats the login result as a JSONObject.
					doComplete((JSONObject) values);
				}

				protected void doComplete(JSONObject values) {
					Log.e("QQ doComplete", "values received");
					try {
						Bundle bundle = new Bundle();
						bundle.putString("openid", values.getString("openid"));
						bundle.putString("access_token",values.getString("access_token"));
						bundle.putLong("expires_in", values.getLong("expires_in"));
						if(mIsBind){
							pushMessage(ActionCode.BIND_IS_SUCCESS,bundle);
						}else{
							getQQUserinfo(bundle);
						}
						
					} catch (JSONException e) {
						// A missing openid, access_token or expires_in key ends here with only a
						// stack trace; the handler gets no message.
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
					Log.e("QQ doComplete", "onCancel");
					pushMessage(ActionCode.BIND_IS_CANCEL, null);
				}
			};
			mQQAuth.login(activity, "all", loginIUiListener);
		}
	}

	/**
	 * The profile request authenticates with mQQAuth's current token; the bundle only supplies
	 * values for the result.
	 */
	public void getQQUserinfo(final Bundle token) {

		IUiListener userinfoIUiListener = new IUiListener() {
			@Override
			public void onError(UiError e) {
				Log.e("QQ IUiListener", "onError");
				pushMessage(ActionCode.BIND_IS_ERROR, null);
			}

			@Override
			public void onComplete(Object response) {
				Log.e("QQ IUiListener", "onComplete " + response);
				Bundle bundle = new Bundle();
				// openid ABC gives user_id qq_ABC and password MD5 of ABC, with login_type marking
				// QQ and the raw response added.
				bundle.putString("user_id","qq_"+ token.getString("openid"));
				bundle.putString("password",DingdingUtil.MD5(token.getString("openid")));
				bundle.putString("access_token", token.getString("access_token"));
				bundle.putLong("expires_in", token.getLong("expires_in"));
				bundle.putString("response", response.toString());
				bundle.putInt("login_type", ActionCode.LOGIN_TYPE_QQ);
				pushMessage(ActionCode.BIND_IS_SUCCESS, bundle);
			}

			@Override
			public void onCancel() {
				Log.e("QQ IUiListener", "onCancel");
				pushMessage(ActionCode.BIND_IS_CANCEL, null);
			}
		};
		com.tencent.connect.UserInfo mInfo = new com.tencent.connect.UserInfo(mContext, mQQAuth.getQQToken());
		mInfo.getUserInfo(userinfoIUiListener);

	}
}
