/*
 * Shows a paged list of coupons loaded from the server as JSON, either the city's coupons or the
 * user's own when the "type" extra is "mine". onCreate wires a bottom-pull list whose pulls call
 * GetCouponList while no request is running. GetCouponList posts the paging offset, page size and
 * any known location, and DataProcess appends the returned "list" rows to coupon_list and moves
 * the offset. Tapping a row opens CouponDetail for a result, and onActivityResult drops that row
 * when the detail screen reports a deletion.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sydenex.sjtravel.adapter.CouponAdapter;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.view.LocationService;
import com.sydenex.sjtravelmodel.Coupon;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListActivity extends Activity {
	private DataApplication dataApplication;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	private CouponAdapter couponadapter;
	private Handler mhandler;
	/**
	 * Offset of the next page. After each successful page it equals the number of coupons held, so
	 * 0 means nothing has loaded yet, which is how DataProcess recognises an empty first page.
	 */
	private int nToSkip = 0;
	private int nToReturn = 10;
	/**
	 * Set by GetCouponList and cleared in both callbacks; only the pull listener checks it, so a
	 * pull during a running request does nothing.
	 */
	private boolean LOADING = false;
	private ArrayList<JSONObject> coupon_list = new ArrayList<JSONObject>();
	private String type = "all";
	/**
	 * Row last opened in CouponDetail, kept so onActivityResult knows which entry to remove; -1
	 * when no opened row is pending.
	 */
	private int click_index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_list);
		dataApplication = (DataApplication) getApplication();
		// "mine" selects the user's coupon request and the "user_coupon_list" origin extra, and
		// "all" selects the city-specific no-coupon image.
		type = getIntent().getStringExtra("type");
		couponadapter = new CouponAdapter(this, this, coupon_list,type);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.coupon_listview);
		listView = mPullRefreshListView.getRefreshableView();
		listView.setAdapter(couponadapter);
		listView.setDivider(null);
		
		// Only pulling from the bottom is enabled, so each pull fetches the next page and there is
		// no pull-down reload.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						if (LOADING == false) {
							GetCouponList();
						}
					}
				});
		
		mPullRefreshListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				try {
					// Positions from the refreshable list run one ahead of coupon_list, so a tap
					// at index 1 opens coupon_list.get(0).
					JSONObject coupon = coupon_list.get(index-1);
					String coupon_id = coupon.getString("coupon_id");
					String restaurant_id = "";
					// Only type 0 coupons read "restaurant_info"; every other type sends an empty
					// restaurant_id to the detail screen.
					if(coupon.getInt("type") == 0){
						restaurant_id = coupon.getJSONObject("restaurant_info").getString("restaurant_id");
					}
					Intent intent = new Intent(CouponListActivity.this, CouponDetail.class);
					click_index = index - 1;
					if(type.equals("mine"))
						intent.putExtra("into_from", "user_coupon_list");
					else
						intent.putExtra("into_from", "rest_detail");
				    intent.putExtra("restaurant_id", restaurant_id);
				    intent.putExtra("coupon_id",coupon_id);
					startActivityForResult(intent, ActionCode.COUPON_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CouponListActivity.this.finish();
			}
		});
		
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					mPullRefreshListView.onRefreshComplete();
					break;
				}
			}
		};
		// Without a network no request is made and the error image replaces the list.
		if (DingdingUtil.isNetworkAvailable(this)) {
				GetCouponList();
		} else {
			findViewById(R.id.coupon_listview).setVisibility(View.GONE);
			findViewById(R.id.net_error).setVisibility(View.VISIBLE);
			findViewById(R.id.no_data).setVisibility(View.GONE);
		}
	}
	
	

	private void GetCouponList() {
		LOADING = true;
		// Both coordinates are sent as -1 when LocationService reports no location.
		double longitude = -1;
		double latitude = -1;
		if(LocationService.location_status){
			longitude = LocationService.longitude;
			latitude = LocationService.latitude;
		}
		String city = dataApplication.getCity();
		// The city request is built first and replaced by the user request for "mine", which takes
		// no city.
		HttpEntity httpentity = Coupon.coupon_list(city, longitude, latitude, nToSkip, nToReturn,this);
		String url = Coupon.coupon_list_interface_url;
		if(type.equals("mine")){
			url = Coupon.user_coupon_list_interface_url;
			httpentity = Coupon.user_coupon_list(nToSkip, nToReturn, longitude, latitude, this);
		}
		AsyncHttp.post(this,
				url,
				httpentity,
				"application/json", new BaseJsonHttpResponseHandler() {
					
					@Override
					public void onFailure(int arg0, Header[] arg1,
							Throwable arg2, String arg3, Object arg4) {
						// A failure hides the list even when earlier pages were already shown.
						LOADING = false;
						mPullRefreshListView.onRefreshComplete();
						findViewById(R.id.coupon_listview).setVisibility(View.GONE);
						findViewById(R.id.net_error).setVisibility(View.VISIBLE);
						findViewById(R.id.no_data).setVisibility(View.GONE);
					}
					
					// No parsed object is produced; onSuccess works from the raw response string.
					@Override
					protected Object parseResponse(String arg0, boolean arg1)
							throws Throwable {
						return null;
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
							Object response) {
						LOADING = false;
						Log.e("result", rawJsonResponse);
						DataProcess(rawJsonResponse);
						mPullRefreshListView.onRefreshComplete();
					}
				});
				

	}

	private void DataProcess(String msg) {
		try {
			JSONObject data = new JSONObject(msg);
			// error_code is compared as a string, and any other code leaves coupon_list and
			// nToSkip unchanged.
			if(data.getString("error_code").equals("0")){
				JSONArray array = data.getJSONArray("list");
				// Only an empty first page shows the no-data image; an empty later page just
				// appends nothing.
				if(nToSkip == 0&&array.length()==0){
					findViewById(R.id.coupon_listview).setVisibility(View.GONE);
					findViewById(R.id.net_error).setVisibility(View.GONE);
					findViewById(R.id.no_data).setVisibility(View.VISIBLE);
					if(type.equals("all"))
						((ImageView)findViewById(R.id.no_data)).setImageResource(R.drawable.city_no_coupon);
					return;
			}
			for(int i=0;i<array.length();i++){
				coupon_list.add(array.getJSONObject(i));
			}
			// With 10 coupons held and a page of 7 returned, the offset becomes 17 for the next
			// pull.
			nToSkip = coupon_list.size();
			couponadapter.notifyDataSetChanged();
			}			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// The result code, not the request code, is checked: CouponDetail must finish with
			// ActionCode.COUPON_DETAIL and a true "delete" extra for the row at click_index to be
			// removed.
			if(resultCode == ActionCode.COUPON_DETAIL){
				boolean delete = intent.getBooleanExtra("delete", false);
				if(delete){
					coupon_list.remove(click_index);
					click_index = -1;
					couponadapter.notifyDataSetChanged();
				}
			}
	}
}
