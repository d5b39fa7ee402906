/*
 * Drives the personal-page tab. The fragment inflates the layout, and the static initView switches
 * it between a logged-in profile and a logged-out login prompt, based on the stored "isLogin"
 * flag. All state lives in static fields, including the inflated view, the host activity and the
 * follow and fan totals. So onCreateView must run before initView, and every helper reads the
 * static view rather than a parameter. When logged in, updateView posts a base-info request, and
 * updateUserInfo fills the header from either the server reply or the cached "userinfo" JSON.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.CouponAdapter;
import com.sydenex.sjtravel.adapter.UserCommentListAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.MessageManager;
import com.sydenex.sjtravelmodel.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {

	/**
	 * Overwritten by onCreateView and again by initView; every click listener reads it at click
	 * time, so the most recently assigned activity is the one that launches screens.
	 */
	private static Activity activity = null;
	private static String user_id = null;

	private static int tab_dispaly = 0;
	private static int skip1 = 0;
	private static int skip_coupon = 0;
	private static int page_total = 10;
	private static int comment_count = 0;
	private static int coupon_count = 0;
	private static int comm_click_index = 0;
	private static int coup_click_index = 0;
	/**
	 * Cached from the last successful updateUserInfo call and forwarded to FriendListActivity;
	 * both stay 0 until a reply or cached record with error_code 0 has been applied.
	 */
	private static int follow_total = 0;
	private static int fans_total = 0;

	private static PullToRefreshListView mPullRefreshListView;
	private static PullToRefreshListView mPullRefreshListViewCoupon;
	private static ListView listViewCoupon;
	private static ListView listView;

	public static ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
	public static UserCommentListAdapter commentListAdapter;

	public static ArrayList<JSONObject> arrayListCoupon = new ArrayList<JSONObject>();
	public static CouponAdapter couponListAdapter;

	/**
	 * Set only in onCreateView; every helper below calls findViewById on this field, so calling
	 * them before the fragment has created its view fails on null.
	 */
	public static View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.mine_fragment, container, false);

		activity = getActivity();

		return view;
	}

	public static void CouponDataChange(Activity _activity) {
	}

	public static void CommentDataChange(Activity _activity) {
	}

	public static void CommentDataModify(JSONObject comment) {
	}

	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * The view parameter is used only for the visibility changes at the top; the helper methods it
	 * calls work on the static view field, so callers must pass that same inflated view.
	 */
	public static void initView(final Activity activity, View view) {
		// Starts from the logged-in layout; the else branch below reverses these three settings
		// when no user is logged in.
		view.findViewById(R.id.add_follow).setVisibility(View.VISIBLE);
		view.findViewById(R.id.login_layout).setVisibility(View.GONE);
		view.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
		// Only ever shows the unread-message dot; hiding it again happens in updateView.
		if (MessageManager.HasNewMessage(activity.getApplicationContext(),
				activity))
			view.findViewById(R.id.message_note).setVisibility(View.VISIBLE);

		MineFragment.activity = activity;

		// A plain string comparison, so any stored value other than exactly "true", including an
		// empty string, is treated as logged out.
		if (DingdingData.getData("isLogin", activity)
				.equals("true")) {

			String userinfoString = DingdingData.getData("userinfo", activity);
			// With an empty cache the header keeps its current content until the server reply
			// arrives; a malformed cache is only printed and likewise leaves the header unchanged.
			if (!userinfoString.equals("")) {
				try {
					JSONObject userinfoJsonObject = new JSONObject(
							userinfoString);
					updateUserInfo(userinfoJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Refreshes from the server after the cached data has been shown, so the header first
			// shows the last saved profile and is then updated.
			initMineView();

			bindMineClick();
		} else {
			/**
			 * 未登录界面修改
			 */
			view.findViewById(R.id.add_follow).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.info_layout).setVisibility(View.GONE);

			TextView title = (TextView) view.findViewById(R.id.user_name);
			ImageView headImage = (ImageView) view.findViewById(R.id.head_img);

			title.setText("个人主页");
			headImage.setImageResource(R.drawable.default_headimage);
			bindLoginClick();
		}
		// Runs after bindMineClick, so its head_img listener replaces the one set there, since a
		// View keeps only one click listener.
		otherBindClick();
	}

	private static void otherBindClick() {
		// Each handler re-reads "isLogin" when clicked, so a login finished later changes where
		// the click leads without rebinding; every screen here is opened with request code 3.
		view.findViewById(R.id.head_img).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!DingdingData.getData("isLogin",
								activity).equals("true")) {
							Intent intent = new Intent(activity,
									LoginActivity.class);
							activity.startActivityForResult(intent, 3);
							activity.overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} else {
							Intent intent = new Intent(activity,
									UserInfoActivity.class);
							activity.startActivityForResult(intent, 3);
						}
					}
				});

		view.findViewById(R.id.mine_comment_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!DingdingData.getData("isLogin",
								activity).equals("true")) {
							Intent intent = new Intent(activity,
									LoginActivity.class);
							activity.startActivityForResult(intent, 3);
							activity.overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} else {
							Intent intent = new Intent(activity,
									CommentListActivity.class);
							intent.putExtra("type", "user");
							activity.startActivityForResult(intent, 3);
						}
					}
				});

		view.findViewById(R.id.mine_coupon_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!DingdingData.getData("isLogin",
								activity).equals("true")) {
							Intent intent = new Intent(activity,
									LoginActivity.class);
							activity.startActivityForResult(intent, 3);
							activity.overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} else {
							Intent intent = new Intent(activity,
									CouponListActivity.class);
							intent.putExtra("type", "mine");
							activity.startActivityForResult(intent, 3);
						}

					}
				});
		view.findViewById(R.id.mine_msg_layout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								MessageCenterActivity.class);
						activity.startActivityForResult(intent, 3);

					}
				});
	}

	/**
	 * Wires the logged-in controls; the follow and fans buttons open the same friend list screen
	 * and differ only in which of the "follow" and "fans" flags is true.
	 */
	private static void bindMineClick() {
		view.findViewById(R.id.mine_setting_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								SettingActivity.class);
						intent.putExtra("islogin", true);
						activity.startActivityForResult(intent, 3);
					}
				});
		view.findViewById(R.id.follow_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								FriendListActivity.class);
						// Sends the totals captured by updateUserInfo; if no reply has been
						// applied yet these are the initial 0 values.
						intent.putExtra("user_id", user_id);
						intent.putExtra("follow_count", follow_total);
						intent.putExtra("fans_count", fans_total);
						intent.putExtra("follow", true);
						intent.putExtra("fans", false);
						intent.putExtra("mine", true);
						// Clears the new-fans marker before the list is opened, for both the
						// follow and the fans entry.
						MessageManager.FansClear(activity);
						activity.startActivityForResult(intent, 3);
					}
				});

		view.findViewById(R.id.fans_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								FriendListActivity.class);
						intent.putExtra("user_id", user_id);
						intent.putExtra("follow_count", follow_total);
						intent.putExtra("fans_count", fans_total);
						intent.putExtra("fans", true);
						intent.putExtra("follow", false);
						intent.putExtra("mine", true);
						MessageManager.FansClear(activity);
						activity.startActivityForResult(intent, 3);
					}
				});
		view.findViewById(R.id.add_follow).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								UserSearchActivity.class);
						activity.startActivity(intent);
					}
				});
		view.findViewById(R.id.head_img).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								UserInfoActivity.class);
						activity.startActivityForResult(intent, 3);
					}
				});
	}

	/**
	 * Wires the logged-out controls; the settings screen is told islogin=false, and info_layout
	 * receives a listener that does nothing, which replaces any listener it held from an earlier
	 * logged-in binding.
	 */
	private static void bindLoginClick() {
		view.findViewById(R.id.mine_setting_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								SettingActivity.class);
						intent.putExtra("islogin", false);
						activity.startActivityForResult(intent, 3);
					}
				});
		view.findViewById(R.id.login_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								LoginActivity.class);
						activity.startActivityForResult(intent, 3);
						activity.overridePendingTransition(R.anim.fade_in,
								R.anim.fade_out);
					}
				});

		view.findViewById(R.id.info_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
	}

	/**
	 * Re-checks the login flag itself, so it can be called directly. When logged out, it opens
	 * LoginActivity instead of loading the profile.
	 */
	public static void initMineView() {

		if (DingdingData.getData("isLogin", activity)
				.equals("true")) {
			user_id = DingdingData.getData("user_id", activity);

			updateView(activity, user_id);
		} else {
			Intent loginIntent = new Intent(activity, LoginActivity.class);
			activity.startActivityForResult(loginIntent, 3);
		}
	}

	public static void getComment(Activity activity, String user_id) {
	}

	public static void getCoupon(Activity activity, String user_id) {
	}

	public static void updateView(final Activity activity, final String user_id) {

		if (MessageManager.HasNewMessage(activity.getApplicationContext(),
				activity))
			view.findViewById(R.id.message_note).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.message_note).setVisibility(View.GONE);

		// Posts a JSON body built from the stored user id, which is passed as both arguments. The
		// reply is handled on the callbacks below, and the cached record is used as the fallback
		// on failure.
		AsyncHttp.post(activity, UserInfo.USER_BASE_INFO_URL,
				UserInfo.check_user(user_id, user_id), "application/json",
				new BaseJsonHttpResponseHandler<Object>() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawData,
							Object errorResponse) {
						// On network failure the cached profile is reapplied. An empty or invalid
						// cache raises a JSONException, which the same catch prints. Rethrowing
						// throwable also lands in that catch, so it is only printed.
						try {
							DingdingDialog.showToast(
									activity.getApplicationContext(), "网络连接失败");
							// Fall back to the cached user info
							JSONObject userinfoObject = new JSONObject(
									DingdingData.getData("userinfo", activity));
							updateUserInfo(userinfoObject);
							throw throwable;
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawResponse, Object response) {
						try {
							JSONObject jsonObject = new JSONObject(rawResponse);
							// error_code 0 updates the header and persists the reply; 2 hands over
							// to LoginActivity.updateLogin; any other code, or a reply without the
							// key, changes nothing.
							if (jsonObject.has("error_code")) {
								int error_code = jsonObject.getInt("error_code");
								if (error_code == 0) {
									updateUserInfo(jsonObject);

									// Persistence happens only after the header was updated
									// without throwing, so a reply missing a display field is
									// neither shown nor cached.
									DingdingData.writeUserInfo(activity,
											jsonObject);

									DingdingData.writeData("userinfo",
											rawResponse);
								} else if (error_code == 2) {
									LoginActivity.updateLogin(activity);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						// Returning null means the response argument in onSuccess and onFailure is
						// always null, which is why onSuccess parses rawResponse itself.
						return null;
					}
				});
	}

	/**
	 * Does nothing unless the object carries error_code 0, so both the server reply and the cached
	 * copy must keep that key. A missing display field throws JSONException after the earlier
	 * fields have already been set.
	 */
	private static void updateUserInfo(JSONObject userinfoObject)
			throws JSONException {
		DataApplication application = (DataApplication) activity
				.getApplication();
		if (userinfoObject.has("error_code")
				&& userinfoObject.getInt("error_code") == 0) {
			ImageView headImageView = (ImageView) view
					.findViewById(R.id.head_img);
			ImageLoader.getInstance().displayImage(
					userinfoObject.getString("head_image"), headImageView,
					DingDingOptions.options_user_default);

			TextView user_name = (TextView) view.findViewById(R.id.user_name);
			TextView rank_desc = (TextView) view.findViewById(R.id.rank_dsc);
			TextView rank = (TextView) view.findViewById(R.id.rank);
			TextView follow_count = (TextView) view
					.findViewById(R.id.follow_count);
			TextView fans_count = (TextView) view.findViewById(R.id.fans_count);

			user_name.setText(userinfoObject.getString("user"));
			rank_desc.setText(userinfoObject.getString("rank_dsc"));
			// A reply with rank "5" is shown as "LV5"; follow_total 12 becomes the text "12"
			// through string concatenation.
			rank.setText("LV" + userinfoObject.getString("rank"));
			follow_count.setText("" + userinfoObject.getInt("follow_total"));
			fans_count.setText("" + userinfoObject.getInt("fans_total"));

			// Stored after the text fields so FriendListActivity receives the same counts that are
			// on screen.
			follow_total = userinfoObject.getInt("follow_total");
			fans_total = userinfoObject.getInt("fans_total");
		}
	}
}
