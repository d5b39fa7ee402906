/*
 * Shows nearby places twice, as markers on a map page in a WebView and as swipeable cards in a
 * ViewPager, and keeps the two in step. Both read the shared static
 * MerchantListActivity.restaurantList, which must hold at least one entry because get(0) is read
 * throughout. When the first entry has 3 or 0 keys it is left out, so card p shows entry p+1,
 * while each marker keeps its list index as its id. onCreate shows a progress HUD, then loads the
 * map page and builds the pager; once the page has loaded, the HUD is closed and markers are added
 * through javascript calls. Choosing a card calls replaceMarker in the page, and a marker tap
 * calls back into JsInteration.toastMessage.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravel.view.LocationService;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顾客附近玩乐地点
 */
@SuppressLint("InflateParams")
public class NearByActivity extends FragmentActivity {

	/**
	 * Map page; markers are added and changed only by loading javascript: URLs into it.
	 */
	private WebView webview;
	private ViewPager pager;
	/**
	 * Container around the pager; its touches are forwarded to the pager.
	 */
	private RelativeLayout viewPagerContainer;
	/**
	 * Progress indicator shown in onCreate and dismissed in onPageFinished.
	 */
	private ProgressHUD hud;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		TextView tView = (TextView)findViewById(R.id.mTitle);
		tView.setText(MerchantListActivity.TitleText);
		// Created before initWebMap, so it already exists when onPageFinished dismisses it.
		hud = ProgressHUD.show(this, "", true, true, null); 				

		initWebMap();
		// Runs after the map is set up; the offscreen limit and the adapter count are read from
		// restaurantList here.
		init();
	}
	/**
	 * 地图中加载数据
	 * 
	 */
	public void initWebMap() {
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		// Exposes JsInteration to the page script under the name control, so the page can pass a
		// marker id to toastMessage.
		webview.addJavascriptInterface(new JsInteration(), "control");
		// A cached copy of the page is used when present; otherwise it is fetched.
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				// The map page is ready, and every javascript call below relies on functions it
				// defines.
				hud.dismiss();
				DataApplication dataApplication = (DataApplication) getApplication();
				// Outside the recommend type, the map centres on the LocationService position and
				// marks it; for recommend it centres on the first shown place in the loop instead.
				if(!dataApplication.getNearby_type().equals("recommend")){
					webview.loadUrl("javascript:initialize("+LocationService.latitude+","+LocationService.longitude+")");					
					webview.loadUrl("javascript:insertMyLocation("+LocationService.latitude+","+LocationService.longitude+")");
				}
				// Same skip rule as the adapter: 5 entries with a 3-key first entry give markers 1
				// to 4 and four cards, card 0 showing entry 1.
				int start = 0;
				if(MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0){
					start = 1;
				}
				for(int i = start; i < MerchantListActivity.restaurantList.size(); i++){					
					try {
						HashMap<String, Object> tmpMap = MerchantListActivity.restaurantList.get(i);
						// The coordinate is stored as JSON text with the keys latitude and
						// longtiude, spelled that way.
						JSONObject jsonObject = new JSONObject(tmpMap.get("coordinate").toString());
						if(i == start && dataApplication.getNearby_type().equals("recommend")){
							webview.loadUrl("javascript:initialize("+jsonObject.get("latitude")+","+jsonObject.get("longtiude")+")");
						}
						// The marker id passed to the page is the list index i, not the card
						// position.
						webview.loadUrl("javascript:insertMaker("+jsonObject.get("latitude")+","+jsonObject.get("longtiude")+","+i+")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		// Loading the asset page starts the flow; onPageFinished above runs once it has loaded.
		webview.loadUrl("file:///android_asset/map2.html");
	}

	/**
	 * 初始化组件
	 * 
	 */
	public void init() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pager = (ViewPager) findViewById(R.id.pager);
		viewPagerContainer = (RelativeLayout) findViewById(R.id.pager_layout);
		// The limit equals the list size, so cards stay built once created instead of being
		// destroyed while swiping.
		pager.setOffscreenPageLimit(MerchantListActivity.restaurantList.size());
		// Integer division comes first: with px 100 the margin is 100/3*2 = 66 pixels.
		pager.setPageMargin(MainActivity.px/3*2);
		pager.setAdapter(new MyPagerAdapter());
		MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
		pager.setOnPageChangeListener(myOnPageChangeListener);
		// Touches anywhere in the container go to the pager, so a swipe beside the card area still
		// turns pages.
		viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return pager.dispatchTouchEvent(event);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause below to time this screen in Umeng analytics.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Adapter定义
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// One card fewer than list entries when the first entry is left out by the 3-or-0-key
			// rule; 5 entries give 4 cards.
			return MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0?MerchantListActivity.restaurantList.size()-1:MerchantListActivity.restaurantList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_nearby_merchant, null);
			TextView itemName = (TextView)layout.findViewById(R.id.item_name);
			HashMap<String, Object> hashMap;
			// The card position maps to list index position+1 when the first entry is left out.
			if(MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0){
				hashMap = MerchantListActivity.restaurantList.get(position+1);
			}else{
				hashMap = MerchantListActivity.restaurantList.get(position);
			}
			// item_name_dst, when not empty, is shown in place of item_name.
			if(hashMap.get("item_name_dst").toString().equals("")){
				itemName.setText(hashMap.get("item_name").toString());
			}else{
				itemName.setText(hashMap.get("item_name_dst").toString());
			}

			((ViewPager) container).addView(layout, position);
			int display_star_1[] = { R.id.star1, R.id.star2, R.id.star3,R.id.star4,R.id.star5 };// 显示星的ID
			// item_score is parsed as a double and turned into image resources by
			// Starhandler.getStar; the loop reads the first five, one per star view.
			ArrayList<Integer> scoreList = Starhandler.getStar(Double.parseDouble(hashMap.get("item_score").toString()));
			for (int i = 0; i < display_star_1.length; i++) {
				ImageView star = (ImageView) layout.findViewById(display_star_1[i]);
				star.setImageResource(scoreList.get(i));
			}
			
			//label
			LinearLayout label_container = (LinearLayout) layout.findViewById(R.id.label_container);//标签容器
			label_container.removeAllViews();
			JSONArray label_list = new JSONArray();//标签列表
			// Labels come either as a JSONArray under item_label or as one string under label,
			// split on runs of four spaces.
			if(hashMap.containsKey("item_label")){
				label_list = (JSONArray) hashMap.get("item_label");
			}else if(hashMap.containsKey("label")){	
				String label_strings[] = hashMap.get("label").toString().split("    ");
				for(int i = 0; i < label_strings.length; i++){
					label_list.put(label_strings[i]);
				}
			}
    		// At most three labels are shown: five give three, two give two.
    		int num = label_list.length()>3?3:label_list.length();
    		for(int i = 0; i < num; i++){//最多只显示三个标签
    			TextView text = new TextView(getApplicationContext());
    			text.setTextSize(12);
    			text.setPadding(15, 3, 15, 3);
    			text.setMaxLines(1);
    			// The first label has no left margin, the second and third get 15 px, and each of
    			// the three has its own tint.
    			if(i==0){
    				text.setBackgroundColor(Color.rgb(245, 255, 245));
    			}else{
    				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    				layoutParams.setMargins(15, 0, 0, 0);
    				text.setLayoutParams(layoutParams); 
    				if(i==1){
    					text.setBackgroundColor(Color.rgb(255, 245, 245));
    				}else if(i==2){
    					text.setBackgroundColor(Color.rgb(245, 245, 255));
    				}
    			}
    			text.setTextColor(Color.parseColor("#949ea8"));
    			try {
					// A label that cannot be read as a string leaves an empty view, which is still
					// added to the row.
					text.setText(label_list.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		label_container.addView(text);
    		} 
			
			TextView tView = (TextView)layout.findViewById(R.id.item_price);
			tView.setText(hashMap.get("price").toString());
			
			View clickItem = layout.findViewById(R.id.click_detail);
			// The card position is kept in the tag, and the listener maps it back to a list entry
			// with the same skip rule.
			clickItem.setTag(position);
			clickItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String, Object> hashMap;
					int position = (Integer)v.getTag();
					if(MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0){
						hashMap = MerchantListActivity.restaurantList.get(position+1);
					}else{
						hashMap = MerchantListActivity.restaurantList.get(position);
					}
					Intent intent = new Intent(NearByActivity.this, MerchantDetailActivity.class);
					// The detail screen gets the item id and item_name, even when the card shows
					// item_name_dst.
					intent.putExtra("_id", hashMap.get("item_id").toString());
					intent.putExtra("_title", hashMap.get("item_name").toString());
					startActivity(intent);
				}
			});
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

	}

	/**
	 * ViewPager滑动后改变地图上的图标
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		// 此方法是在状态改变的时候调用
		public void onPageScrollStateChanged(int state) {
		}

		// 当页面被滑动时候调用
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (viewPagerContainer != null) {
				// Redraws the container on every scroll step while the pager moves.
				viewPagerContainer.invalidate();
			}

		}

		public void onPageSelected(int position) {
			// The page script receives the card position.
			webview.loadUrl("javascript:replaceMarker("+position+")");
		}

	}

	/**
	 * js跳转到商家详情界面的接口调用
	 * 
	 */
	public class JsInteration {
		@JavascriptInterface
		public void onSumResult(int result) {
			// Only logs the value the page sends.
			Log.e("11111", "onSumResult result=" + result);
		}

		@JavascriptInterface
		public void toastMessage(int toastNumber) {
			Log.e("data", toastNumber+"----"+pager.getCurrentItem());
			// toastNumber is a marker id, which is a list index. When the marker belongs to the
			// current page, its detail screen opens; otherwise the pager moves to that marker's
			// page. A skipped first entry (3 or 0 keys, as in onPageFinished) shifts the id by one.
			if((pager.getCurrentItem()==toastNumber && MerchantListActivity.restaurantList.get(0).size()!=3 && MerchantListActivity.restaurantList.get(0).size()!=0) || ((MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0) &&  pager.getCurrentItem()==(toastNumber-1))){
				// The marker id is already a list index, so the entry is read with it directly,
				// with no shift.
				HashMap<String, Object> hashMap;
				if(MerchantListActivity.restaurantList.get(0).size()==3){
					hashMap = MerchantListActivity.restaurantList.get(toastNumber);
				}else{
					hashMap = MerchantListActivity.restaurantList.get(toastNumber);
				}
				// Same extras as a card tap: item id and item_name.
				Intent intent = new Intent(NearByActivity.this, MerchantDetailActivity.class);
				intent.putExtra("_id", hashMap.get("item_id").toString());
				intent.putExtra("_title", hashMap.get("item_name").toString());
				startActivity(intent);			
			}else{
				// The page script calls in on its own thread; the pager is moved on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(MerchantListActivity.restaurantList.get(0).size()==3||MerchantListActivity.restaurantList.get(0).size()==0){
							pager.setCurrentItem(toastNumber-1);		
						}else{
							pager.setCurrentItem(toastNumber);
						}
					}
				});
			}
			
		}
	}

	/**
	 * Holds an ArrayList so it can be passed where a Serializable is needed; the constructor keeps
	 * the given list itself, not a copy.
	 */
	public class DataWrapper<T> implements Serializable {// 用于数据的传递
		private ArrayList<T> items;

		public DataWrapper(ArrayList<T> data) {
			items = data;
		}

		public ArrayList<T> getItems() {
			return items;
		}
	}
}
