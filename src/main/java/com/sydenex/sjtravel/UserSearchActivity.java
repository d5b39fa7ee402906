/*
 * Searches users with paged POST requests into user_list, which is shared with FriendAdapter and
 * may have a row's "follow" flag set there. Each page adds its rows that arrived already followed
 * to followed_at_load. followedCount gives the live number, so the gap between the two counts the
 * follows made on this screen. NewSearch folds that gap into change before clearing the rows, and
 * a UserCenterActivity result can set change too. Close then reports change to the caller.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.FriendAdapter;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.Friend;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches users by nickname or id and lists them with a follow button (FriendAdapter type 1).
 * Pulling up loads the next page of the same search. Leaving returns ActionCode.FRIEND_LIST with
 * "change" = true when a user was followed here or in a UserCenterActivity opened from here.
 */
public class UserSearchActivity extends Activity {

	private ArrayList<JSONObject> user_list = new ArrayList<JSONObject>();
	private FriendAdapter adapter;
	private PullToRefreshListView listView;
	private ProgressHUD mProgressHUD;
	/**
	 * Holds the key of the last search, which every later page reuses. Editing the field without
	 * searching again does not affect pulled pages, and the pull handler refuses to page while
	 * this is empty.
	 */
	private String search_key = "";
	/**
	 * Page size: with 30 users shown, the next request asks for offset 30 and count 15.
	 */
	private int nToReturn = 15;
	private boolean loading = false;
	/**
	 * Rows that came from the server already followed. FriendAdapter only ever sets "follow" to
	 * true, so more followed rows than this means the user followed someone here.
	 */
	private int followed_at_load = 0;
	/**
	 * Once set, this flag stays set; only Close reads it.
	 */
	private boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);

		listView = (PullToRefreshListView) findViewById(R.id.user_list);
		adapter = new FriendAdapter(this, this, user_list, 1);
		ListView list = listView.getRefreshableView();
		list.setAdapter(adapter);
		list.setDivider(null);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loading || search_key.equals("")) {
					listView.onRefreshComplete();
				} else {
					Search();
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its header row, so position 1 is index 0.
				try {
					Intent intent = new Intent(UserSearchActivity.this, UserCenterActivity.class);
					intent.putExtra("user_id", user_list.get(position - 1).getString("user_id"));
					// The child's result code is checked against the same FRIEND_LIST constant in
					// onActivityResult.
					startActivityForResult(intent, ActionCode.FRIEND_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close();
			}
		});
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewSearch();
			}
		});
		((EditText) findViewById(R.id.search_key)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					NewSearch();
					return true;
				}
				return false;
			}
		});
	}

	private void NewSearch() {
		String key = ((EditText) findViewById(R.id.search_key)).getText().toString().trim();
		// The key is trimmed, so a key of only spaces does nothing. A search made while a request
		// is running is dropped, not queued.
		if (key.equals("") || loading) {
			return;
		}
		TextView no_result = (TextView) findViewById(R.id.no_result);
		if (!DingdingUtil.isNetworkAvailable(this)) {
			no_result.setText("网络不可用，请检查网络设置");
			no_result.setVisibility(View.VISIBLE);
			return;
		}
		no_result.setVisibility(View.GONE);
		// Follows made on the old result rows are counted before the rows are dropped.
		change = change || followedCount() > followed_at_load;
		// The count must start again with the new rows. Example: 2 users arrived followed and 1
		// more was followed here, so followedCount gives 3 > 2 and change is set; then both counts
		// start again from 0 on an empty list.
		followed_at_load = 0;
		search_key = key;
		user_list.clear();
		// The adapter is told at once, so the old rows vanish before the new request returns.
		adapter.notifyDataSetChanged();
		mProgressHUD = ProgressHUD.show(this, "正在查询...", true, true, null);
		Search();
	}

	/**
	 * Asks for the next page of search_key, offset by the rows already shown.
	 */
	private void Search() {
		loading = true;
		AsyncHttp.post(this, Friend.USER_SEARCH, Friend.UserSearch(search_key, user_list.size(), nToReturn),
				"application/json", new BaseJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
						// Done runs before parsing, so the flag and spinner clear even if the JSON
						// is malformed.
						Done();
						try {
							JSONObject jsonobject = new JSONObject(rawJsonResponse);
							if (jsonobject.getString("error_code").equals("0")) {
								JSONArray list = jsonobject.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									JSONObject user = list.getJSONObject(i);
									// optBoolean gives false when "follow" is missing, so such a
									// row counts as not followed.
									if (user.optBoolean("follow")) {
										followed_at_load++;
									}
									user_list.add(user);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The message shows only when the whole search found nobody, not when a
						// later page comes back empty.
						if (user_list.isEmpty()) {
							((TextView) findViewById(R.id.no_result)).setText("没有找到相关用户");
							findViewById(R.id.no_result).setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
							Object errorResponse) {
						Done();
						((TextView) findViewById(R.id.no_result)).setText("查询失败，请稍后再试");
						findViewById(R.id.no_result).setVisibility(View.VISIBLE);
					}

					@Override
					protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
						return null;
					}
				});
	}

	private void Done() {
		loading = false;
		listView.onRefreshComplete();
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
	}

	/**
	 * Counts the rows flagged as followed right now, including any flag FriendAdapter set after
	 * the rows loaded.
	 */
	private int followedCount() {
		int count = 0;
		for (JSONObject user : user_list) {
			if (user.optBoolean("follow")) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a child result with code FRIEND_LIST and "change" set to true sets the flag; any
		// other result leaves it alone.
		if (resultCode == ActionCode.FRIEND_LIST && data.getBooleanExtra("change", false)) {
			change = true;
		}
	}

	@Override
	public void onBackPressed() {
		// The back key goes through Close, so the result is set before finish, just as with the
		// on-screen back button.
		Close();
	}

	/**
	 * Same contract as UserCenterActivity.Close: the FRIEND_LIST result only when a follow changed.
	 */
	private void Close() {
		// Without a change no result is set, so the caller gets the default result.
		if (change || followedCount() > followed_at_load) {
			Intent intent = new Intent();
			intent.putExtra("change", true);
			setResult(ActionCode.FRIEND_LIST, intent);
		}
		finish();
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
}
