/*
 * Lets the user sign in through one of three third-party buttons (Sina Weibo, QQ or WeChat) using
 * the shared Login instance. Each button shows a progress HUD and hands Login a Handler. When the
 * Handler receives USER_IS_LOGIN or USER_IS_REGISTER, it starts a sync of locally stored want-eat
 * entries, returns that same code to the caller and closes with a fade. The static helpers
 * updateLogin and syncLoaclDate are public and do nothing unless the stored "isLogin" value is
 * exactly "true". Callers open the screen through actionLoginActivity, and activity results are
 * forwarded to Login so the Sina sign-in can finish.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Login;
import com.sydenex.sjtravelmodel.UserInfo;
import com.sydenex.sjtravelmodel.Wanteat;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//登陆函数
public class LoginActivity extends Activity {

	/**
	 * Holds this activity so the anonymous listeners and handlers can reach it.
	 */
	private Activity activity;
	private Login login;
	/**
	 * Replaced on every login tap; each handler hides whichever HUD was shown last.
	 */
	private ProgressHUD progressHUD;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		activity = this;
		initView();
		bindClick();
	}
	
	private void initView() {
		// Must run before any button is tapped, because every bind method and onActivityResult use
		// login.
		login = Login.getLogin();
		login.initLogin(getApplicationContext());
	}
	
	private void bindClick() {
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The on-screen back button returns ACTION_BACK so the caller can tell the user
				// cancelled; the hardware back key below returns no explicit code.
				activity.setResult(ActionCode.ACTION_BACK);
				finish();
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		findViewById(R.id.sina_login).setOnClickListener(new View.OnClickListener(){
			//sina微博登陆
			@Override
			public void onClick(View v) {
				bindSina();
			}
		});
		
		findViewById(R.id.qq_login).setOnClickListener(new View.OnClickListener() {
			//bindTencent qq登陆
			@Override
			public void onClick(View v) {
				bindTencent();
			}
		});
		
		findViewById(R.id.wx_login).setOnClickListener(new View.OnClickListener() {
			//bindWeChat 微信授权登录
			@Override
			public void onClick(View v) {
				bindWeChat();
			}
		});
		
		
	}
	
	//qq登录;登录success之后立即拉取用户预约的信息
	private void bindTencent() {
		progressHUD = ProgressHUD.show(activity,"", true, true, null);
		// The Handler is built inside onClick on the main thread, so handleMessage runs on the UI
		// thread and may finish the activity and touch the HUD directly.
		login.LoginQQ(activity,false, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if( msg.what == ActionCode.USER_IS_LOGIN ){
					// syncLoaclDate only starts an asynchronous request, so the result is set and
					// the activity finishes without waiting for the sync to end.
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_LOGIN);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else if( msg.what == ActionCode.USER_IS_REGISTER ){
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_REGISTER);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else{
					// Any other message code leaves the screen open with a failure toast so the
					// user can try another provider.
					DingdingDialog.showToast(activity.getApplicationContext(), "请求失败");
				}
				// Reached in every branch, so the HUD is hidden whether login succeeded or failed.
				progressHUD.hide();
			}
		});
	}
	
	//sina微博登录
	private void bindSina() {
		progressHUD = ProgressHUD.show(activity,"", true, true, null);
		// Same message handling as bindTencent; only the Login call differs.
		login.LoginWB(activity,false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if( msg.what == ActionCode.USER_IS_LOGIN ){
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_LOGIN);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else if( msg.what == ActionCode.USER_IS_REGISTER ){
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_REGISTER);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else{
					DingdingDialog.showToast(activity.getApplicationContext(), "请求失败");
				}
				progressHUD.hide();
			}
		});
	}
	
	//登陆微信
	private void bindWeChat() {
		progressHUD = ProgressHUD.show(activity,"", true, true, null);
		// Same message handling as bindTencent; only the Login call differs.
		login.LoginWX(activity,false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if( msg.what == ActionCode.USER_IS_LOGIN ){
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_LOGIN);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else if( msg.what == ActionCode.USER_IS_REGISTER ){
					syncLoaclDate(activity);
					setResult(ActionCode.USER_IS_REGISTER);
					finish();
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else{
					DingdingDialog.showToast(activity.getApplicationContext(), "请求失败");
				}
				progressHUD.hide();
			}
		});
	}
	
	//调起登录
	public static void actionLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		// The caller's onActivityResult gets ACTION_USER_LOGIN as the request code, with
		// USER_IS_LOGIN, USER_IS_REGISTER or ACTION_BACK as the result.
		activity.startActivityForResult(intent, ActionCode.ACTION_USER_LOGIN);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	//sina用户退出
	private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded whatever its request code, so Login can complete the Sina
		// sign-in that runs through another activity.
		login.setSinaCallBack(requestCode, resultCode, data);
	}
	
	//更新本地用户基本信息
	public static void updateLogin(final Activity activity) {
		// Returns early unless the stored flag is exactly "true"; any other stored value counts as
		// logged out.
		if( !DingdingData.getData("isLogin", activity).equals("true") ){
			Log.e("action syncLoaclDate", "need login");
			return;
		}
		String user_id = DingdingData.getData("user_id", activity);
		String password = DingdingData.getData("password", activity);
		
		// Re-posts the stored user_id and password to refresh the cached profile for an already
		// logged-in user.
		AsyncHttp.post(activity, UserInfo.login_url, UserInfo.login_data(user_id, password), "application/json", new BaseJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String responseString,
					Object errorResponse) {
				Log.e("action updateLogin", "failed");
				DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
				try {
					// Rethrowing and catching at once only prints the stack trace.
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, Object response) {
				Log.e("action updateLogin", rawJsonResponse);
				try {
					JSONObject jsonObject = new JSONObject(rawJsonResponse);
					// Only error_code 0 is acted on; a missing key or any other code leaves stored
					// data unchanged.
					if( jsonObject.has("error_code") ){
						int error_code = jsonObject.getInt("error_code");
						switch(error_code){
						case 0:
							//写入用户信息
							DingdingData.writeUserInfo(activity, jsonObject);
							
							//把网络中得到的数据储存到本地
							DingdingData.writeData("userinfo", rawJsonResponse);
							
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				// Returning null means the response argument of onSuccess is always null, so both
				// callbacks parse rawJsonResponse themselves.
				return null;
			}
		
		});
	}
	
	//同步用户的预约数据
	public static void syncLoaclDate(final Activity activity){
		
		Log.e("action syncLoaclDate", "start");
		if( !DingdingData.getData("isLogin", activity).equals("true") ){
			Log.e("action syncLoaclDate", "need login");
			return;
		}
		String user_id = DingdingData.getData("user_id", activity);
		String token = DingdingData.getData("token", activity);
		// Collects pending local changes as two arrays, "del_ids" and "add_ids", which are sent
		// with user_id and token.
		HashMap<String, JSONArray> uploadData = DBHandler.getUploadData(activity);
		Log.e("action syncLoaclDate hasMap",uploadData.toString());
		AsyncHttp.post(activity, Wanteat.sync_wangt_eat_list_url, 
				Wanteat.request_sync_eat(user_id, token, uploadData.get("del_ids"), uploadData.get("add_ids")), "application/json",
				new BaseJsonHttpResponseHandler() {
			
					@Override
					protected Object parseResponse(String rawJsonData, boolean isFailure)
							throws Throwable {
						return null;
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String responseString,
							Object errorResponse) {
						Log.e("action syncLoaclDate", "failed");
						DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
						try {
							throw throwable;
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, Object response) {
						Log.e("action syncLoaclDate", rawJsonResponse);
						try {
							JSONObject jsonObject = new JSONObject(rawJsonResponse);
							if( jsonObject.has("error_code") ){
								int error_code = jsonObject.getInt("error_code");
								switch(error_code){
								case 0:
									//同步成功之后的操作
									DataApplication application = (DataApplication) activity.getApplication();
									//清空缓存
									application.getCacheMap().clear();
									//清空数据库
									DBHandler.deleteAll(activity);
									ArrayList<HashMap<String, Object>> data = Wanteat.Jsonarray2Hashmap(jsonObject.getJSONArray("ids"));
									for( int  i = 0;i < data.size();i++ ){
										// Each server entry is inserted with 1 as the third
										// argument.
										DBHandler.insert(activity, data.get(i), 1);
									}
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() without setResult returns RESULT_CANCELED, unlike the on-screen back button,
		// which returns ACTION_BACK.
		if( keyCode == event.KEYCODE_BACK ){
			finish();
			activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent can time this screen.
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
