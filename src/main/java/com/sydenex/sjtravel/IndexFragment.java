/*
 * Home screen for the chosen city: a banner carousel, weather, four dishes, four attractions and a
 * blurred city background, all filled in from one city-detail JSON reply. onCreateView sizes the
 * tiles and saves the activity and application in static fields. initView then shows a progress
 * overlay and checkCityDetail resolves a city id from stored data, the cached city list or a
 * network request. getCityDetail fetches that city's detail, falling back to the city_detail.data
 * cache, and loadCityDetail copies it into DataApplication and redraws the views. Widgets,
 * activity, application and mHandler are static and shared, so the static methods work only after
 * onCreateView has run, and doneProgress only after inProgress. The background chain runs through
 * mHandler messages 3, 0 and 1, or 2 on a cache hit, and ends when TimeConsumingTask dismisses the
 * overlay.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.TSClick;
import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.FileHandler;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravel.view.BounceScrollView;
import com.sydenex.sjtravel.view.ImageCycleView;
import com.sydenex.sjtravel.view.LocationService;
import com.sydenex.sjtravel.view.TipsView;
import com.sydenex.sjtravelmodel.City;
import com.sydenex.sjtravelmodel.Common;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All of its state and most of its methods are static, so other screens can call updateCityDetail
 * without holding an instance. The last inflated view and the last attached activity serve every
 * caller.
 */
public class IndexFragment extends Fragment {
	
	/**
	 * Root view from the most recent onCreateView. Every static method finds its widgets through
	 * it, and a later inflation replaces it for all of them.
	 */
	static View view;
	/**
	 * Banner carousel, looked up again on each ShowBanner call.
	 */
	private static ImageCycleView mAdView;
	
	private static int[] dish_logos = {R.drawable.city_dish_img_1, R.drawable.city_dish_img_2,
			R.drawable.city_dish_img_3, R.drawable.city_dish_img_4, R.drawable.city_dish_img_5,
			R.drawable.city_dish_img_6, R.drawable.city_dish_img_7, R.drawable.city_dish_img_8,
			R.drawable.city_dish_img_9, R.drawable.city_dish_img_10, R.drawable.city_dish_img_11,
			R.drawable.city_dish_img_12, R.drawable.city_dish_img_13};
	
	/**
	 * The two stacked background ImageViews. Slot 0 holds the sharp image and is the only one made
	 * visible. The others hold blurred copies and stay hidden.
	 */
	static int[] city_background = { R.id.img0,R.id.img1};
	/**
	 * Number of background layers used by every loop over city_background and background_img. It
	 * must not exceed the length of city_background (2) or of background_img (9).
	 */
	static int background_num =2;
	/**
	 * Written by FastBlurTask on its worker thread and read by handler message 1 on the handler's
	 * thread. Slots at or above background_num stay null.
	 */
	static Bitmap[] background_img = new Bitmap[9];
	/**
	 * Background bitmaps returned by ImageProcessing.checkImagesCache. Null marks a cache miss,
	 * and handler message 2 reads index i for each layer.
	 */
	static ArrayList<Bitmap> bitmapArrayList = new ArrayList<Bitmap>(); 	
	
	/**
	 * Maps a weather condition string, as sent in the "wather" field, to its icon drawable id.
	 * Filled by initWeatherIco.
	 */
	private static JSONObject weatherJsonObject = new JSONObject();
	
	/**
	 * Set in setCityBackgroundImg and cleared there only on a cache hit.
	 */
	static ImageProcessing imageProcessing = null;
	
	/**
	 * Overlay shown by inProgress and hidden by doneProgress. doneProgress dereferences it, so
	 * inProgress must have run first.
	 */
	private static ProgressHUD mProgressHUD = null;
	
	/**
	 * Captured in onCreateView before initView runs, since initView and every static helper read
	 * it.
	 */
	static Activity activity;
	public static DataApplication application;
	
	/**
	 * Image URLs taken from the "img" field of each banner entry, in the same order as bannerData.
	 */
	private static ArrayList<String> mImageUrl = null;
	/**
	 * Banner entries from the server or from banner.json. The carousel position indexes this
	 * array, so entry i supplies both the image and the "src" opened on a tap.
	 */
	private static JSONArray bannerData = null;
	
	/**
	 * Sizes the four food and four attraction tiles to half the screen width less the side
	 * margins. It then saves the activity and application and starts the city and banner loads.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.index_fragment, container, false);
		
		int[] rel_food_tags = {R.id.food_rel1,R.id.food_rel2,R.id.food_rel3,R.id.food_rel4};
		int[] img_food_tags = {R.id.food_img1,R.id.food_img2,R.id.food_img3,R.id.food_img4};
		int[] rel_jd_tags = {R.id.jd_rel1,R.id.jd_rel2,R.id.jd_rel3,R.id.jd_rel4};
		int[] img_jd_tags = {R.id.jd_img1,R.id.jd_img2,R.id.jd_img3,R.id.jd_img4};
		int[] jd_title_tags = {R.id.jd_title1,R.id.jd_title2,R.id.jd_title3,R.id.jd_title4};
		int[] food_title_tags = {R.id.food_title1,R.id.food_title2,R.id.food_title3,R.id.food_title4};
		// Each pass sizes one food tile and one attraction tile, with their images and titles. The
		// four-element id arrays above set the count.
		for (int i =0;i<4;i++){
			ImageView imageView1 = (ImageView)view.findViewById(img_food_tags[i]);
			RelativeLayout rel1 = (RelativeLayout)view.findViewById(rel_food_tags[i]);
			// Side length (width - 2*px)/2. For example, width 1080 and px 20 give 1040/2 = 520.
			// The container takes LinearLayout params and the image RelativeLayout params,
			// matching the class of each one's parent.
			LinearLayout.LayoutParams rel_layout1 = new LinearLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, (MainActivity.width - MainActivity.px * 2) / 2);
			RelativeLayout.LayoutParams layout1 = new RelativeLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, (MainActivity.width - MainActivity.px * 2)/ 2);
			imageView1.setLayoutParams(layout1);
			rel1.setLayoutParams(rel_layout1);
			
			ImageView imageView2 = (ImageView)view.findViewById(img_jd_tags[i]);
			RelativeLayout rel2 = (RelativeLayout)view.findViewById(rel_jd_tags[i]);
			LinearLayout.LayoutParams rel_layout2 = new LinearLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, (MainActivity.width - MainActivity.px * 2) / 2);
			RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, (MainActivity.width - MainActivity.px * 2)/ 2);
			imageView2.setLayoutParams(layout2);
			rel2.setLayoutParams(rel_layout2);
			
			// Title strips keep a 21:141 height to width ratio. Multiplying before dividing keeps
			// the integer result close: 520*21/141 = 10920/141 = 77.
			LinearLayout.LayoutParams rel_layout3 = new LinearLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, ((MainActivity.width - MainActivity.px * 2) / 2)*21/141);
			LinearLayout.LayoutParams rel_layout4 = new LinearLayout.LayoutParams((MainActivity.width - MainActivity.px * 2) / 2, ((MainActivity.width - MainActivity.px * 2) / 2)*21/141);
			TextView textView1 = (TextView) view.findViewById(jd_title_tags[i]);
			TextView textView2 = (TextView) view.findViewById(food_title_tags[i]);
			textView1.setLayoutParams(rel_layout3);
			textView2.setLayoutParams(rel_layout4);
		}
		// activity and application must be set here, before initView, because every step it starts
		// reads them.
		activity = getActivity();
		application = (DataApplication) activity.getApplication();		
		initView();
		
		// The banner loads on its own after initView and does not depend on the city detail
		// request.
		initBannerPager();
		return view;
	}
	
	/**
	 * Every listener below records an analytics event and opens a screen, except jd_more1, which
	 * only opens one. Both city pickers start with request code 1 on the activity, so the picked
	 * result goes to the host activity and not to this fragment.
	 */
	public void bindClick(){
		//城市选择
		view.findViewById(R.id.city_current).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "CityChooseMid");
				Intent intent = new Intent(activity,CityChooseActivity.class);
				activity.startActivityForResult(intent, 1);
				activity.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
			}
		});
		//点击天气
		view.findViewById(R.id.weather_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "weatherClick");
			}
		});
		//城市选择上部
		TextView vTextView=(TextView)view.findViewById(R.id.current_city_top);
		// Second entry to the city picker, from the top bar. It uses the same request code and
		// animation as city_current, so the activity can handle both in one place.
		vTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "CityChooseNav");
				Intent intent = new Intent(activity,CityChooseActivity.class);
				activity.startActivityForResult(intent, 1);
				activity.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
			}
		});
		//更多美食
		ImageView vImageView=(ImageView)view.findViewById(R.id.top_moreTags);
		// TsMoreActivity gets "type" 1 here and from the other dish entries, and 2 from jd_more1
		// for attractions.
		vImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "TsFoodMoreNavBtnClick");
				Intent intent = new Intent(activity, TsMoreActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		//城市贴士
		view.findViewById(R.id.city_tip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(activity, "IndexTips_1_3");
				Intent intent=new Intent(activity, TipsActivity.class);
				startActivity(intent);
			}
		});
		
		//优惠券
		view.findViewById(R.id.coupon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(activity, "IndexCoupon_1_3");
				Intent intent=new Intent(activity, CouponListActivity.class);
				intent.putExtra("type", "all");
				startActivity(intent);
			}
		});
		
		//更多美食
		view.findViewById(R.id.food_more2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "TsFoodMoreNormal");
				Intent intent = new Intent(activity, TsMoreActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		
		view.findViewById(R.id.city_dish).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "IndexFood_1_3");
				Intent intent = new Intent(activity, TsMoreActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);

			}
		});

		//地铁或者地图
		view.findViewById(R.id.city_path).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(activity, "IndexMap_1_3");
				Intent intent = new Intent(activity,CityMapMainActivity.class);
				startActivity(intent);
			}
		});

		// nearby
		view.findViewById(R.id.city_nearby).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(activity, "IndexNearby_1_3");
				// Hands the click on to a TSClick built with zero arguments and an empty name. The
				// nearby screen itself is opened by that class.
				new TSClick(0, 0, activity, "").onClick(arg0);
			}
		});
		
		//更多景点
		view.findViewById(R.id.jd_more1).setOnClickListener(new View.OnClickListener() {
			// Attraction list. No analytics event is recorded for this entry.
			public void onClick(View v) {
				Intent intent = new Intent(activity, TsMoreActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
		});
		
		//更多游记
		view.findViewById(R.id.raiders_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "TsFoodMoreNormal");
				Intent intent = new Intent(activity, RaidersListActivity.class);
				startActivity(intent);
			}
		});
		// Article header entry. It opens the same list as raiders_more but records a different
		// event.
		view.findViewById(R.id.article_click).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "IndexArticle_1_3");
				Intent intent = new Intent(activity, RaidersListActivity.class);
				startActivity(intent);
			}
		});
	}
	
	

	/**
	 * The carousel reports the tapped position. The listener opens the "src" URL of the matching
	 * bannerData entry in AgreementActivity, with an event name ending in that position, for
	 * example "IndexAdvert2".
	 */
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
		public void onImageClick(int position, View imageView){

			Log.e("banner", String.valueOf(position));
			try {
				MobclickAgent.onEvent(activity, "IndexAdvert"+position);
				Intent it = new Intent(activity,AgreementActivity.class);
				// A position outside bannerData, or an entry without "src", throws here. The catch
				// below only logs it, so nothing opens.
				it.putExtra("url", bannerData.getJSONObject(position).getString("src"));
				startActivity(it);
			} catch (Exception e) {
				Log.e("imageClick", e.toString());
			}
		}

		// Images are drawn through ImageLoader with the shared placeholder options, so a slide
		// shows the placeholder until its download finishes.
		public void displayImage(String imageURL, ImageView imageView) {
			ImageLoader.getInstance().displayImage(imageURL, imageView, DingDingOptions.options_placeholder1);
		}
	};

	/**
	 * Order matters. The overlay must exist before any path can call doneProgress, and the weather
	 * map must be filled before an offline cache load reaches setCityInfoView. Click handlers are
	 * bound after the load has started.
	 */
	public void initView(){
		inProgress(activity);
		initWeatherIco();
		checkCityDetail();
		bindClick();
		// MainActivity.checkBoolean is static and cleared on first use, so the delayed login
		// refresh and update check run once per process rather than on every inflation.
		if (MainActivity.checkBoolean){
			MainActivity.checkBoolean = false;
			// The worker thread only sleeps and posts. Message 6 (login refresh) is sent after 5 s
			// and message 7 (sync and update check) 5 s later, and mHandler runs both off this
			// thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.e("checkBoolean", "wait 10000 to check update");
						Thread.sleep(5000);
						Message msg_action_login =new Message();
						msg_action_login.what=6;
						mHandler.sendMessage(msg_action_login);
						Thread.sleep(5000);
						Message msg_show_update =new Message();
						msg_show_update.what=7;
						mHandler.sendMessage(msg_show_update);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}
	/**
	 * Offline or failed-request fallback for the banner. If banner.json does not exist, nothing is
	 * shown. If it cannot be parsed as a JSON array, only a log entry is written.
	 */
	public void GetBannerCache(){
		// Same cache directory that initBannerPager writes banner.json into.
		String bannerCacheFile = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
		File cacheFile = new File(bannerCacheFile+"/banner.json");
		if (cacheFile.exists()){
			try {
				bannerData = new JSONArray(FileHandler.read(cacheFile));
				ShowBanner();
			} catch (JSONException e) {
				Log.e("GetBannerCache", e.toString());
			}
		}
	}
	/**
	 * Rebuilds mImageUrl from bannerData and hands it to the carousel, which is then made visible.
	 * Any entry without "img" throws, and the catch leaves the carousel as it was.
	 */
	public void ShowBanner(){
		try {
			mImageUrl = new ArrayList<String>();
			for(int i=0;i<bannerData.length();i++){
				Log.e("bannerData", bannerData.getJSONObject(i).getString("img"));
				mImageUrl.add(bannerData.getJSONObject(i).getString("img"));
			}
			// Looked up from the current root view each time, so a re-inflated layout gets its own
			// carousel.
			mAdView = (ImageCycleView) view.findViewById(R.id.ad_view);
			mAdView.setImageResources(mImageUrl, mAdCycleViewListener);
			mAdView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e("ShowBannerFailed", e.toString());
		}

	}

	/**
	 * Posts an empty body with an empty content type to Common.BANNER_URL when the network is up.
	 * Otherwise, or when the request fails, it falls back to banner.json.
	 */
	public void initBannerPager(){
		if(DingdingUtil.isNetworkAvailable(activity)){
			AsyncHttp.post(activity,Common.BANNER_URL,
					new ByteArrayEntity("".getBytes()),"",
					new BaseJsonHttpResponseHandler() {

						public void onFailure(int arg0, Header[] arg1,
											  Throwable arg2, String arg3, Object arg4) {
							GetBannerCache();
						}

						// The raw reply is parsed and shown first, then written to banner.json. A
						// reply that is not a JSON array throws before the write, so the cache
						// keeps its earlier contents.
						public void onSuccess(int arg0, Header[] arg1, String arg2, Object arg3) {
							try {
								mImageUrl = new ArrayList<String>();
								bannerData = new JSONArray(arg2);
								ShowBanner();
								// Written to the same path GetBannerCache reads from. The write
								// overwrites the whole file each time.
								String bannerCacheFile = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
								try {
									FileOutputStream fout = new FileOutputStream(bannerCacheFile+"/banner.json");
									byte[] bytes = arg2.getBytes();
									fout.write(bytes);
									fout.close();
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
								}
							}catch (Exception e){
								Log.e("GetSuccess", e.toString());
							}
						}

						// Returning null leaves the parsed-response argument of both callbacks
						// null. The callbacks work only from the raw response string.
						@Override
						protected Object parseResponse(String arg0, boolean arg1)
								throws Throwable {
							return null;
						}
					});
		}else {
			// No network: the cached banner is shown directly, without a request.
			GetBannerCache();
		}
	}

	/**
	 * Entry point used to reload the current city after it changes. It brings back the overlay,
	 * then fetches the detail for whatever city is now stored.
	 */
	public static void updateCityDetail() {
		inProgress(activity);
		getCityDetail();
	}
	/**
	 * Covers the page while data loads. Top padding of screen height plus the current scroll
	 * offset pushes the content below the visible area. For example, heightPixels 1920 and scrollY
	 * 300 give padding 2220.
	 */
	public static void inProgress(Activity activity){
		// Cancelable overlay with an empty message and no cancel listener.
		mProgressHUD = ProgressHUD.show(activity, "", true, true, null);
		BounceScrollView scrollView = (BounceScrollView)view.findViewById(R.id.ScrollView1);
		// The scroll view's single child is reset to full width and content height before the
		// padding is applied.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		scrollView.getChildAt(0).setLayoutParams(layoutParams);
		DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
		scrollView.getChildAt(0).setPadding(0,
				dm.heightPixels + scrollView.getScrollY(), 0, 0);
		// The scroll offset at the moment loading began is kept on MainActivity.
		MainActivity.scrollHeight = scrollView.getScrollY();
	}
	/**
	 * Ends a load: hides the overlay, scrolls back to the top and shows the activity's bottom bar.
	 * It is called both on success, from TimeConsumingTask, and from the failure paths.
	 */
	public static void doneProgress(){
		mProgressHUD.hide();
		BounceScrollView scrollView = (BounceScrollView)view.findViewById(R.id.ScrollView1);
		scrollView.smoothScrollToTop();
		activity.findViewById(R.id.main_activity_select_bar).setVisibility(View.VISIBLE);
	}
	/**
	 * Several conditions share one icon: two cloud kinds map to weather_2 and the three snow kinds
	 * to weather_10. A key must match the server's weather text exactly to get an icon.
	 */
	private void initWeatherIco(){
		try {
			weatherJsonObject.put("晴", R.drawable.weather_1);
			weatherJsonObject.put("少云", R.drawable.weather_2);
			weatherJsonObject.put("多云", R.drawable.weather_2);
			weatherJsonObject.put("阴", R.drawable.weather_3);
			weatherJsonObject.put("雾", R.drawable.weather_4);
			weatherJsonObject.put("小雨", R.drawable.weather_5);
			weatherJsonObject.put("中雨", R.drawable.weather_6);
			weatherJsonObject.put("大雨", R.drawable.weather_7);
			weatherJsonObject.put("雷阵雨", R.drawable.weather_8);
			weatherJsonObject.put("雨夹雪", R.drawable.weather_9);
			weatherJsonObject.put("小雪", R.drawable.weather_10);
			weatherJsonObject.put("中雪", R.drawable.weather_10);
			weatherJsonObject.put("大雪", R.drawable.weather_10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores each city name to city_id pair through DingdingData, so that getData(cityName) later
	 * returns the id. A missing "list", "city" or "city_id" throws to the caller.
	 */
	private static void loadCityList(JSONObject jsonObject) throws JSONException {

		Log.e("loadCityList", "start");
		JSONArray jsonArray = jsonObject.getJSONArray("list");
		JSONObject tmpJsonObject;
		for (int i = 0; i < jsonArray.length(); i++) {
			tmpJsonObject = jsonArray.getJSONObject(i);
			// A name that repeats in the list keeps the id of its last entry.
			DingdingData.writeData(tmpJsonObject.getString("city"), tmpJsonObject.getString("city_id"));
		}
		Log.e("loadCityList", "end");

	}
	/**
	 * Finds an id by a two-step lookup: the stored "city" name, then that name's stored id. An
	 * empty result means no city is chosen or the city list is not yet stored. The list then comes
	 * from city_list.data or from the network before any detail is fetched.
	 */
	public static void checkCityDetail(){
		// Final so that the network callback below can still test it after this method returns.
		final String city_id = DingdingData.getData(DingdingData.getData("city", activity), activity);
		if(!city_id.equals("")){//已经设置城市的情况
			Log.e("getCityDetail","start");
			getCityDetail();
		}else{//没设置城市
			String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
			final File cacheListDataFile = new File(cacheDataDirPath+"/city_list.data");
			if (cacheListDataFile.exists()){//缓存存在
				try {
					// The parsed list is kept on MainActivity.listJsonObject as well as written
					// into DingdingData.
					MainActivity.listJsonObject = new JSONObject(FileHandler.read(new File(cacheDataDirPath+"/city_list.data")));
					// Because no id was found, the fixed default city name is stored before
					// fetching, so getCityDetail looks up that city's id.
					loadCityList(MainActivity.listJsonObject);
					if (city_id.equals("")){
						DingdingData.writeData("city", "东京");
					}
					getCityDetail();
				} catch (JSONException e) {
					doneProgress();
					e.printStackTrace();
				}
			}else{//缓存不存在
				if(DingdingUtil.isNetworkAvailable(activity)){
					// Requests the city list as JSON. On failure the user gets a toast and the
					// overlay closes, because no detail can be loaded.
					AsyncHttp.post(activity, City.CITY_LIST_URL, City.sendPostCityList(),"application/json",
							new BaseJsonHttpResponseHandler() {
								@Override
								public void onFailure(int arg0, Header[] arg1,
													  Throwable arg2, String arg3, Object arg4) {
									DingdingDialog.showToast(activity.getApplicationContext(),
											"无法连接至网络");
									doneProgress();
									try {
										// Rethrowing the failure inside its own try only serves to
										// print its stack trace.
										throw arg2;
									} catch (Throwable e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onSuccess(int arg0, Header[] arg1, String arg2, Object arg3) {
									Log.e("onSuccess", "in");
									try {
										// A parse failure here goes to the catch below, which
										// closes the overlay and skips the cache write.
										MainActivity.listJsonObject = new JSONObject(arg2);
										loadCityList(MainActivity.listJsonObject);
										// When no city is shown yet and location has found one,
										// that city's detail object from LocationService is shown
										// directly, with no detail request.
										if (MainActivity.city.equals("")&&!LocationService.city.equals("")){
											loadCityDetail(LocationService.cityJsonObject);
										}else{
											// Otherwise the default city is stored if none has an
											// id yet, and the detail is fetched over the network.
											if (city_id.equals("")){
												DingdingData.writeData("city", "东京");
											}
											getCityDetail();
										}
									}catch (JSONException e){
										// A reply that cannot be read or shown is not saved
										// as the cache.
										doneProgress();
										return;
									}

									try {
										// The raw list reply becomes city_list.data, so later
										// starts without a stored city take the cache branch
										// above.
										FileOutputStream fout = new FileOutputStream(cacheListDataFile);
										byte[] bytes = arg2.getBytes();
										fout.write(bytes);
										fout.close();
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}

								@Override
								protected Object parseResponse(String arg0, boolean arg1)
										throws Throwable {
									return null;
								}
							});
				}else{
					doneProgress();
					DingdingDialog.showToast(activity.getApplicationContext(),
							"无法连接至网络");
				}
			}
		}
	}
	/**
	 * A null object is ignored and leaves the overlay up. The keys read below must all be present,
	 * since each getX throws JSONException, and the application setters that ran before the
	 * failing key keep their new values.
	 */
	public static void loadCityDetail(JSONObject jsonObject) throws JSONException {
		if (jsonObject!=null){
			JSONArray test_keys = new JSONArray();
			// Key names are collected only to be logged.
			Iterator<?> it = jsonObject.keys();
			while(it.hasNext()){
				test_keys.put(it.next());
			}
			Log.e("getCityDetail get jsonObject", test_keys.toString(4));
			Log.e("getCityDetail get weather", jsonObject.getJSONObject("weather").toString(4));

			// Each field is copied into DataApplication first. The view setters called at the end
			// read them back from there, not from jsonObject.
			application.setCity(jsonObject.getString("city"));

			JSONArray cityimg = jsonObject.getJSONArray("images");
			if (cityimg.length()>0){
				// Only the first city image is used. With an empty "images" array, the previous
				// city image stays in DataApplication.
				application.setCityImage(cityimg.getString(0));
			}
			application.setCityAttraction(jsonObject.getJSONArray("attraction"));
			application.setLocalitys(jsonObject.getJSONArray("localitys"));
			application.setCityDish(jsonObject.getJSONArray("dish"));
			application.setCityArticle(jsonObject.getJSONObject("article"));
			application.setNearby(jsonObject.getString("nearby"));
			application.setNearby_type(jsonObject.getString("nearby_type"));
			Log.e("loadDetail", jsonObject.getString("nearby_type"));
			// When the detail is for the city the device is in, nearby_type is forced to "normal",
			// whatever the server sent.
			if (jsonObject.getString("city").equals(LocationService.city)){
				application.setNearby_type("normal");
				Log.e("loadDetail", application.getNearby_type());
			}

			// Condition text comes from the "wather" key. Temperature gets a degree sign, so "25"
			// is stored as "25℃".
			application.setCity_weather(jsonObject.getJSONObject("weather").getString("wather"));
			application.setCity_temperature(jsonObject.getJSONObject("weather").getString("temperature")+"℃");
			JSONArray labelJsonArray = jsonObject.getJSONArray("lables");


			// Tips and search keys are stored before the labels are copied, so all of them are in
			// place before any view is drawn.
			application.setTips(jsonObject.getJSONArray("tip"));
			application.setSearch_keys(jsonObject.getJSONArray("search_keys"));

			ArrayList<String> labelArrayList = new ArrayList<String>();
			for (int i=0;i<labelJsonArray.length();i++){
				labelArrayList.add(labelJsonArray.getString(i));
			}
			application.setCityLabel(labelArrayList);

			EatFragment.isLoad = 0;

			// Views are drawn only after every field is stored. setCityBackgroundImg starts the
			// image chain that ends by dismissing the overlay.
			setCityBackgroundImg();
			setCityInfoView(application.getNearby_type(),jsonObject.getString("nearby"));
			setDishsView();
			setScenicSpotsView();
			setArticleView();
		}

	}
	/**
	 * Returns a bitmap for a URL. A file named after the last URL segment, placed under the cache
	 * directory path, serves as a disk cache.
	 */
	public static Bitmap getNetBitmap(String url_str){
		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
		String[] url_segment = url_str.split("/");
		String file_name = url_segment[url_segment.length-1];
		String file_path=cacheDataDirPath+file_name;
		File file = new File(file_path);
		Bitmap bitmap = null;
		if (file.exists()){
			// A cached file is decoded without checking that it still matches the URL.
			bitmap =  BitmapFactory.decodeFile(file.getPath());
		}else{
			try {
				// A failed download, or a null bitmap from returnBitMap, throws inside this try.
				// The method then returns null or an unsaved bitmap.
				bitmap = DingdingUtil.returnBitMap(url_str);
				FileOutputStream outputStream = new FileOutputStream(file_path);
				bitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
				outputStream.flush();
				outputStream.close();
			}catch (Exception e){
				Log.e("getNetBitmap", e.toString());
			}
		}
		return bitmap;
	}
	/**
	 * Uses cached background layers for this image URL when ImageProcessing has them. Otherwise
	 * the plain image is loaded into every layer and FastBlurTask is started through message 3.
	 */
	public static void setCityBackgroundImg(){
		String img_url = application.getCityImage();
		imageProcessing = new ImageProcessing();
		// The cache is looked up by image URL and layer count, the same key FastBlurTask later
		// stores under.
		bitmapArrayList = imageProcessing.checkImagesCache(activity.getApplicationContext(), background_num, img_url);
		// Cache miss. Both layers show the unblurred image until the blur task sends message 1.
		if (bitmapArrayList==null){
			for (int i =0;i<background_num;i++){
				ImageView imgView=(ImageView)view.findViewById(city_background[i]);
				ImageLoader.getInstance().displayImage(img_url,
						imgView,DingDingOptions.options_city_background);
			}
			Message msg_show_blur =new Message();
			msg_show_blur.what=3;
			mHandler.sendMessage(msg_show_blur);
		}else{
			Log.e("checkImagesCache", "success");
			// Cache hit: message 2 puts the cached bitmaps in place and starts the short task that
			// dismisses the overlay.
			Message msg_show_blur =new Message();
			msg_show_blur.what=2;
			mHandler.sendMessage(msg_show_blur);
			imageProcessing = null;
		}
	}
	/**
	 * Shows the last saved city detail when the request fails or the device is offline. A missing
	 * or unreadable file only closes the overlay, so the page keeps whatever it showed before.
	 */
	public static void getCacheCityDetail() {
		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
		final File cachedetailDataFile = new File(cacheDataDirPath+"/city_detail.data");
		if (cachedetailDataFile.exists()) {
			JSONObject jsonObject = null;
			try {
				// A JSONException from loadCityDetail, such as a missing key, is caught here too
				// and closes the overlay.
				jsonObject = new JSONObject(FileHandler.read(new File(cacheDataDirPath+"/city_detail.data")));
				Log.e("getCacheCityDetail get jsonObject", "hit cache success");
				loadCityDetail(jsonObject);
			}catch (JSONException e) {
				Log.e("getCache","1");
				doneProgress();
				e.printStackTrace();
			}
		}else{
			// No saved detail exists yet, so only the overlay is closed.
			doneProgress();
			Log.e("getCacheCityDetail", "city detail cache is missing");
		}
	}
	/**
	 * Fetches the detail for the stored city's id and caches the raw reply as city_detail.data. On
	 * first entry it also starts a thread that, after location resolves, may offer to switch
	 * cities (message 4) or fetch the default city (message 5).
	 */
	public static void getCityDetail(){
		Log.e("getCityDetail", "start");
		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(activity.getApplicationContext(),"Sjtravel/DataCache/").getAbsolutePath();
		final File cachedetailDataFile = new File(cacheDataDirPath+"/city_detail.data");
		if(DingdingUtil.isNetworkAvailable(activity)){
			// MainActivity.firstinBoolean is static and cleared here, so the location check runs
			// only once per process.
			if (MainActivity.firstinBoolean){
				MainActivity.firstinBoolean=false;
				new Thread(new Runnable() {
					public void run() {
						Log.e("Thread", "wait 3000 get LocationService result");
						int clock = 0;
						// Polls LocationService.request_status once a second. The clock reads
						// 1000, 2000, 3000, 4000 after each sleep and the loop stops at 4000 >
						// 3000, so the wait is at most about four seconds.
						while(true){
							if (LocationService.request_status){
								break;
							}else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								clock +=1000;
								Log.e("Thread", "waitted 1000");
								if (clock>3000){
									break;
								}
							}
						}
						Log.e("Thread", "wake up");
						Message msg_show_Location =new Message();
						// A located city with an id in the stored city list gets message 4 after a
						// further 6 s. A located city not in the list sends no message.
						if (!LocationService.city.equals("")){
							if(!DingdingData.getData(LocationService.city,activity).equals("")){
								Log.e("Thread", "wait 10000 action LocationService");
								try {
									Thread.sleep(6000);
								} catch (InterruptedException e3) {
									e3.printStackTrace();
								}
								msg_show_Location.what=4;
								mHandler.sendMessage(msg_show_Location);
							}
						}else {
							// Location gave no city: message 5 makes sure some city has an id and
							// fetches its detail.
							msg_show_Location.what=5;
							mHandler.sendMessage(msg_show_Location);
						}

					}
				}).start();
			}

			// The id is read again here rather than passed in, so a default city stored just
			// before the call is the one fetched.
			String city_id = DingdingData.getData(DingdingData.getData("city",activity),activity);
			AsyncHttp.post(activity, City.CITY_DETAIL_URL,City.sendPostCityDetail(city_id),
					"application/json",new BaseJsonHttpResponseHandler() {
						@Override
						public void onFailure(int arg0, Header[] arg1,
											  Throwable arg2, String arg3, Object arg4) {
							// Falls back to the saved detail and tells the user the connection
							// failed.
							getCacheCityDetail();
							DingdingDialog.showToast(activity.getApplicationContext(),
									"网络连接失败");
							try {
								throw arg2;
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onSuccess(int arg0, Header[] arg1, String arg2, Object arg3) {
							JSONObject jsonObject  = null;
							try {
								// An unreadable reply, or one missing a key that loadCityDetail
								// needs, goes to the catch below and is never written to
								// city_detail.data.
								jsonObject = new JSONObject(arg2);
								Log.e("getCityDetail", "get");
								loadCityDetail(jsonObject);
							} catch (JSONException e) {
								Log.e("JsonLog", e.toString());
								// An unreadable reply is handled as a failed request, and is not
								// saved over the last good one.
								getCacheCityDetail();
								return;
							}
							Log.e("onSuccess", "1");
							try {
								Log.e("onSuccess", "w");
								// Only a reply that was parsed and shown reaches this write, which
								// replaces the whole cache file.
								FileOutputStream fout = new FileOutputStream(cachedetailDataFile);
								byte[] bytes = arg2.getBytes();
								fout.write(bytes);
								fout.close();

							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							Log.e("onSuccess", "done");

						}

						@Override
						protected Object parseResponse(String arg0, boolean arg1)
								throws Throwable {
							return null;
						}
					});
		}else{
			getCacheCityDetail();
			DingdingDialog.showToast(activity.getApplicationContext(),
					"无法连接至网络");
		}
	}
	/**
	 * Draws weather and the map or subway entry for the current city, and records that city as the
	 * chosen one. MainActivity.city_index must contain the city, since its "type" is read without
	 * a null check.
	 */
	public static void setCityInfoView(String nearby_type,String nearby) throws JSONException{
		TextView view = (TextView)IndexFragment.view.findViewById(R.id.city_nearby);
		TextView city_weather = (TextView)IndexFragment.view.findViewById(R.id.city_weather);
		ImageView city_weather_image = (ImageView)IndexFragment.view.findViewById(R.id.city_weather_image);

		// Condition and temperature are joined by a space, for example condition, space, "25℃".
		city_weather.setText(application.getCity_weather()+" "+application.getCity_temperature());
		// The weather text is looked up among the keys registered in initWeatherIco. An unlisted
		// condition shows no icon.
		city_weather_image.setImageResource(weatherJsonObject.optInt(application.getCity_weather()));
		// From here the loaded city counts as chosen: it is saved under "city" and used by later
		// checkCityDetail and getCityDetail calls.
		MainActivity.city = application.getCity();
		DingdingData.writeData("city", application.getCity());

		// The city's entry in MainActivity.city_index decides whether the transit entry is
		// labelled for a subway or for a map.
		JSONObject local_city = MainActivity.city_index.get(MainActivity.city);

		TextView city_map = (TextView)IndexFragment.view.findViewById(R.id.city_path);
		if (local_city.getString("type").equals("subway")){
			city_map.setText("地铁");
			Drawable topDrawable = activity.getResources().getDrawable(R.drawable.subway_icon);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size first. Without this the icon would have empty bounds.
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
			city_map.setCompoundDrawables(null, topDrawable, null, null);
		}else{
			city_map.setText("地图");
			Drawable topDrawable = activity.getResources().getDrawable(R.drawable.city_path_icon);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
			city_map.setCompoundDrawables(null, topDrawable, null, null);
		}

		setCity();
	}

	/**
	 * Writes MainActivity.city into both the top bar label and the in-page city label.
	 */
	protected static void setCity() {
		TextView textView1 = (TextView) view.findViewById(R.id.city_current);
		TextView textView2 = (TextView) view.findViewById(R.id.city_current_text);
		textView1.setText(MainActivity.city);
		textView2.setText(MainActivity.city);
	}

	/**
	 * Fills the four dish tiles from the first four entries of the city's dish list. With fewer
	 * than four dishes nothing is written and the container's visibility is left as it is.
	 */
	public static void setDishsView() throws JSONException{
		int[] city_foods_text = {R.id.food_title1,R.id.food_title2,R.id.food_title3,R.id.food_title4};
		int[] city_foods_img = {R.id.food_img1,R.id.food_img2,R.id.food_img3,R.id.food_img4};
		JSONArray city_dishes = application.getCityDish();
		TextView foodTextView;
		ImageView foodImageView;
		LinearLayout dishsLayout = (LinearLayout)view.findViewById(R.id.foods_container);

		// Images are requested at half the screen width. For width 1080, each URL gets the suffix
		// "@540w_540h_100q".
		int image_width = MainActivity.width/2;
		if (city_dishes.length()>=4){
			dishsLayout.setVisibility(View.VISIBLE);
			for (int i=0;i<4;i++){
				foodTextView =(TextView)view.findViewById(city_foods_text[i]);
				foodImageView = (ImageView)view.findViewById(city_foods_img[i]);
				JSONObject dish = city_dishes.getJSONObject(i);
				foodTextView.setText(dish.getString("name"));
				foodImageView.setOnClickListener(new TSClick(i, 10, activity, dish.getString("name")));
				// Each dish needs a "name" and a non-empty "images" array. Only the first image is
				// used.
				ImageLoader.getInstance().displayImage(String.format("%s@%dw_%dh_100q",
						dish.getJSONArray("images").getString(0),
						image_width,
						image_width)
						,foodImageView,DingDingOptions.options_placeholder1);
			}
		}

	}

	/**
	 * Same layout as setDishsView for attractions, except that fewer than four entries hide the
	 * whole section.
	 */
	public static void setScenicSpotsView() throws JSONException{
		int[] city_jd_text = {R.id.jd_title1,R.id.jd_title2,R.id.jd_title3,R.id.jd_title4};
		int[] city_jd_img = {R.id.jd_img1,R.id.jd_img2,R.id.jd_img3,R.id.jd_img4};
		JSONArray city_attraction = application.getCityAttraction();
		TextView jdTextView;
		ImageView jdImageView;
		LinearLayout scenicspotsLayout = (LinearLayout)view.findViewById(R.id.scenicspots_container);
		int image_width = MainActivity.width/2;
		// Exactly the first four entries are shown. Extra attractions are reachable only through
		// the list screen opened from jd_more1.
		if (city_attraction.length()>=4){
			scenicspotsLayout.setVisibility(View.VISIBLE);
			for (int i=0;i<4;i++){
				jdTextView =(TextView)view.findViewById(city_jd_text[i]);
				jdImageView = (ImageView)view.findViewById(city_jd_img[i]);
				JSONObject attraction = city_attraction.getJSONObject(i);
				jdTextView.setText(attraction.getString("name"));
				jdImageView.setOnClickListener(new TSClick(i, 7, activity, attraction.getString("name")));
				ImageLoader.getInstance().displayImage(String.format("%s@%dw_%dh_100q",
						attraction.getJSONArray("images").getString(0),
						image_width,
						image_width)
						,jdImageView,DingDingOptions.options_placeholder1);
			}
		}else{
			scenicspotsLayout.setVisibility(View.GONE);
		}

	}
	/**
	 * Click handler that opens ArticleDetailActivity for one entry of the current city's article
	 * list. The index is fixed at construction, but the list is read at click time, so the click
	 * follows the city loaded at that moment.
	 */
	public static class raiderClick implements View.OnClickListener{
		private int current_index;
		public raiderClick(int i) {
			this.current_index = i;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, ArticleDetailActivity.class);
			JSONObject tmp_raider = null;
			try {
				// current_index must be within the article "list" array. A JSONException only
				// logs, and no page is opened.
				tmp_raider = (JSONObject) IndexFragment.application.getCityArticle().getJSONArray("list").get(current_index);
				intent.putExtra("article_id", tmp_raider.getString("article_id"));
				intent.putExtra("article_title",tmp_raider.getString("title"));
				intent.putExtra("abstract",tmp_raider.getString("abstract"));
				// The cover URL gets a 100x100 suffix before it is passed on.
				intent.putExtra("cover",tmp_raider.getString("cover")+"@100w_100h.jpg");
				activity.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Empties the article rows and hides the whole article section, so it stays hidden after every
	 * city load.
	 */
	public static void setArticleView()throws JSONException{
		LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.raiders_container);
		LinearLayout raiderLayout = (LinearLayout) view.findViewById(R.id.raiders_list);
		raiderLayout.removeAllViews();

		parentLayout.setVisibility(View.GONE);
	}
	/**
	 * Main message switch for the page. Worker threads and tasks post numbered messages here so
	 * that view changes, dialogs and new requests run on the handler's looper thread.
	 */
	static Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			/***
			 * MSG_INIT_IMG
			 */
			if (msg.what==0){
				// Message 0: shows only layer 0, which FastBlurTask sends once the original image
				// has loaded and before blurring starts.
				for (int i =0;i<background_num;i++){
					if (i==0){
						view.findViewById(city_background[i]).setVisibility(View.VISIBLE);
					}else{
						view.findViewById(city_background[i]).setVisibility(View.GONE);
					}
				}

			}
			/***
			 * SHOW_BLUR_IMG
			 */
			else if (msg.what==1){
				// Message 1: puts the bitmaps from background_img into the layers, shows layer 0
				// and starts the one-second task that closes the overlay.
				for (int i =0;i<background_num;i++){
					((ImageView)view.findViewById(city_background[i])).setImageBitmap(background_img[i]);
					if (i==0){
						view.findViewById(city_background[i]).setVisibility(View.VISIBLE);
					}else{
						view.findViewById(city_background[i]).setVisibility(View.GONE);
					}
				}
				new TimeConsumingTask().execute();
			}else if (msg.what==2){
				// Message 2: same as message 1, but with the bitmaps from the image cache.
				for (int i =0;i<background_num;i++){
					((ImageView)view.findViewById(city_background[i])).setImageBitmap(bitmapArrayList.get(i));
					if (i==0){
						view.findViewById(city_background[i]).setVisibility(View.VISIBLE);
					}else{
						view.findViewById(city_background[i]).setVisibility(View.GONE);
					}
				}
				new TimeConsumingTask().execute();
			}else if (msg.what==3){
				// Message 3: starts the blur on a worker thread after the plain image has been
				// assigned.
				new FastBlurTask().execute();
			}
			else if (msg.what==4){
				// Message 4: no dialog when the stored city already equals the located one.
				// Otherwise the user is asked whether to switch.
				if (DingdingData.getData("city",activity).equals(LocationService.city)){

				}else{
					DingdingDialog.popDialogMessage(activity,
							"检测到你当前位于"+LocationService.city+"，是否切换到该城市？",
							new Handler(){
								@Override
								public void handleMessage(Message msg) {
									// Accepting loads the located city's detail object held by
									// LocationService directly, without a new request.
									if (msg.what == ActionCode.ACTION_MSSAGE_ACCEPT){
										try {
											DingdingDialog.closeWaitDialogWithBg();
											loadCityDetail(LocationService.cityJsonObject);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}else if (msg.what == ActionCode.ACTION_MSSAGE_CANCEL){
										DingdingDialog.closeWaitDialogWithBg();
									}
								}
							},"立即切换","稍后选择",true,true);
				}
			}else if (msg.what==5){
				// Message 5: if the stored city has no id, the default city is stored first.
				// Either way the detail is fetched again.
				if (DingdingData.getData(DingdingData.getData("city",activity),activity).equals(""))
				{
					DingdingData.writeData("city", "东京");
					getCityDetail();
				}else{
					getCityDetail();
				}
			}else if (msg.what==6){
				// Message 6, sent 5 s after the first inflation: refreshes the login.
				LoginActivity.updateLogin(activity);
			}else if (msg.what==7){
				// Message 7, 5 s after message 6: syncs local data, then runs the update check.
				LoginActivity.syncLoaclDate(activity);
				SettingActivity.checkUpdate(activity,null,true);
			}
		}
		
	};
	/**
	 * Keeps the overlay up for one more second after the background is set. It then dismisses the
	 * overlay on the UI thread and shows the city-choice tip through TipsView.
	 */
	static class TimeConsumingTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 在此进行耗时操作
			try {
				// Only this sleep runs off the UI thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			doneProgress();
			TipsView.show(activity, 0, "TIP_HOMEPAGE_CITYCHOOSE", null);
			super.onPostExecute(result);
		}

		/**
		 * Cancels the task when a dialog it is registered with is cancelled.
		 */
		public void onCancel(DialogInterface dialog) {
			// 在此将AsyncTask任务取消
			this.cancel(true);
		}
	}

	/**
	 * Loads the city image synchronously, keeps a sharp copy for layer 0 and blurred copies for
	 * the other layers, then sends message 1. It stores the full set in the image cache when every
	 * layer was made.
	 */
	static class FastBlurTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

		/**
		 * Read on the UI thread in onPreExecute, so the worker never reads DataApplication itself.
		 */
		private String org_img_url;

		@Override
		protected void onPreExecute() {
			org_img_url = application.getCityImage();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 在此进行耗时操作
			//读取图片
			if (!org_img_url.equals("")) {
				// An empty URL skips all of this, only logs, and sends no message.
				Bitmap img_org = ImageLoader.getInstance().loadImageSync(org_img_url);
				int clock=0;
				// loadImageSync is retried every 200 ms. Once the accumulated wait passes 10000 ms
				// the task returns without sending message 1, and only the progress overlay is
				// dismissed.
				while (img_org==null){
					Log.e("doInBackground", "Wait 200");
					try {
						Thread.sleep(200);
						clock += 200;
						// The clock passes 10000 after 51 waits of 200 ms. doneProgress is posted
						// to mHandler because it touches views.
						if (clock>10000){
							Log.e("doInBackground", "Wait > 10000 , break out");
							mHandler.post(new Runnable() {
								public void run() {
									doneProgress();
								}
							});
							return null;
						}
					} catch (Exception e) {
						Log.e("doInBackground", e.toString());
					}
					img_org  = ImageLoader.getInstance().loadImageSync(org_img_url);
				}
				// Layer 0 is shown as soon as the image is available, before the slower resize and
				// blur.
				Message msg_show_init =new Message();
				msg_show_init.what=0;
				mHandler.sendMessage(msg_show_init);
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				ImageProcessing imageProcessing = new ImageProcessing();
				try {
					img_org = imageProcessing.resizeImage(img_org, MainActivity.width, MainActivity.height,true);
					Log.e("doInBackground", "high quality " + img_org.getWidth() + "x" + img_org.getHeight());
					// Slot 0 always holds the unblurred, high quality image. Slots 1 to
					// background_num-1 hold blurred copies made from a second, lower quality
					// resize.
					background_img[0] = img_org;
					bitmaps.add(0, img_org);
					img_org = imageProcessing.resizeImage(img_org, MainActivity.width, MainActivity.height,false);
					Log.e("doInBackground", "Begin FastBlur (sdk vsersion "+ Build.VERSION.SDK_INT+")" + img_org.getWidth() + "x" + img_org.getHeight());
					// With background_num 2 this runs once, producing a single blurred layer.
					for (int i =1;i<background_num;i++){
						long startMs = System.currentTimeMillis();
						// Blur radius is 12 on SDK 14 and below and 8 above it.
						int radius = 12;
						if (Build.VERSION.SDK_INT > 14){
							radius = 8;
						}
						Bitmap img = imageProcessing.blurImage(activity, img_org, radius);
						Log.e("ImageBlur(sdk vsersion "+ Build.VERSION.SDK_INT+")", "background image "+i+"["+(System.currentTimeMillis()-startMs)+"ms]");
						background_img[i] = img;
						bitmaps.add(i, img);
					}
					Log.e("doInBackground", "dismiss");
				}catch (Exception e){
					Log.e("doInBackground", "BlurErr " + e.getMessage());
				}
				// Sent even when resizing or blurring threw, so the handler shows whatever
				// background_img holds and still closes the overlay.
				Message msg_show_blur =new Message();
				msg_show_blur.what=1;
				mHandler.sendMessage(msg_show_blur);

				// Only a complete set is cached. With background_num 2 that means the sharp image
				// plus one blurred copy, so a partial result never becomes a later cache hit.
				if (bitmaps.size()==background_num){
					// Stored under the original URL, the same key setCityBackgroundImg passes to
					// checkImagesCache.
					if (imageProcessing.setImagesCache(activity.getApplicationContext(), bitmaps, org_img_url)){
						Log.e("setImagesCache", "success");
					}
				}else{
					Log.e("setImagesCache", "size < "+background_num);
				}
				imageProcessing = null;
			}else{
				// No image URL: the task only logs, and message 1 is not sent.
				Log.e("doInBackground", "org_img_url is null");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		public void onCancel(DialogInterface dialog) {
			// 在此将AsyncTask任务取消
			this.cancel(true);
		}
	}

}
