/*
 * Hosts the app's four tabs (index, search, want-eat, mine) in a ViewPager driven by a bottom bar
 * of TextViews. onCreate reads the push preference, stores screen metrics in static fields, loads
 * a city index from an asset, builds the pager, starts push and the location service, and
 * configures the image loader and a faster scroller. Each tab view's pagerClick calls setCurrent
 * to restyle the bar, then switches the page and refreshes that fragment. onActivityResult sorts
 * results by request code: 1 for a city change, 3 for login, 10000 for leaving search, and
 * otherwise a coupon result code. The back key first cancels an open search and otherwise needs a
 * second press within 2 seconds to exit. Static fields such as city, width, px and city_index are
 * shared with the fragments.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.FixedSpeedScroller;
import com.sydenex.sjtravel.util.MessageManager;
import com.sydenex.sjtravel.util.MyReceiver;
import com.sydenex.sjtravel.util.NotificationUtil;
import com.sydenex.sjtravel.view.LocationService;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity{

	
	private MyReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.sydenex.sjtravel.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TITLE = "title";
	
	public static JSONObject listJsonObject;
	
	/**
	 * city is compared with the stored "city" value to detect a change of city, in tab clicks and
	 * in onActivityResult.
	 */
	public static String city = "",DeviceId = "";
	public static String Version = "",ChannelName = "";
	/**
	 * Time of the last back press that showed the exit toast, in milliseconds; it starts at 0, so
	 * the first press always shows the toast.
	 */
	private long mExitTime;
	
	public static Boolean firstinBoolean = true;
	public static Boolean checkBoolean = true;
	
	/**
	 * Stays "open" unless the stored "push" preference is exactly "close".
	 */
	public static  String push = "open";
	
	//滑动容器
	ViewPager mPager;
	//滑动内容
	SlidePagerAdapter mPagerAdapter;
	
	/**
	 * Filled in onCreate; px is 15 dp converted to pixels and rounded.
	 */
	public static int width = 0;
	public static int height = 0;
	public static int px = 0;
	public static int scrollHeight = 0;
	
	/**
	 * Maps each city's "name" to its JSON entry; rebuilt by LocalCityInfo and queried statically
	 * through CityCheck.
	 */
	public static HashMap<String,JSONObject> city_index = new HashMap<String,JSONObject>();
	
	/**
	 * Must match the length of the tab arrays and the cases in getItem; each tab index is 0 to 3.
	 */
	static final int NUM_ITEMS = 4;
	//pagers 
	public int[] pagers = {R.id.index_pager,R.id.search_pager,R.id.eat_pager,R.id.mine_pager}; 
	/**
	 * Parallel to pagers: entry i is the normal icon of tab i, and pager_bg_active holds the
	 * selected icon.
	 */
	public int[] pager_bg = { R.drawable.index , R.drawable.search, R.drawable.weat , R.drawable.mine};
	public int[] pager_bg_active = { R.drawable.index_active, R.drawable.search_active, R.drawable.weat_active,
			R.drawable.mine_active };
	
	private boolean back_click = false ;
	public Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Because the field is static, it is reset only to "close" here and never back to "open".
		if( DingdingData.getData("push", MainActivity.this).equals("close") ){
			push = "close";
		}
		
		DisplayMetrics dm = new DisplayMetrics();  //获取屏幕分辨率
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        width = dm.widthPixels;       //获得屏幕宽度
        height = dm.heightPixels;         //获得屏幕高度
        // Adding 0.5 before the cast rounds to nearest: density 1.5 gives 22.5 + 0.5 = 23, and
        // density 2.0 gives 30.5, cast to 30.
        px = (int) ( 15.0 * getResources().getDisplayMetrics().density + 0.5 );
		
		
		LocalCityInfo();
		
		// The pager must exist before setViewPagerScrollSpeed runs, since the new scroller is
		// built from mPager's context.
		mPager = (ViewPager)findViewById( R.id.pager );
		mPagerAdapter = new SlidePagerAdapter( getSupportFragmentManager() );
		mPager.setAdapter( mPagerAdapter );
		//keep fragment life
		mPager.setOffscreenPageLimit(NUM_ITEMS);
		
		
		registerMessageReceiver();
		// Started here and stopped only in the double-back exit path of onKeyDown.
		startService(new Intent(getApplicationContext(),LocationService.class));
		initImageLoader();
		/**
		 * Make the ViewPager faster
		 */
		setViewPagerScrollSpeed();
		
		
		// Maximum heap in KB, used only for the log line.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        Log.i("TAG", "Max memory is " + maxMemory + "KB");
		bindEvent();
		
	}
	
	private void registerMessageReceiver() {
		// Initializes the push SDK with this activity.
		Log.d("GetuiSdkDemo", "initializing sdk...");
		// 应用启动请初始化推送
		PushManager.getInstance().initialize(this);
		return ;
	}
	
	private void LocalCityInfo(){
		city_index.clear();
		// Lines are joined without separators, which JSON parsing tolerates. If the asset can't be
		// read the string is empty, parsing throws, and city_index stays empty.
		String city_info = "";
		StringBuilder stringBuilder = new StringBuilder();
		try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    getAssets().open("city_info.json")));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		city_info = stringBuilder.toString();
		try {
			JSONArray info_array = new JSONArray(city_info);
			// An entry without "name" throws out of the loop, keeping only the cities before it; a
			// repeated name keeps its last entry.
			for( int i = 0;i < info_array.length();i++ ){
				JSONObject city_json = info_array.getJSONObject(i);
				String city_name = city_json.getString("name");
				Log.e("city name ",city_name);
				city_index.put(city_name, city_json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	//判断是否存在该城市信息
	public static boolean CityCheck(String city_name){
		// Exact, case-sensitive match against the "name" values loaded from the asset.
		return city_index.containsKey(city_name);
	}
	
	private void initImageLoader() {
		// Disk cache lives in "Sjtravel/Cache" below the app's own cache directory and is never
		// trimmed by size.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "Sjtravel/Cache");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				                                                      .threadPoolSize(3)
				                                                      .threadPriority(Thread.NORM_PRIORITY - 1)
				                                                      .denyCacheImageMultipleSizesInMemory()
				                                                      .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				                                                      .memoryCacheSize(2 * 1024 * 1024)
				                                                      .memoryCacheSizePercentage(13)
				                                                      .diskCache(new UnlimitedDiscCache(cacheDir))
				                                                      .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				                                                      .writeDebugLogs()
				                                                      .build();
		// The image loader must be initialized before any fragment displays an image through it.
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * 用于初始化绑定事件
	 */
	public void bindEvent(){
		
		// Each tab view gets its own listener carrying its index, which selects the case in
		// onClick.
		for( int i = 0;i < pagers.length;i++ ){
			findViewById( pagers[i] ).setOnClickListener(new pagerClick( i ));
		}
	}
	
	public class pagerClick implements View.OnClickListener{
		private int current_index;
		
		public pagerClick(int index) {
			current_index = index;
		}
		@Override
		public void onClick(View v) {
			// Every case restyles the bar, logs an analytics event and switches the page. Search
			// rebuilds its view only when the city differs from SearchFragment.city, want-eat
			// refreshes after switching, and index 3 or any higher index refreshes Mine before
			// switching.
			switch( current_index ){
			case 0:setCurrent(0);
				   //Index_Fragment
				   MobclickAgent.onEvent(activity, "IndexFragmentClick");
				   mPager.setCurrentItem(current_index );
				   break;
			case 1:setCurrent(1);
					MobclickAgent.onEvent(activity, "SearchFragmentClick");
					if( !city.equals(SearchFragment.city) ){
						SearchFragment.updateView(mPager.getChildAt(1), IndexFragment.application.getCityDish(), IndexFragment.application.getSearch_keys(),city,activity);
					}
					mPager.setCurrentItem(current_index );
				   //Search_Fragment 
				   break;
			case 2:setCurrent(2);
				   //WantEatFragment
				  MobclickAgent.onEvent(activity, "WantEatFragmentClick");
				  mPager.setCurrentItem(current_index );
				  EatFragment.setView(activity);
				  break;
			default:setCurrent(3);
					//MineFragment 
					MobclickAgent.onEvent(activity, "MineFragmentClick");
					MineFragment.initView(MainActivity.this, mPager.getChildAt(3));
					mPager.setCurrentItem(current_index );
				   break;
			}
		}
	}
	
	/**
	 * The selected tab gets orange text and its active icon; the others get gray text and their
	 * normal icon, except tab 3, which shows mine_note while MessageManager reports a new message.
	 */
	private void setCurrent(int current_index){
		for( int i = 0;i < pagers.length;i++ ){
			TextView textView = (TextView)findViewById( pagers[i] );
			Drawable drawable;
			if( current_index == i ){
				//set text color
				textView.setTextColor( Color.rgb(235, 83, 41) );
				drawable = this.getResources().getDrawable( pager_bg_active[i] );
			}else{
				textView.setTextColor( Color.rgb(69,75, 83) );
				drawable = this.getResources().getDrawable( pager_bg[i] );
				if( MessageManager.HasNewMessage(activity.getApplicationContext(), activity) && i == 3 ){
					drawable = this.getResources().getDrawable(R.drawable.mine_note);
				}
			}
			// setCompoundDrawables draws nothing unless bounds are set, so they are taken from the
			// drawable's minimum size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, drawable, null, null);
		}
	}
	
	

	/**
	 *  The adapter to slide 
	 * */
	public class SlidePagerAdapter extends FragmentPagerAdapter{

		public SlidePagerAdapter( FragmentManager fm) {
			super( fm );
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if( position == 0 ){
				fragment = new IndexFragment();
			}else if( position == 1 ){
				fragment = new SearchFragment();
			}else if( position == 2 ){
				fragment = new EatFragment();
			}else{
				fragment = new MineFragment();
			}
			return fragment;
		}
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}
	//more fast
	public void setViewPagerScrollSpeed(){
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext());
			mScroller.set(mPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Runs only when the stored city differs from the static city; if they match, request 1
		// does nothing.
		if( requestCode == 1 ){
			//change the city value
			if( !city.equals( DingdingData.getData("city",activity) )) {
				// The stored city name is itself the key for its id: if "city" holds a name N,
				// getData(N) returns N's id, and an empty id means the city is not open.
				String city_id = DingdingData.getData( DingdingData.getData("city",activity), activity);
				if( city_id.equals("") ){
					//城市未开放
					Log.e("Main onActivityResult", city_id);
					IndexFragment.doneProgress();
					DingdingDialog.showAttend(activity);
				}else if( resultCode == ActionCode.ACTION_CHOOSE_CITY ){
					//需要更换城市
					activity.findViewById( R.id.test1 ).setVisibility( View.GONE );
					activity.findViewById( R.id.main_activity_select_bar ).setVisibility( View.INVISIBLE );
					//设置城市
					Animation slide_up = AnimationUtils.loadAnimation( activity,R.anim.slide_up_im );
					slide_up.setFillAfter(true);
					// setFillAfter keeps the view where the slide ends instead of snapping back.
					activity.findViewById(R.id.test1).startAnimation( slide_up );
					
					activity.findViewById(R.id.current_city_top).setVisibility(View.GONE);
					activity.findViewById(R.id.top_moreTags).setVisibility(View.GONE);
					IndexFragment.updateCityDetail();
				}
			}
		}else if( requestCode == 3 ){
			//处理登陆
			//不一定要登陆之后才切换界面
			if( resultCode != RESULT_OK && requestCode != 0 ){
				mPager.setCurrentItem(3);
				setCurrent(3);
				MineFragment.initView(this, mPager.getChildAt(3));
			}
		}else if( requestCode == 10000 ){
			//占位操作用来处理键盘消失的问题
			SearchFragment.inSearchView = false;
			activity.findViewById( R.id.search_container ).setVisibility(View.GONE);
			activity.findViewById( R.id.historyView ).setVisibility(View.GONE);
			activity.findViewById( R.id.suggest_scroll ).setVisibility(View.VISIBLE);
			//失去焦点 隐藏键盘 激活原来的搜索操作
			activity.findViewById(R.id.search_edit_text).clearFocus();
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			activity.findViewById( R.id.main_activity_select_bar ).setVisibility( View.VISIBLE );
			activity.findViewById( R.id.main_activity_gray_img_bar ).setVisibility(View.VISIBLE);
		}else if( resultCode == ActionCode.COUPON_DETAIL ){
			//刷新优惠券red
			Log.e("coupon call back","callback");
			// Checked only by result code, so it is reached only when the request code is not 1, 3
			// or 10000.
			MineFragment.CouponDataChange(activity);
		}
		
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//得知当前的currentitem 根据当前的状态
		Log.e("on key down ", "" + keyCode);
		// Keys other than back are consumed and do nothing.
		if( keyCode != event.KEYCODE_BACK ){
			return true;
		}else if( keyCode == event.KEYCODE_BACK ){
			int index = mPager.getCurrentItem();
			// On the search tab with a search open, back cancels the search instead of counting
			// toward exit.
			if( index == 1 &&  SearchFragment.inSearchView ){
				SearchFragment.cancelSearch( mPager.getChildAt(index) );
				return true;
			}
			//返回退出时候的常驻功能
			if( System.currentTimeMillis() - mExitTime > 2000 ){
				DingdingDialog.showToast(getApplicationContext(), "再按一次返回键退出");
				mExitTime = System.currentTimeMillis();
			}else{
				NotificationUtil.clearNotification(getApplicationContext());
				stopService(new Intent(getApplicationContext(),LocationService.class));
				finish();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Notifications are cleared and the location service stopped before the process is
				// ended.
				activityManager.killBackgroundProcesses(getPackageName());
				System.exit(0);
			}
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
