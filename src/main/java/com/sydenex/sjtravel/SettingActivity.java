/*
 * Runs the settings screen: on creation it loads the shared Login and Share helpers, shows the
 * account-binding rows and logout button only when the launch extras mark the user as logged in,
 * reflects the stored push preference, starts a silent update check and wires the click listeners.
 * Binding state lives in DingdingData under the qq_access_token, wb_access_token and
 * wx_access_token keys, where an empty value means unbound. updateBindView re-reads those keys
 * after a successful bind or login result. Sharing opens a bottom-anchored dialog whose four
 * targets receive the fixed title, description, link and image fields.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DataCleaner;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.AccessTokenKeeper;
import com.sydenex.sjtravelmodel.Login;
import com.sydenex.sjtravelmodel.Share;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so it can receive share results, though onResponse does
 * nothing with them.
 */
@SuppressLint("InflateParams")
public class SettingActivity extends Activity implements IWeiboHandler.Response {
	/**
	 * Launch extras; initView calls containsKey on it, so the starting intent must carry extras.
	 */
	private Bundle bundle;
	private Login mLogin;
	private Tencent mTencent;
	private Activity mActivity;
	private IWeiboShareAPI mWeiboShareAPI;
	private Share mShare;
	/**
	 * Reassigned by each bind flow and hidden from that flow's callback, so only the most recent
	 * HUD is tracked.
	 */
	private ProgressHUD progressHUD;
	/**
	 * These four fields are the content handed to every share target, both in the share dialog and
	 * in getWebpageObj.
	 */
	String title = "我在“舌尖旅行”发现了一堆好吃的店！";
	String description = "吃货出境游必备神器，让你随时随地任性搜美食！";
	String IMAGE_URL = "http://cdn.foodtrip.example/app_logo.jpg@100w_100h";
	String URL = "http://www.foodtrip.example/t/500";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mActivity = this;
		bundle = getIntent().getExtras();
		initView();
		// Passing a non-null updateView makes the callback only toggle the update tip view, so no
		// dialog or toast appears on opening the screen.
		checkUpdate(mActivity, true, false);
		bindClick();
		Share();
	}

	private void initView() {
		mLogin = Login.getLogin();
		mLogin.initLogin(getApplicationContext());
		mShare = Share.getShare();
		mShare.initShare(getApplicationContext());
		// Lets the share helper handle a Weibo response carried by the launching intent;
		// onNewIntent repeats this for later intents.
		mShare.setHandleWeiboResponse(getIntent());
		// If the key is missing or false, the binding rows and logout keep the visibility they
		// have in the layout.
		if (bundle.containsKey("islogin")) {
			if (bundle.getBoolean("islogin")) {
				findViewById(R.id.set_bind_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.set_bindqq_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.set_bindwb_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.set_bindwx_container).setVisibility(
						View.VISIBLE);
				findViewById(R.id.set_logout).setVisibility(View.VISIBLE);
				updateBindView();
				bindLoginClick();
			}
		}
		// The first run finds no stored value and writes "open", so push starts enabled.
		if (DingdingData.getData("push", this).equals("")) {
			DingdingData.writeData("push", "open");
		}
		ImageView push = (ImageView) findViewById(R.id.push_status);
		if (DingdingData.getData("push", this).equals("open")) {
			push.setImageResource(R.drawable.push_inform_open);
		} else {
			push.setImageResource(R.drawable.push_inform_close);
		}
	}

	private void bindClick() {
		findViewById(R.id.push_status).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Each tap flips the stored value between "open" and "close", swaps the
						// icon and mirrors the value into MainActivity.push.
						ImageView push = (ImageView) findViewById(R.id.push_status);
						if (DingdingData.getData("push", SettingActivity.this)
								.equals("open")) {
							DingdingData.writeData("push", "close");
							push.setImageResource(R.drawable.push_inform_close);
							MainActivity.push = "close";
						} else {
							DingdingData.writeData("push", "open");
							push.setImageResource(R.drawable.push_inform_open);
							MainActivity.push = "open";
						}
					}
				});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The result code is set before finish so the caller's onActivityResult receives
				// ACTION_BACK.
				setResult(ActionCode.ACTION_BACK);
				finish();
			}
		});
		findViewById(R.id.set_cache_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						clearCache();
					}
				});
		findViewById(R.id.set_update_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A null updateView selects the branch that shows a dialog or toast for
						// every outcome of the check.
						checkUpdate(mActivity, null, false);
					}
				});
		findViewById(R.id.set_feedback_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mActivity,
								FeedbackActivity.class);
						mActivity.startActivity(intent);
					}
				});
		findViewById(R.id.set_appraise_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With no store app to resolve the market URI, startActivity throws and
						// the catch shows a message dialog instead.
						try {
							Uri uri = Uri.parse("market://details?id="
									+ getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
							DingdingDialog.popDialogMessage(mActivity,
									"检测不到可用应用商店", null, null, true);
						}
					}
				});
		findViewById(R.id.set_aboutus_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mActivity,
								AboutUsActivity.class);
						mActivity.startActivity(intent);
					}
				});
		findViewById(R.id.set_apprecommend_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mActivity,
								AppRecommendListActivity.class);
						mActivity.startActivity(intent);
					}
				});
	}

	/**
	 * Each bind row acts as a toggle: an empty token starts that platform's bind flow, while a
	 * stored token is cleared locally and the row goes back to the orange bind label.
	 */
	private void bindLoginClick() {
		findViewById(R.id.set_bindqq_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						TextView bindTextView = (TextView) findViewById(R.id.set_bindqq_action);
						if (DingdingData.getData("qq_access_token", mActivity)
								.equals("")) {
							bindTencent();
						} else {
							bindTextView.setText(R.string.set_bind);
							bindTextView
									.setTextColor(Color.parseColor("#f56c3b"));
							DingdingData.writeData("qq_access_token", "");
						}
					}
				});
		findViewById(R.id.set_bindwb_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						TextView bindTextView = (TextView) findViewById(R.id.set_bindwb_action);
						if (DingdingData.getData("wb_access_token", mActivity)
								.equals("")) {
							bindSina();
						} else {
							bindTextView.setText(R.string.set_bind);
							bindTextView
									.setTextColor(Color.parseColor("#f56c3b"));
							DingdingData.writeData("wb_access_token", "");
						}
					}
				});
		findViewById(R.id.set_bindwx_action).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						TextView bindTextView = (TextView) findViewById(R.id.set_bindwx_action);
						if (DingdingData.getData("wx_access_token", mActivity)
								.equals("")) {
							bindWeChat();
						} else {
							bindTextView.setText(R.string.set_bind);
							bindTextView
									.setTextColor(Color.parseColor("#f56c3b"));
							DingdingData.writeData("wx_access_token", "");
						}
					}
				});
		findViewById(R.id.set_logout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DingdingDialog.popDialogMessage(mActivity,
								"确定登出舌尖旅行账号吗？", new Handler() {
									@Override
									public void handleMessage(Message msg) {
										if (msg.what == ActionCode.ACTION_MSSAGE_ACCEPT) {
											DingdingDialog
													.closeWaitDialogWithBg();
											// Stored data is cleared before the rows are hidden,
											// so a later updateBindView would find no tokens.
											DingdingData.clearData(mActivity);
											findViewById(
													R.id.set_bind_container)
													.setVisibility(View.GONE);
											findViewById(
													R.id.set_bindqq_container)
													.setVisibility(View.GONE);
											findViewById(
													R.id.set_bindwb_container)
													.setVisibility(View.GONE);
											findViewById(
													R.id.set_bindwx_container)
													.setVisibility(View.GONE);
											findViewById(R.id.set_logout)
													.setVisibility(View.GONE);
										} else if (msg.what == ActionCode.ACTION_MSSAGE_CANCEL) {
											DingdingDialog
													.closeWaitDialogWithBg();
										}
									}
								}, null, null, true, true);
					}
				});
	}

	/**
	 * Static so any Activity can run the check. The callback reads msg.what as 1 for a new version
	 * with details in its data bundle, 0 for none, -1 for no network and anything else for missing
	 * version info. With updateView non-null, only what == 1 shows set_update_tip; for example
	 * what 0 or -1 hides it.
	 */
	@SuppressLint("HandlerLeak")
	public static void checkUpdate(final Activity activity,
			final Boolean updateView, final Boolean start) {
		DingdingUtil.checkUpdate(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (updateView == null) {
					if (1 == msg.what) {
						Bundle dataBundle = msg.getData();
						DingdingDialog.showUpdateAttend(activity, dataBundle,
								start);
						Log.e("checkUpdate", "With New Version");
					} else if (msg.what == 0) {
						DingdingDialog.showUpdateAttend(activity, null, start);
					} else if (-1 == msg.what) {
						DingdingDialog.showToast(
								activity.getApplicationContext(),
								"无法连接至网络");
					} else {
						DingdingDialog.showToast(
								activity.getApplicationContext(),
								"无法检测到版本信息");
					}
				} else {
					// The null check skips activities whose layout has no set_update_tip view.
					if (activity.findViewById(R.id.set_update_tip) != null) {
						if (1 == msg.what) {
							activity.findViewById(R.id.set_update_tip)
									.setVisibility(View.VISIBLE);
						} else {
							activity.findViewById(R.id.set_update_tip)
									.setVisibility(View.GONE);
						}
					}
				}

			}
		});
	}

	/**
	 * Only moves rows to the unbound label and grey color; the reverse change is made by the click
	 * handlers in bindLoginClick.
	 */
	private void updateBindView() {
		TextView bindQQTextView = (TextView) findViewById(R.id.set_bindqq_action);
		TextView bindWBTextView = (TextView) findViewById(R.id.set_bindwb_action);
		TextView bindWXTextView = (TextView) findViewById(R.id.set_bindwx_action);
		if (!DingdingData.getData("qq_access_token", mActivity).equals("")) {
			bindQQTextView.setText(R.string.set_unbind);
			bindQQTextView.setTextColor(Color.parseColor("#b4c0cc"));
		}
		if (!DingdingData.getData("wb_access_token", mActivity).equals("")) {
			bindWBTextView.setText(R.string.set_unbind);
			bindWBTextView.setTextColor(Color.parseColor("#b4c0cc"));
		}
		if (!DingdingData.getData("wx_access_token", mActivity).equals("")) {
			bindWXTextView.setText(R.string.set_unbind);
			bindWXTextView.setTextColor(Color.parseColor("#b4c0cc"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Shows a progress HUD and starts the QQ login in the mode selected by the true flag; the
	 * callback refreshes the rows on USER_IS_BIND, otherwise shows a failure toast, and hides the
	 * HUD in both cases.
	 */
	private void bindTencent() {
		progressHUD = ProgressHUD.show(mActivity, "", true, true, null);
		mLogin.LoginQQ(mActivity, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ActionCode.USER_IS_BIND) {
					updateBindView();
				} else {
					DingdingDialog.showToast(mActivity.getApplicationContext(),
							"请求失败");
				}
				progressHUD.hide();
			}
		});
	}

	/**
	 * Same flow as bindTencent, routed through LoginWB.
	 */
	private void bindSina() {
		progressHUD = ProgressHUD.show(mActivity, "", true, true, null);
		mLogin.LoginWB(mActivity, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ActionCode.USER_IS_BIND) {
					updateBindView();
				} else {
					DingdingDialog.showToast(mActivity.getApplicationContext(),
							"请求失败");
				}
				progressHUD.hide();
			}
		});
	}

	/**
	 * Same flow as bindTencent, routed through LoginWX.
	 */
	private void bindWeChat() {
		progressHUD = ProgressHUD.show(mActivity, "", true, true, null);
		mLogin.LoginWX(mActivity, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ActionCode.USER_IS_BIND) {
					updateBindView();
				} else {
					DingdingDialog.showToast(mActivity.getApplicationContext(),
							"请求失败");
				}
				progressHUD.hide();
			}
		});
	}

	/**
	 * A login result refreshes the binding rows only when it reports USER_IS_LOGIN. Any other code
	 * except 0 and 765 goes to the superclass and to mLogin.setSinaCallBack; codes 0 and 765 are
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("requestcode", "" + requestCode);
		if (requestCode == ActionCode.ACTION_USER_LOGIN) {
			if (resultCode == ActionCode.USER_IS_LOGIN) {
				updateBindView();
			}
		} else if (requestCode != 0 && requestCode != 765) {
			super.onActivityResult(requestCode, resultCode, data);
			mLogin.setSinaCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {

	}

	/**
	 * Binds the share row; each tap inflates a fresh share layout and builds a new dialog around
	 * it.
	 */
	private void Share() {
		View share = findViewById(R.id.set_share_app);
		share.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("InflateParams")
			public void onClick(View v) {
				MobclickAgent.onEvent(mActivity, "SettingShare_1_3");

				Display display = getWindowManager().getDefaultDisplay();
				LayoutInflater inflater = (LayoutInflater) SettingActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout dialogView = (LinearLayout) inflater.inflate(
						R.layout.share_view, null);
				final View share_sinaView = dialogView
						.findViewById(R.id.share_sina);
				final View share_qqView = dialogView.findViewById(R.id.share_qq);
				final View share_wxfView = dialogView
						.findViewById(R.id.wx_friends);
				final View share_wxqView = dialogView
						.findViewById(R.id.share_wxfd);
				// Minimum size equal to the display makes the inflated layout fill the screen
				// inside the bottom-anchored dialog.
				dialogView.setMinimumWidth(display.getWidth());
				dialogView.setMinimumHeight(display.getHeight());

				final Dialog dialog = new Dialog(SettingActivity.this,
						R.style.processDialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				Window window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				window.setWindowAnimations(R.style.dialog_animation);

				share_sinaView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("share", "sina");
						// The Weibo and both WeChat targets close the dialog and call the share
						// helper from a new thread, not the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								mShare.ShareWB(mActivity, title,
										description, URL, IMAGE_URL);
							}
						}).start();
					}
				});

				share_qqView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("share", "qq");
						// Keys read by Tencent.shareToQQ; the same title, description, link and
						// image fields as the other targets.
						final Bundle _bundle = new Bundle();
						_bundle.putString("targetUrl", URL);
						_bundle.putString("title", title);
						_bundle.putString("imageUrl", IMAGE_URL);
						_bundle.putString("summary", description);
						_bundle.putString("appName", "舌尖旅行");
						// Here the dialog closes only in onComplete, so an error or cancel leaves
						// it open.
						mTencent.shareToQQ(SettingActivity.this, _bundle,
								new IUiListener() {

									@Override
									public void onError(UiError arg0) {

									}

									@Override
									public void onComplete(Object arg0) {
										dialog.dismiss();
									}

									@Override
									public void onCancel() {

									}
								});
					}
				});

				share_wxfView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("share", "wxf");
						new Thread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								mShare.ShareWXFriends(mActivity, title,
										description, URL, IMAGE_URL);
							}
						}).start();
					}
				});

				share_wxqView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.e("share", "wxq");
						new Thread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								mShare.ShareWXQuan(mActivity, title,
										description, URL, IMAGE_URL);
							}
						}).start();
					}
				});

				// 关闭
				View share_container = dialogView
						.findViewById(R.id.share_container);
				// Tapping the outer container closes the dialog without sharing.
				share_container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				// The dialog is shown first and its window content is set afterwards.
				window.setContentView(dialogView);

			}
		});
	}

	/**
	 * Replaces the stored intent so later getIntent calls see it, then lets the share helper
	 * handle any Weibo response it carries.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		mShare.setHandleWeiboResponse(intent);
	}

	/**
	 * Builds a Weibo text object with fixed text.
	 */
	private TextObject getTextObj() {
		Log.e("get text obj ", "weibo");
		TextObject textObject = new TextObject();
		textObject.text = "请输入分享文本";
		return textObject;
	}

	/**
	 * Builds a Weibo webpage object from the share fields with a fresh GUID as its identifier; the
	 * thumbnail bitmap comes from DingdingUtil.returnBitMap applied to IMAGE_URL.
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = title;
		mediaObject.description = description;
		// 设置网页对象的缩略图
		mediaObject.setThumbImage(DingdingUtil.returnBitMap(IMAGE_URL));
		mediaObject.actionUrl = URL;
		mediaObject.defaultText = "舌尖旅行";
		return mediaObject;
	}

	/**
	 * Only hasText and hasWebpage decide what the message carries; the other four flags are never
	 * read.
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage,
			boolean hasWebpage, boolean hasMusic, boolean hasVideo,
			boolean hasVoice) {

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		if (hasText) {
			weiboMessage.textObject = getTextObj();
		}
		if (hasWebpage) {
			weiboMessage.mediaObject = getWebpageObj();
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		mWeiboShareAPI.sendRequest(this, request);
	}

	/**
	 * Handles a Weibo logout response: a non-empty body is parsed as JSON, and a "result" value of
	 * "true" in any letter case clears the stored Weibo token.
	 */
	private class LogOutRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject obj = new JSONObject(response);
					// getString throws when "result" is absent, and the catch below only prints
					// it, so nothing is cleared.
					String value = obj.getString("result");
					if ("true".equalsIgnoreCase(value)) {
						AccessTokenKeeper.clear(SettingActivity.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
		}
	}

	/**
	 * Asks for confirmation first; accept and cancel both close the dialog. On accept the helper
	 * databases WebView.db and WebViewCache.db and the app's own Sjtravel/Cache/ directory are
	 * cleared, with a toast before and after.
	 */
	public void clearCache() {
		DingdingDialog.popDialogMessage(mActivity, "是否立即清除缓存数据？",
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == ActionCode.ACTION_MSSAGE_ACCEPT) {
							DataCleaner dataCleaner = DataCleaner.getCleaner();
							File cacheDataDir = StorageUtils
									.getOwnCacheDirectory(
											getApplicationContext(),
											"Sjtravel/Cache/");
							DingdingDialog.closeWaitDialogWithBg();
							// If the cache directory does not exist, nothing is cleared and no
							// toast appears.
							if (cacheDataDir.exists()) {
								DingdingDialog.showToast(
										mActivity.getApplicationContext(),
										"开始执行...");
								dataCleaner.cleanDatabaseByName(
										getApplicationContext(), "WebView.db");
								dataCleaner
										.cleanDatabaseByName(
												getApplicationContext(),
												"WebViewCache.db");
								dataCleaner.cleanCustomCache(false,
										cacheDataDir.getAbsolutePath());
								DingdingDialog.showToast(
										mActivity.getApplicationContext(),
										"缓存数据已清除");
							}
						} else if (msg.what == ActionCode.ACTION_MSSAGE_CANCEL) {
							DingdingDialog.closeWaitDialogWithBg();
						}
					}
				}, "立即清除", "容我想想", true, true);
	}
}
