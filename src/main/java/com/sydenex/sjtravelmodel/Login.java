/*
 * Drives sign-in through QQ, Weibo and WeChat and turns each outcome into a message for the
 * caller's Handler. One shared Login holds one helper per provider. initLogin must run before any
 * login or callback call: those methods check isInit and otherwise return without doing or
 * reporting anything. A provider login reports back through an inner Handler that stores the
 * access token. It then either sends a bind message or asks the server through checkExists whether
 * the account exists, chaining to userLogin or userV2Register. Most network outcomes end in one
 * ActionCode message, but a reply without error_code, or one that fails to parse, sends nothing.
 */
package com.sydenex.sjtravelmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.RSAUtil;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * isInit belongs to each instance, so a Login built with new starts uninitialised even after the
 * shared instance from getLogin has been set up.
 */
public class Login {
	// tencent qq variable
	private TencentUtil tencentUtil;
	// weibo variable
	private SinaUtil sinaUtil;
	// weixin variable
	private WeChatUtil weChatUtil;
	
	/**
	 * Set to true by initLogin and never reset here; the login and callback methods skip their
	 * work while it is false.
	 */
	private Boolean isInit = false;
	
	/**
	 * Only fetches the three provider helpers; no provider setup happens until initLogin supplies
	 * a Context.
	 */
	public Login() {
		tencentUtil = TencentUtil.getTencentUtil();
		sinaUtil = SinaUtil.getSinaUtil();
		weChatUtil = WeChatUtil.getWeChatUtil();
	}
	
	/**
	 * INSTANCE is created the first time getLogin touches this holder class, and JVM class
	 * initialisation makes that creation happen once, even across threads.
	 */
	private static class LoginHolder {
		private static Login INSTANCE = new Login();
	}
	
	public static Login getLogin() {
		return LoginHolder.INSTANCE;
	}
	
	/**
	 * Repeat calls after a successful first call do nothing, so only the Context passed on that
	 * first call reaches the helpers.
	 */
	public void initLogin(Context context) {
		if (!isInit) {
			tencentUtil.tencentInit(context);
			sinaUtil.sinaInit(context);
			weChatUtil.wechatInit(context);
			// The flag is set only after all three init calls return, so if one throws, isInit
			// stays false and a later call retries all three.
			isInit = true;
		}
	}
	
	// tencent qq login
	public void LoginQQ(final Activity activity, final Boolean isBind, final Handler handler) {
		// Starts a QQ login and relays its outcome to handler. The inner Handler is built without
		// a Looper argument, so it runs on the looper of the thread calling this method, and that
		// thread must have one. With isBind true the caller gets USER_IS_BIND once the token is
		// saved; otherwise the password is saved and checkExists continues the sign-in.
		if (isInit) {
			tencentUtil.actionLogin(activity, new Handler() {
				public void handleMessage(android.os.Message msg) {
					if (msg.what == ActionCode.BIND_IS_SUCCESS) {
						Bundle bundle = msg.getData();
						// The token is stored before the bind/login split, so both paths keep it
						// under qq_access_token.
						DingdingData.writeData("qq_access_token", bundle.getString("access_token"));
						if (isBind) {
							Message msg_bind = new Message();
							msg_bind.what = ActionCode.USER_IS_BIND;
							handler.sendMessage(msg_bind);
						} else {
							DingdingData.writeData("password", bundle.getString("password"));
							checkExists(activity, bundle, handler);
						}
					} else {
						// Other codes are forwarded by what alone; the helper's Bundle and any arg
						// fields are not copied to the caller's message.
						Message msg_oth = new Message();
						msg_oth.what = msg.what;
						handler.sendMessage(msg_oth);
					}
				}
			}, isBind);
		}
	}
	
	// weibo login
	public void LoginWB(final Activity activity, final Boolean isBind, final Handler handler) {
		// Same flow as LoginQQ for Weibo, with the token kept under wb_access_token.
		if (isInit) {
			sinaUtil.actionLogin(activity, new Handler() {
				public void handleMessage(android.os.Message msg) {
					if (msg.what == ActionCode.BIND_IS_SUCCESS) {
						Bundle bundle = msg.getData();
						DingdingData.writeData("wb_access_token", bundle.getString("access_token"));
						if (isBind) {
							Message msg_bind = new Message();
							msg_bind.what = ActionCode.USER_IS_BIND;
							handler.sendMessage(msg_bind);
						} else {
							DingdingData.writeData("password", bundle.getString("password"));
							checkExists(activity, bundle, handler);
						}
					} else {
						Message msg_oth = new Message();
						msg_oth.what = msg.what;
						handler.sendMessage(msg_oth);
					}
				}
			}, isBind);
		}
	}
	
	/**
	 * Passes an activity result on to the Weibo helper's SSO handler; it does nothing before
	 * initLogin or while mSsoHandler is null.
	 */
	public void setSinaCallBack(int requestCode, int resultCode, Intent data) {
		if (isInit) {
			if (sinaUtil.mSsoHandler != null) {
				sinaUtil.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}
	
	// weixin login
	public void LoginWX(final Activity activity, final Boolean isBind, final Handler handler) {
		// Same flow for WeChat, except the helper gets the application Context, not the Activity;
		// the Activity is still captured because checkExists needs it for requests and toasts.
		if (isInit) {
			weChatUtil.actionLogin(activity.getApplicationContext(), new Handler() {
				public void handleMessage(android.os.Message msg) {
					if (msg.what == ActionCode.BIND_IS_SUCCESS) {
						Bundle bundle = msg.getData();
						DingdingData.writeData("wx_access_token", bundle.getString("access_token"));
						if (isBind) {
							Message msg_bind = new Message();
							msg_bind.what = ActionCode.USER_IS_BIND;
							handler.sendMessage(msg_bind);
						} else {
							DingdingData.writeData("password", bundle.getString("password"));
							checkExists(activity, bundle, handler);
						}
					} else {
						Message msg_oth = new Message();
						msg_oth.what = msg.what;
						handler.sendMessage(msg_oth);
					}
				}
			}, isBind);
		}
	}
	
	/**
	 * Hands an incoming intent to the WeChat helper; any exception is logged and swallowed so the
	 * caller carries on.
	 */
	public void setWeChatHandleIntent(Intent intent) {
		if (isInit) {
			try {
				weChatUtil.handleIntent(intent);
			} catch (Exception e) {
				Log.e("WeChatHandleIntent", e.getMessage());
			}
		}
	}
	
	/**
	 * Finishes activity after handling, even when initLogin has not run and the intent was
	 * ignored.
	 */
	public void setWeChatHandleIntent(Activity activity, Intent intent) {
		setWeChatHandleIntent(intent);
		activity.finish();
	}
	
	/**
	 * Asks the server whether the provider account already has a user, then continues with
	 * userLogin or userV2Register. The Bundle must carry response, login_type, user_id and
	 * password from the provider helper. They are read into final locals so the async callbacks
	 * can use them.
	 */
	private void checkExists(final Activity activity, 
			final Bundle bundle, final Handler handler) {
		final String response = bundle.getString("response");
		final int login_type = bundle.getInt("login_type");
		final String user_id = bundle.getString("user_id");
		final String password = bundle.getString("password");
		Log.e("Get checkExists", "start");
		AsyncHttp.post(activity, UserInfo.check_user, UserInfo.check_user(user_id, user_id),
				"application/json", new BaseJsonHttpResponseHandler() {
			
			// Returning null means the typed response argument of onSuccess and onFailure is
			// always null; only the raw body string is parsed.
			@Override
			protected Object parseResponse(String responseBody, boolean failed) throws Throwable {
				return null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, 
					final String responseBody, Object respones) {
				try {
					JSONObject jsonObject = new JSONObject(responseBody);
					// A reply without error_code falls through, and the caller's handler gets no
					// message.
					if (jsonObject.has("error_code")) {
						int error_code = jsonObject.getInt("error_code");
						if (error_code == 0) {
							// The profile text is cached per provider before the login/register
							// choice, so it is saved on both paths; any login_type other than QQ
							// or Weibo is stored as weixin.
							if (login_type == ActionCode.LOGIN_TYPE_QQ) {
								DingdingData.writeData("qqinfo", response);
								DingdingData.writeData("login_type", "qq");
							} else if (login_type == ActionCode.LOGIN_TYPE_WB) {
								DingdingData.writeData("wbinfo", response);
								DingdingData.writeData("login_type", "weibo");
							} else {
								DingdingData.writeData("wxinfo", response);
								DingdingData.writeData("login_type", "weixin");
							}
							// Any result value other than exist leads to registration; a missing
							// result key throws JSONException and ends the flow with only a log
							// line.
							if (!jsonObject.getString("result").equals("exist")) {
								Log.e("checkExists", "action register");
								userV2Register(activity, bundle, handler);
							} else {
								Log.e("checkExists", "action login");
								userLogin(activity, user_id, password, handler);
							}
						} else {
							// CHECK_REQUEST_ERROR means the server answered with a non-zero
							// error_code, whereas CHECK_IS_ERROR in onFailure means the request
							// itself failed.
							Message msg_error = new Message();
							msg_error.what = ActionCode.CHECK_REQUEST_ERROR;
							handler.sendMessage(msg_error);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("checkExists JSONException", e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, 
					Throwable error, String responseBody, Object respones) {
				DingdingDialog.showToast(activity.getApplicationContext(), 
						"网络连接失败");
				// Throwing error inside its own try only routes it to printStackTrace; the caller
				// has already been sent CHECK_IS_ERROR by then.
				try {
					Message msg_error = new Message();
					msg_error.what = ActionCode.CHECK_IS_ERROR;
					handler.sendMessage(msg_error);
					throw error;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Builds a registration body from the provider profile JSON in response and posts it as plain
	 * UTF-8 JSON to register_url. Each provider's fields are copied under shared keys such as
	 * user_name and head_image. If login_type matches none of the three, only the common fields
	 * are sent.
	 */
	private void userRegister(final Activity activity, 
			final Bundle bundle, final Handler handler){
		String response = bundle.getString("response");
		int login_type = bundle.getInt("login_type");
		String user_id = bundle.getString("user_id");
		String password = bundle.getString("password");
		JSONObject jsonBody = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(response);
			jsonBody.put("user_id", user_id);
			jsonBody.put("password", password);
			if (login_type == ActionCode.LOGIN_TYPE_QQ) {
				jsonBody.put("qq", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("nickname"));
				jsonBody.put("user_from", jsonObject.getString("city"));
				jsonBody.put("head_image", jsonObject.getString("figureurl_qq_2"));
				jsonBody.put("sex", jsonObject.getString("gender"));
				jsonBody.put("regist_type", "qq");
			} else if (login_type == ActionCode.LOGIN_TYPE_WB) {
				String sexString;
				// Weibo gender maps m to 男 and f to 女; any other string becomes 未知, and a missing
				// gender throws JSONException.
				if (jsonObject.getString("gender").equals("m")) {
					sexString = "男";
				} else if (jsonObject.getString("gender").equals("f")) {
					sexString = "女";
				} else {
					sexString = "未知";
				}
				jsonBody.put("weibo", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("name"));
				jsonBody.put("user_from", jsonObject.getString("location"));
				jsonBody.put("head_image", jsonObject.getString("avatar_hd"));
				jsonBody.put("sex", sexString);
				jsonBody.put("regist_type", "weibo");
			} else if (login_type == ActionCode.LOGIN_TYPE_WX) {
				// WeChat sex is numeric: 1 gives 男, 0 gives 女, and any other number, such as 2,
				// gives 未知; a value that is not a number throws JSONException.
				String sexString = jsonObject.getInt("sex") == 1 ? "男" : 
					jsonObject.getInt("sex") == 0 ? "女" : "未知";
				jsonBody.put("weixin", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("nickname"));
				jsonBody.put("user_from", jsonObject.getString("city"));
				jsonBody.put("head_image", jsonObject.getString("headimgurl"));
				jsonBody.put("sex", sexString);
				jsonBody.put("regist_type", "weixin");
			}
			// The common fields come from static fields on MainActivity, so those hold whatever
			// they contain when registration runs.
			jsonBody.put("country", "中国");
			jsonBody.put("terminal", "android");
			jsonBody.put("device_id", MainActivity.DeviceId);
			jsonBody.put("app_version", MainActivity.Version);
			jsonBody.put("channel_name", MainActivity.ChannelName);
			
			ByteArrayEntity entity;
			try {
				entity = new ByteArrayEntity(jsonBody.toString().getBytes("utf-8"));
				AsyncHttp.post(activity, UserInfo.register_url, entity, "application/json", 
						new BaseJsonHttpResponseHandler() {

					@Override
					protected Object parseResponse(String responseBody, boolean failed) throws Throwable {
						return null;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, 
							String responseBody, Object respones) {
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							if (jsonObject.has("error_code")) {
								int error_code = jsonObject.getInt("error_code");
								if (error_code == 0) {
									// User info and the raw body under userinfo are written before
									// USER_IS_LOGIN is sent, so the receiver can read them at
									// once.
									DingdingData.writeUserInfo(activity, jsonObject);
									DingdingData.writeData("userinfo", responseBody);
									Message msg = new Message();
									msg.what = ActionCode.USER_IS_LOGIN;
									handler.sendMessage(msg);
								} else {
									Message msg_error = new Message();
									msg_error.what = ActionCode.REGISTER_REQUEST_ERROR;
									handler.sendMessage(msg_error);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, 
							Throwable error, String responseBody, Object respones) {
						Log.e("action userRegister", "failed");
						DingdingDialog.showToast(activity.getApplicationContext(), 
								"网络连接失败");
						try {
							Message msg_error = new Message();
							msg_error.what = ActionCode.REGISTER_IS_ERROR;
							handler.sendMessage(msg_error);
							throw error;
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				
				});
			} catch (UnsupportedEncodingException e1) {
				// registration is silently skipped
			}
		} catch (JSONException e2) {
			// the profile lacks a field the body needs: report it as a failed registration
			Message msg_error = new Message();
			msg_error.what = ActionCode.REGISTER_IS_ERROR;
			handler.sendMessage(msg_error);
		}
	}
	
	/**
	 * Builds the same body as userRegister, but encodes its JSON text with RSAUtil before posting
	 * it to USER_V2_REGISTER_URL; this is the path checkExists takes for new accounts.
	 */
	public void userV2Register(final Activity activity, 
			final Bundle bundle, final Handler handler){
		String response = bundle.getString("response");
		int login_type = bundle.getInt("login_type");
		String user_id = bundle.getString("user_id");
		String password = bundle.getString("password");
		JSONObject jsonBody = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(response);
			jsonBody.put("user_id", user_id);
			jsonBody.put("password", password);
			if (login_type == ActionCode.LOGIN_TYPE_QQ) {
				jsonBody.put("qq", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("nickname"));
				jsonBody.put("user_from", jsonObject.getString("city"));
				jsonBody.put("head_image", jsonObject.getString("figureurl_qq_2"));
				jsonBody.put("sex", jsonObject.getString("gender"));
				jsonBody.put("regist_type", "qq");
			} else if (login_type == ActionCode.LOGIN_TYPE_WB) {
				String sexString;
				if (jsonObject.getString("gender").equals("m")) {
					sexString = "男";
				} else if (jsonObject.getString("gender").equals("f")) {
					sexString = "女";
				} else {
					sexString = "未知";
				}
				jsonBody.put("weibo", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("name"));
				jsonBody.put("user_from", jsonObject.getString("location"));
				jsonBody.put("head_image", jsonObject.getString("avatar_hd"));
				jsonBody.put("sex", sexString);
				jsonBody.put("regist_type", "weibo");
			} else if (login_type == ActionCode.LOGIN_TYPE_WX) {
				String sexString = jsonObject.getInt("sex") == 1 ? "男" : 
					jsonObject.getInt("sex") == 0 ? "女" : "未知";
				jsonBody.put("weixin", jsonObject);
				jsonBody.put("user_name", jsonObject.getString("nickname"));
				jsonBody.put("user_from", jsonObject.getString("city"));
				jsonBody.put("head_image", jsonObject.getString("headimgurl"));
				jsonBody.put("sex", sexString);
				jsonBody.put("regist_type", "weixin");
			}
			jsonBody.put("country", "中国");
			jsonBody.put("terminal", "android");
			jsonBody.put("device_id", MainActivity.DeviceId);
			jsonBody.put("app_version", MainActivity.Version);
			jsonBody.put("channel_name", MainActivity.ChannelName);
			
			ByteArrayEntity entity;
			try {
				RSAUtil rsaUtil = new RSAUtil();
				String registerData = rsaUtil.encode(jsonBody.toString());
				// A null result from encode counts as a failed registration, and no request is
				// sent.
				if (registerData == null) {
					Message msg_error = new Message();
					msg_error.what = ActionCode.REGISTER_IS_ERROR;
					handler.sendMessage(msg_error);
				} else {
					// The encoded text is sent as its UTF-8 bytes, labelled application/json.
					entity = new ByteArrayEntity(registerData.getBytes("utf-8"));
					AsyncHttp.post(activity, UserInfo.USER_V2_REGISTER_URL, entity, "application/json",
							new BaseJsonHttpResponseHandler() {
		
						@Override
						protected Object parseResponse(String responseBody, boolean failed) throws Throwable {
							return null;
						}
		
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseBody, Object response) {
							try {
								JSONObject jsonObject = new JSONObject(responseBody);
								if (jsonObject.has("error_code")) {
									int error_code = jsonObject.getInt("error_code");
									// Success here reports USER_IS_LOGIN, the same code as a
									// normal login, so the caller handles a new and an existing
									// account alike.
									if (error_code == 0) {
										DingdingData.writeUserInfo(activity, jsonObject);
										DingdingData.writeData("userinfo", responseBody);
										Message msg = new Message();
										msg.what = ActionCode.USER_IS_LOGIN;
										handler.sendMessage(msg);
									} else {
										Message msg_error = new Message();
										msg_error.what = ActionCode.REGISTER_REQUEST_ERROR;
										handler.sendMessage(msg_error);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable error, String rawJsonData, Object response) {
							Log.e("action userRegister", "failed");
							DingdingDialog.showToast(activity.getApplicationContext(), 
									"网络连接失败");
							try {
								Message msg_error = new Message();
								msg_error.what = ActionCode.REGISTER_IS_ERROR;
								handler.sendMessage(msg_error);
								throw error;
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					
					});
				}
			} catch (UnsupportedEncodingException e1) {
				// registration is silently skipped
			}
		} catch (JSONException e2) {
			// the profile lacks a field the body needs: report it as a failed registration
			Message msg_error = new Message();
			msg_error.what = ActionCode.REGISTER_IS_ERROR;
			handler.sendMessage(msg_error);
		}
	}
	
	/**
	 * Signs in an existing user with the provider user_id and the password from the provider
	 * Bundle. Success caches the user data and sends USER_IS_LOGIN. A non-zero error_code sends
	 * LOGIN_REQUEST_ERROR, and a network failure shows a toast and sends LOGIN_IS_ERROR.
	 */
	private void userLogin(final Activity activity, final String user_id, 
			String password, final Handler handler) {
		AsyncHttp.post(activity, UserInfo.login_url, UserInfo.login_data(user_id, password), 
				"application/json", new BaseJsonHttpResponseHandler() {

			@Override
			protected Object parseResponse(String responseBody, boolean failed) throws Throwable {
				return null;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final String responseBody, Object respones) {
				try {
					JSONObject jsonObject = new JSONObject(responseBody);
					if (jsonObject.has("error_code")) {
						int error_code = jsonObject.getInt("error_code");
						if (error_code == 0) {
							DingdingData.writeUserInfo(activity, jsonObject);
							DingdingData.writeData("userinfo", responseBody);
							Message msg = new Message();
							msg.what = ActionCode.USER_IS_LOGIN;
							handler.sendMessage(msg);
						} else {
							Message msg_error = new Message();
							msg_error.what = ActionCode.LOGIN_REQUEST_ERROR;
							handler.sendMessage(msg_error);
						}
					}
				} catch (JSONException e) {
					// Unparseable replies are only printed, so the caller's handler receives
					// nothing for them.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable error, String responseBody, Object respones) {
				Log.e("action userLogin", "failed");
				DingdingDialog.showToast(activity.getApplicationContext(), 
						"网络连接失败");
				try {
					Message msg_error = new Message();
					msg_error.what = ActionCode.LOGIN_IS_ERROR;
					handler.sendMessage(msg_error);
					// As in checkExists, the rethrow only reaches the catch below for printing;
					// LOGIN_IS_ERROR has already been sent.
					throw error;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
		});
	}
}
