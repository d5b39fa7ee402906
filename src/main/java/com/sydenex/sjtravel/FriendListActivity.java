/*
 * Shows two paged lists of users for one user id, the users they follow and the users following
 * them, and switches between them with the two count labels. onCreate reads the intent extras,
 * builds both pull-to-refresh lists, binds the clicks, then requests the first page of each list.
 * Each request sends the number of rows already held plus a page size, appends the returned JSON
 * rows and rewrites the count label from the server's count. The follow_refresh and fans_refresh
 * flags mark a request in flight, so a pull during loading only stops the spinner. A child screen
 * that returns with a change flag makes both lists clear and reload from the start.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.FriendAdapter;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravelmodel.Friend;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends Activity {

	/**
	 * Backing rows for the two adapters; fetches only append to them, and only Update empties
	 * them.
	 */
	public ArrayList<JSONObject> fans_list = new ArrayList<>();
	public ArrayList<JSONObject> follow_list = new ArrayList<>();
	public PullToRefreshListView follow_listView;
	public PullToRefreshListView fans_listView;
	public FriendAdapter followAdapter;
	public FriendAdapter fansAdapater;
	private Handler mhandler;
	/**
	 * Page size sent with every follow or fans request.
	 */
	private int nToReturn = 15;
	/**
	 * Which tab is showing; after ListViewInit at most one is true, and a true follow extra wins
	 * over the fans extra.
	 */
	private boolean follow_click = true;
	private boolean fans_click = false;
	private String user_id = "";
	/**
	 * Start from the intent extras, then are replaced by each successful response's count field;
	 * they decide the empty-state image on label taps.
	 */
	private int fl_count = 0;
	private int fn_count = 0;
	/**
	 * True from the moment a request is posted until its success or failure callback runs.
	 */
	private boolean follow_refresh = false;
	private boolean fans_refresh = false;
	/**
	 * Selects the "mine" or "other" variant of the empty-state images.
	 */
	private boolean mine = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		user_id = getIntent().getStringExtra("user_id");
		// ViewInit must run before ListViewInit, which reads the tab flags it loads; both must run
		// before the fetches, whose callbacks use the adapters and list views.
		ViewInit();
		ListViewInit();
		bindClick();
		getFollowList();
		getFansList();
	}

	public void ViewInit() {
		TextView follow_count = (TextView) findViewById(R.id.follow_count);
		TextView fans_count = (TextView) findViewById(R.id.fans_count);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		fl_count = intent.getIntExtra("follow_count", 0);
		fn_count = intent.getIntExtra("fans_count", 0);
		mine = intent.getBooleanExtra("mine", false);
		follow_count.setText("关注(" + fl_count + ")");
		follow_count.setTextColor(Color.parseColor("#f56c3b"));
		fans_count.setText("粉丝(" + fn_count + ")");
		fans_count.setTextColor(Color.parseColor("#999999"));
		findViewById(R.id.error).setVisibility(View.GONE);

		// With no extras the follow tab is shown and the fans tab hidden.
		follow_click = intent.getBooleanExtra("follow", true);
		fans_click = intent.getBooleanExtra("fans", false);
	}

	private void ListViewInit() {
		follow_listView = (PullToRefreshListView) findViewById(R.id.follow_list);
		fans_listView = (PullToRefreshListView) findViewById(R.id.fans_list);
		// what == 1 ends the follow list refresh, what == 2 the fans list refresh
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					follow_listView.onRefreshComplete();
				} else if (msg.what == 2) {
					fans_listView.onRefreshComplete();
				}
			}
		};
		followAdapter = new FriendAdapter(this, this, follow_list, 0);
		fansAdapater = new FriendAdapter(this, this, fans_list, 0);
		ListView follow = follow_listView.getRefreshableView();
		ListView fans = fans_listView.getRefreshableView();
		follow.setAdapter(followAdapter);
		fans.setAdapter(fansAdapater);

		// Only pulling past the bottom triggers onRefresh, so a pull loads the next page rather
		// than reloading the list.
		follow_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		fans_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		follow.setDivider(null);
		fans.setDivider(null);

		follow_listView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A second request sent now would carry the same row count and append the
						// same page twice, so it only ends the spinner, posted through mhandler to
						// run after onRefresh returns.
						if (follow_refresh) {
							Message msg = new Message();
							msg.what = 1;
							mhandler.sendMessage(msg);
						} else {
							getFollowList();
						}
					}
				});

		fans_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (fans_refresh) {
					Message msg = new Message();
					msg.what = 2;
					mhandler.sendMessage(msg);
				} else {
					getFansList();
				}
			}
		});
		follow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one ahead of the row index, so position 1 reads
				// follow_list[0].
				JSONObject json = follow_list.get(position - 1);
				String user_id = "";
				try {
					user_id = json.getString("user_id");
					Intent intent = new Intent(FriendListActivity.this,
							UserCenterActivity.class);
					intent.putExtra("user_id", user_id);
					// The result comes back to onActivityResult, which reloads both lists when the
					// profile screen reports a change.
					startActivityForResult(intent, ActionCode.FRIEND_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		fans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				JSONObject json = fans_list.get(position - 1);
				String user_id = "";
				try {
					user_id = json.getString("user_id");
					Intent intent = new Intent(FriendListActivity.this,
							UserCenterActivity.class);
					intent.putExtra("user_id", user_id);
					startActivityForResult(intent, ActionCode.FRIEND_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		findViewById(R.id.error).setVisibility(View.GONE);

		// Applies the tab chosen in ViewInit; setting fans_click false here is what keeps the next
		// block from also running.
		if (follow_click) {
			follow_click = true;
			fans_click = false;
			findViewById(R.id.follow_list).setVisibility(View.VISIBLE);
			findViewById(R.id.fans_list).setVisibility(View.GONE);
			((TextView) findViewById(R.id.follow_count)).setTextColor(Color
					.parseColor("#f56c3b"));
			((TextView) findViewById(R.id.fans_count)).setTextColor(Color
					.parseColor("#999999"));

		}

		if (fans_click) {

			follow_click = false;
			fans_click = true;
			findViewById(R.id.follow_list).setVisibility(View.GONE);
			findViewById(R.id.fans_list).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.follow_count)).setTextColor(Color
					.parseColor("#999999"));
			((TextView) findViewById(R.id.fans_count)).setTextColor(Color
					.parseColor("#f56c3b"));

		}
	}

	private void bindClick() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.add_follow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendListActivity.this,
						UserSearchActivity.class);
				startActivityForResult(intent, ActionCode.FRIEND_LIST);
			}
		});

		// A tap switches tabs only when the follow tab is hidden, but always re-checks the empty
		// state, so tapping the active tab refreshes the error image.
		findViewById(R.id.follow_count).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (!follow_click) {

							Log.e("follow click", "click");
							follow_click = true;
							fans_click = false;
							follow_listView.setVisibility(View.VISIBLE);
							fans_listView.setVisibility(View.GONE);
							((TextView) findViewById(R.id.follow_count))
									.setTextColor(Color.parseColor("#f56c3b"));
							((TextView) findViewById(R.id.fans_count))
									.setTextColor(Color.parseColor("#999999"));
						}
						// Goes by the count, not the list size; a count of 0 hides the list and
						// shows the mine or other image even if rows were loaded.
						if (fl_count == 0) {
							findViewById(R.id.error).setVisibility(
									View.VISIBLE);
							follow_listView.setVisibility(View.GONE);
							if (mine) {
								((ImageView) findViewById(R.id.error))
										.setImageResource(R.drawable.no_follow_mine);
							} else {
								((ImageView) findViewById(R.id.error))
										.setImageResource(R.drawable.no_follow_other);
							}
						} else {
							follow_listView.setVisibility(View.VISIBLE);
							findViewById(R.id.error).setVisibility(View.GONE);
						}
					}
				});

		findViewById(R.id.fans_count).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (!fans_click) {

							Log.e("fans click", "click");
							follow_click = false;
							fans_click = true;
							follow_listView.setVisibility(View.GONE);
							fans_listView.setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.follow_count))
									.setTextColor(Color.parseColor("#999999"));
							((TextView) findViewById(R.id.fans_count))
									.setTextColor(Color.parseColor("#f56c3b"));
						}
						// Same empty-state rule as the follow label, using fn_count and the fan
						// images.
						if (fn_count == 0) {
							findViewById(R.id.error).setVisibility(
									View.VISIBLE);
							fans_listView.setVisibility(View.GONE);
							if (mine)
								((ImageView) findViewById(R.id.error))
										.setImageResource(R.drawable.no_fan_mine);
							else
								((ImageView) findViewById(R.id.error))
										.setImageResource(R.drawable.no_fan_other);
						} else {
							findViewById(R.id.error).setVisibility(View.GONE);
							fans_listView.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void getFollowList() {
		// Set before posting so pulls made while this request runs do not send another.
		follow_refresh = true;
		// The body carries user_id, the current row count and nToReturn; e.g. after two full pages
		// follow_list.size() is 30, so the next request sends 30 and 15.
		AsyncHttp.post(this, Friend.USER_FOLLOW_LIST_URL, Friend.FollowList(
				this, user_id, follow_list.size(), nToReturn),
				"application/json", new BaseJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							String rawData, Object errorResponse) {

						// Any failure hides both lists and shows the error image, whichever tab is
						// active.
						findViewById(R.id.error).setVisibility(View.VISIBLE);
						follow_listView.setVisibility(View.GONE);
						fans_listView.setVisibility(View.GONE);
						follow_listView.onRefreshComplete();
						follow_refresh = false;
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						// Returning null leaves response empty, so onSuccess works only from the
						// raw string.
						return null;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
							Object response) {
						// Cleared before parsing, so a body that fails to parse still lets the
						// next pull fetch again.
						follow_refresh = false;
						follow_listView.onRefreshComplete();
						try {
							JSONObject jsonobject = new JSONObject(
									rawJsonResponse);
							// Any error_code other than "0" leaves rows and count unchanged; a
							// missing key throws JSONException, caught below.
							if (jsonobject.getString("error_code").equals("0")) {
								fl_count = jsonobject.getInt("count");
								// The empty image is set and shown only when the follow tab is
								// active; otherwise a label tap shows it later from fl_count.
								if (fl_count == 0 && follow_click) {
									ImageView error_img = (ImageView) findViewById(R.id.error);
									if (mine) {
										error_img.setImageResource(R.drawable.no_follow_mine);
									} else {
										error_img.setImageResource(R.drawable.no_follow_other);
									}
									if (follow_click) {
										follow_listView.setVisibility(View.GONE);
										error_img.setVisibility(View.VISIBLE);
									}
								}
								// Rows are appended, so each page extends the list; an empty page
								// adds nothing but the count label still updates.
								JSONArray list = jsonobject.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									follow_list.add(list.getJSONObject(i));
								}
								((TextView) findViewById(R.id.follow_count))
										.setText("关注(" + fl_count + ")");
								followAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getFansList() {
		fans_refresh = true;
		// Same paging as getFollowList, using fans_list.size() and the fans endpoint.
		AsyncHttp.post(this, Friend.USER_FANS_LIST_URL, Friend.FansList(this,
				user_id, fans_list.size(), nToReturn), "application/json",
				new BaseJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							String rawData, Object errorResponse) {
						// Same failure handling as the follow request, ending the fans spinner and
						// flag instead.
						findViewById(R.id.error).setVisibility(View.VISIBLE);
						follow_listView.setVisibility(View.GONE);
						fans_listView.setVisibility(View.GONE);
						fans_listView.onRefreshComplete();
						fans_refresh = false;
					}

					@Override
					protected Object parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return null;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
							Object response) {
						// Cleared before parsing for the same reason as in the follow request.
						fans_refresh = false;
						fans_listView.onRefreshComplete();
						try {
							JSONObject jsonobject = new JSONObject(
									rawJsonResponse);
							if (jsonobject.getString("error_code").equals("0")) {
								fn_count = jsonobject.getInt("count");
								// Shows the fans empty image only when the fans tab is active and
								// the server count is 0.
								if (fn_count == 0 && fans_click) {
									ImageView error_img = (ImageView) findViewById(R.id.error);
									if (mine) {
										error_img.setImageResource(R.drawable.no_fan_mine);
									} else {
										error_img.setImageResource(R.drawable.no_fan_other);
									}
									if (fans_click) {
										fans_listView.setVisibility(View.GONE);
										error_img.setVisibility(View.VISIBLE);
									}
								}
								// Appends this page of fans; an empty array adds no rows.
								JSONArray list = jsonobject.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									fans_list.add(list.getJSONObject(i));
								}
								((TextView) findViewById(R.id.fans_count))
										.setText("粉丝(" + fn_count + ")");
								fansAdapater.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Clearing first makes both next requests send a row count of 0, so each list reloads from its
	 * first page; notifying before the fetch removes stale rows at once.
	 */
	public void Update() {
		fans_list.clear();
		follow_list.clear();
		fansAdapater.notifyDataSetChanged();
		followAdapter.notifyDataSetChanged();
		getFansList();
		getFollowList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on resultCode, not requestCode, so a child screen must set
		// ActionCode.FRIEND_LIST as its result and a true "change" extra to trigger a reload.
		if (resultCode == ActionCode.FRIEND_LIST) {
			if (data.getBooleanExtra("change", false))
				Update();
		}
	}
}
