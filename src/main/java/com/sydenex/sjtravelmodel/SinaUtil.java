/*
 * Wraps the Weibo SDK for sign-in and link sharing in one lazily created singleton whose fields
 * carry state between calls. actionLogin stores the caller's Handler and bind flag and starts SSO
 * authorization. WeiboListener receives the token and saves it with AccessTokenKeeper, then either
 * reports it at once or first fetches the user profile over HTTP and reports a login bundle. The
 * caller learns outcomes only through Handler messages whose what is an ActionCode, sent by
 * pushMessage. actionShare uses mWeiboShareAPI, which only sinaInit creates, so sinaInit must run
 * first.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import org.apache.http.Header;

public class SinaUtil {
	
	/**
	 * The nested holder defers building INSTANCE until getSinaUtil first reads it, and class
	 * initialization runs once, so every caller shares one object.
	 */
	private static class SinaUtilHolder {
		private static SinaUtil INSTANCE = new SinaUtil();
	}
    public static SinaUtil getSinaUtil() {
		return SinaUtilHolder.INSTANCE;
	}
	

	/**
	 * Becomes true only when the Weibo app is installed; until then each sinaInit call checks
	 * again, though the share API object is created just once.
	 */
	private Boolean isInit = false;
	
	private Context mContext;
	
	/**
	 * Receiver for result messages; each actionLogin replaces it and actionShare clears it, so
	 * callbacks arriving after a share post nothing.
	 */
	private Handler mHandler;

    public  SsoHandler mSsoHandler;

    private AuthInfo mAuthInfo;

    /** 微博分享接口实例 */
    private IWeiboShareAPI  mWeiboShareAPI;

    private Oauth2AccessToken mAccessToken;
    
    /**
     * Decides what a successful authorization does: true reports the token straight away, false
     * fetches the profile first; a null argument counts as false.
     */
    private Boolean mIsBind;

    public void sinaInit(Context context){
    	if(!isInit){
    		// Keeps the application context, which lives as long as this singleton, rather than an
    		// Activity.
    		mContext = context.getApplicationContext();
    		if (mWeiboShareAPI == null) {
    			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");
    		}
    		if(mWeiboShareAPI.isWeiboAppInstalled()){
        		isInit = true;
    		}
    	}
    }
    
    /**
     * Sends a message with the given what and optional data; with no handler set it does nothing.
     */
    private void pushMessage(int what,Bundle bundle){
		if(mHandler!=null){
			Message msg = new Message();
			msg.what = what;
			if(bundle!=null){
				msg.setData(bundle);
			}
			mHandler.sendMessage(msg);
		}
	}

    public void actionLogin(Activity activity,Handler hander,Boolean isBind){
    	if(isBind == null){
    		mIsBind = false;
    	}else{
    		mIsBind = isBind;
    	}
    	mContext = activity.getApplicationContext();
    	mHandler = hander;
		// 创建微博授权信息
		mAuthInfo = new AuthInfo(mContext, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "all");
		mSsoHandler = new SsoHandler(activity, mAuthInfo);
        mSsoHandler.authorize(new WeiboListener());
    }
    
    class WeiboListener implements WeiboAuthListener{

		@Override
        public void onComplete(Bundle values) {
			Log.e("Weibo", "doComplete");
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// An invalid session only shows a toast, and the handler gets no message.
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				Log.e("Weibo", "getWeiboUserInfo");
				Bundle bundle = new Bundle();
				// Reads back the token just stored, so the bundle carries uid, token string and
				// getExpiresTime under the keys uid, access_token and expires_in.
				Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mContext);
				bundle.putString("uid", accessToken.getUid());
				bundle.putString("access_token",accessToken.getToken());
				bundle.putLong("expires_in", accessToken.getExpiresTime());
				if(mIsBind){
					pushMessage(ActionCode.BIND_IS_SUCCESS,bundle);
				}else{
					getWeiboUserInfo(bundle);
				}

			} else {
				Toast.makeText(mContext, "网络故障，授权失败，请稍候重试！", Toast.LENGTH_SHORT).show();
			}
        }

        @Override
        public void onCancel() {
        	pushMessage(ActionCode.BIND_IS_CANCEL,null);
        }

        /**
         * Shows a toast only; no handler message is sent for this case.
         */
        @Override
        public void onWeiboException(WeiboException e) {
        	DingdingDialog.showToast(mContext, "网络故障，授权失败，请稍候重试！");
        }
    }
    
    //分享
    public void actionShare(Activity activity,String title,String description,String weburl,String imgurl){
    	
    	mContext = activity.getApplicationContext();
    	// With the handler cleared, any login callback that arrives from here until the next
    	// actionLogin posts nothing.
    	mHandler = null;
        // Without the Weibo app installed the method returns without sending anything.
        if (mWeiboShareAPI.isWeiboAppInstalled()) {
            mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            TextObject textObject = new TextObject();
            // The text object is fixed; the title, description, thumbnail and link travel in the
            // webpage object.
            textObject.text = "请输入分享文本";
            weiboMessage.textObject = textObject;

            WebpageObject mediaObject = new WebpageObject();
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = title;
            mediaObject.description = description;

            // 设置缩略图到网页对象里
            Bitmap bitmap = DingdingUtil.returnBitMap(imgurl);
            mediaObject.setThumbImage(bitmap);

            mediaObject.actionUrl = weburl;
            mediaObject.defaultText = "舌尖旅行";
            weiboMessage.mediaObject = mediaObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            mWeiboShareAPI.sendRequest(activity, request);
        } 
    }
	
	/*回调*/
    public void handleWeiboResponse(Intent intent){
    	mWeiboShareAPI.handleWeiboResponse(intent, new IWeiboHandler.Response() {
			
			@Override
			public void onResponse(BaseResponse response) {
				
			}
		});
    }
  

  //获取个人信息
  	private void getWeiboUserInfo(final Bundle bundle){
  		String urlString = "https://api.weibo.com/2/users/show.json?uid="+bundle.getString("uid")+"&access_token="+bundle.getString("access_token");
  		AsyncHttp.get(urlString, new BaseJsonHttpResponseHandler() {
  			
  			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
  				
				// Returning null makes the response argument of onSuccess null, so the raw JSON
				// text is passed on instead.
				return null;
			}
  			
  			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
  				
  				Log.e("Weibo", "onSuccess"+rawJsonResponse);
				// The login bundle derives credentials from the uid: uid 12345 gives user_id
				// weibo_12345 and password MD5 of 12345, and login_type marks it as Weibo.
				Bundle newBundle = new Bundle();
				newBundle.putString("user_id", "weibo_"+bundle.getString("uid"));
				newBundle.putString("password", DingdingUtil.MD5(bundle.getString("uid")));
				newBundle.putString("access_token", bundle.getString("access_token"));
				newBundle.putLong("expires_in", bundle.getLong("expires_in"));
				newBundle.putString("response", rawJsonResponse);
				newBundle.putInt("login_type", ActionCode.LOGIN_TYPE_WB);
  				pushMessage(ActionCode.BIND_IS_SUCCESS,newBundle);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, String rawJsonData, Object errorResponse) {
				Log.e("Weibo", "onFailure");
				// A failed profile request shows a toast and reports BIND_IS_ERROR.
				DingdingDialog.showToast(mContext,"网络异常，获取个人信息失败，请重新登录");
				pushMessage(ActionCode.BIND_IS_ERROR,null);
			}
		});
  	}
    
}
