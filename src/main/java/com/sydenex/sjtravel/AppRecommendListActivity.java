/*
 * Shows a paged list of recommended apps. Each request posts an offset and page size, appends the
 * returned JSON objects to arraylist and refreshes the AppInfoAdapter that wraps that same list.
 * The first page loads in onCreate, and each pull from the list end advances the offset one page
 * and loads again. A failed request rolls the offset back one page.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.sydenex.sjtravel.adapter.AppInfoAdapter;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.AppRecommend;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRecommendListActivity extends Activity implements View.OnClickListener {

	private AppInfoAdapter appInfoAdapter;

	private ListView listView;

	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Shared by reference with AppInfoAdapter, which shows new entries after notifyDataSetChanged;
	 * this activity only appends to it.
	 */
	public ArrayList<JSONObject> arraylist = new ArrayList<JSONObject>();

	/**
	 * Offset of the requested page, moving in steps of page_total: 0 on the first load, then 10
	 * and 20 after two pulls.
	 */
	private int ntoskip = 0;
	private int page_total = 10;

	private ProgressHUD progresshud = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apprecommend_list);

		// AppList starts the request before BindClick creates appInfoAdapter and
		// mPullRefreshListView, which the response callback uses.
		DataInit();
		BindClick();
	}

	/**
	 * data init
	 */
	public void DataInit() {

		AppList();
	}

	/**
	 * bind click
	 */
	public void BindClick() {
		findViewById(R.id.back).setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.app_recommend_listview);

		listView = mPullRefreshListView.getRefreshableView();

		appInfoAdapter = new AppInfoAdapter(this, this, arraylist);
		listView.setAdapter(appInfoAdapter);
		listView.setDivider(null);
		// Only a pull from the list end triggers onRefresh, so there is no pull-down reload of the
		// first page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				ntoskip = ntoskip + page_total;
				AppList();
			}
		});
	}

	public void AppList() {

		// One progress HUD is shown per request and dismissed when it answers.
		progresshud = ProgressHUD.show(this, "", true, true, null);

		Log.e("AppList", "get app data list");
		AsyncHttp.post(this, AppRecommend.app_recommend_list_url, AppRecommend.app_recommend_list(ntoskip, page_total), "application/json", new BaseJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response, Object parsed) {
				Log.e("result", response);
				try {
					// The raw body is parsed here because parseResponse returns null. If a
					// JSONException hits midway, objects added before it stay in the list, and the
					// HUD and refresh state are still cleared below.
					JSONObject result = new JSONObject(response);
					JSONArray list = result.getJSONArray("list");

					for (int i = 0; i < list.length(); i++) {
						arraylist.add(list.getJSONObject(i));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				progresshud.dismiss();
				appInfoAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			protected Object parseResponse(String response, boolean isFailure) throws Throwable {
				Log.e("result", "parseResponse");
				return null;
			}

			// Trace: if the first load fails, ntoskip goes from 0 to -10, and the next pull brings
			// it back to 0.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, String response, Object parsed) {
				// The offset steps back so the next pull asks for the page that failed.
				ntoskip = ntoskip - page_total;
				progresshud.dismiss();
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	public void onClose() {
		Intent intent = new Intent();
		// The back button and the system back key both come here, so the caller gets code 1002
		// with an empty intent.
		setResult(1002, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onClose();
		}
	}

	@Override
	public void onBackPressed() {
		onClose();
	}

	/**
	 * on resume, umeng
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * on pause, umeng
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
