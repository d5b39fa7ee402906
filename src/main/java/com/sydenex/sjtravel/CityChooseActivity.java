/*
 * Lets the user pick a city, saves it under the "city" key through DingdingData, and finishes with
 * ActionCode.ACTION_CHOOSE_CITY as the result. onCreate loads the saved search history and wires
 * the back and search controls. getCityList then gets the city JSON in one of three ways: an HTTP
 * POST, a file cache, or a static copy kept after the first load. loadCityList turns that JSON
 * into group names, city names and first images, then draws a left column of groups and a
 * two-column grid of the selected group's cities. A search overlay suggests cities by prefix and
 * lists past picks, and tapping either one also ends the activity with that city.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.FileHandler;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.City;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the inflate calls that pass a null parent, which is why every
 * inflated row is given LayoutParams when it is added.
 */
@SuppressLint("InflateParams")
public class CityChooseActivity extends Activity {
	private Activity activity;
	/**
	 * Group names in the order of the "group" array; a position in this list is also the index
	 * into groups that initData uses.
	 */
	private ArrayList<String> areaList = new ArrayList<String>();
	/**
	 * Cities picked before, loaded from and saved through DingdingData; every search or history
	 * pick appends its name, so a city picked twice appears twice.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	/**
	 * Every city name from the "list" array, searched by prefix as the user types.
	 */
	private ArrayList<String> citys = new ArrayList<String>();
	/**
	 * Maps a city name to the first entry of its "images" array, only for names that pass
	 * MainActivity.CityCheck; a city with no entry gets no loaded image.
	 */
	private HashMap<String,String> city_img = new HashMap<String,String>();
	protected JSONArray groups;
	private JSONArray cityList;
	/**
	 * Static, so the group last selected is shown again when the activity is reopened in the same
	 * process.
	 */
	private static int tag_index = 0;
	private View search_containerView, cancelView;
	private ProgressHUD progressHUD;
	/**
	 * Static copy of the last parsed city JSON, reused by getCityList once is_init is true instead
	 * of fetching again.
	 */
	private static JSONObject cityJsonObject = new JSONObject();
	/**
	 * Set once a city list has loaded; being static, it stays true for later instances of this
	 * activity in the same process.
	 */
	private static Boolean is_init = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choose);
		activity = this;
		historyList = DingdingData.loadCityArray(getApplicationContext(), historyList);
		bindClick();
		bindSearchClick();
		// Opens the progress dialog that loadCityList or getCacheCityList later hides.
		getCityList();
	}
	
	/**
	 * Rebuilds the history rows in list order; tapping a row appends its name again, saves the
	 * list, stores it as the chosen city and closes with ACTION_CHOOSE_CITY.
	 */
	public void initHistoryView(){
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.history_container);
		// Removing the old rows first keeps repeated calls, such as after clearing, from stacking
		// copies.
		linearLayout.removeAllViews();
		for(int i = 0;i < historyList.size();i++){
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_history, null);
			TextView textView = (TextView)layout.findViewById(R.id.city);
			
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText(historyList.get(i));
			textView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					historyList.add(((TextView) v).getText().toString());
					DingdingData.saveCityArray(historyList);
					DingdingData.writeData("city", ((TextView) v).getText().toString());
					setResult(ActionCode.ACTION_CHOOSE_CITY);
					finish();
					overridePendingTransition(R.anim.in_to_top, R.anim.out_from_bottom);
				}
			});
			linearLayout.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DingdingUtil.dip2px(getApplicationContext(),30)));
		}
	}
	
	private View historyView,tintView;
	private LinearLayout tint_container;
	private EditText search_edit_text;
	  
	public void bindSearchClick() {
		search_containerView = findViewById(R.id.search_container);
		historyView = findViewById(R.id.historyView);
		tintView = findViewById(R.id.tintView);
		tint_container = (LinearLayout) findViewById(R.id.tint_container);
		cancelView = findViewById(R.id.cancel);
		search_edit_text = (EditText)findViewById(R.id.search_edit_text);
		
		search_edit_text.addTextChangedListener(new TextWatcher() {  
		    @Override 
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Suggestions are rebuilt from scratch on every change; for empty text they are
		    	// only cleared, and tintView keeps its current visibility.
		    	tint_container.removeAllViews();
		    	if(!s.toString().equals("")){
			    	for(int i = 0;i < citys.size();i++){
			    		// Matching is a case-sensitive prefix test, so "Ab" matches a city named
			    		// "Abc" but "bc" does not.
			    		if(citys.get(i).startsWith(s.toString())){
			    			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_history, null);
			    			TextView textView = (TextView)layout.findViewById(R.id.city);
			    			textView.setGravity(Gravity.CENTER_VERTICAL);
			    			textView.setText(citys.get(i));
			    			textView.setOnClickListener(new OnClickListener(){
			    				@Override
			    				public void onClick(View v) {
			    					historyList.add(((TextView) v).getText().toString());
			    					DingdingData.saveCityArray(historyList);
			    					DingdingData.writeData("city", ((TextView) v).getText().toString());
			    					setResult(ActionCode.ACTION_CHOOSE_CITY);
			    					finish();
			    					overridePendingTransition(R.anim.in_to_top, R.anim.out_from_bottom);
			    				}
			    			});
			    			tint_container.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, DingdingUtil.dip2px(getApplicationContext(),30)));
			    		}
			    	}
			    	tintView.setVisibility(View.VISIBLE);
		    	}
		    }
		    @Override 
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override 
		    public void afterTextChanged(Editable s) {} 
		});
		
		// An empty listener makes the view clickable, so taps on the overlay are consumed instead
		// of reaching the city grid behind it.
		search_containerView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {}
		});
		historyView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {}
		});
		final TextView clear_history = (TextView) findViewById(R.id.clear_history);
		clear_history.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The emptied list is saved too, so the saved history is cleared as well.
				historyList.clear();
				DingdingData.saveCityArray(historyList);
				initHistoryView();
				clear_history.setText("暂无搜索记录");
			}
		});
		findViewById(R.id.search_city).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opening the search hides old suggestions but leaves any text already in the
				// field.
				tintView.setVisibility(View.GONE);
				search_containerView.setVisibility(View.VISIBLE);
				//绑定历史搜索记录
				if(historyList.size() != 0){
					initHistoryView();
					clear_history.setText("清空历史搜索记录");
				}else{
					clear_history.setText("暂无搜索记录");
				}
				historyView.setVisibility(View.VISIBLE);
	            search_edit_text.setFocusable(true);
	            search_edit_text.setFocusableInTouchMode(true);
	            search_edit_text.requestFocus();
	            InputMethodManager imm = (InputMethodManager) search_edit_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            // toggleSoftInput shows the keyboard here because the field has just taken focus.
	            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}});
		search_edit_text.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Returning false lets the editor's default action still run after focus is
				// cleared.
				search_edit_text.clearFocus();
				return false;
			}});
		cancelView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tintView.setVisibility(View.GONE);
				search_containerView.setVisibility(View.GONE);
				historyView.setVisibility(View.GONE);
				search_edit_text.clearFocus();
				// The field's window token is needed to close the keyboard that the search_city
				// handler opened.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(search_edit_text.getWindowToken(), 0);
		   }});
	}
	
	/**
	 * Expects a "group" array of objects with "group" and "citys" keys and a "list" array of
	 * objects with "city" and "images"; a missing key throws JSONException before any view is
	 * drawn.
	 */
	public void loadCityList(JSONObject jsonObject) throws JSONException
	{
		groups = jsonObject.getJSONArray("group");
		cityList = jsonObject.getJSONArray("list");
		// A fresh list replaces the old group names, so a second load does not repeat tabs.
		areaList = new ArrayList<String>();
		for(int i=0;i<groups.length();i++)
		{
			String key =groups.getJSONObject(i).getString("group");
			areaList.add(key);
		}
		
		for(int i=0;i<cityList.length();i++){
			String city_str = cityList.getJSONObject(i).getString("city");
			if(MainActivity.CityCheck(city_str)){
				Log.e("city_str", city_str);
				JSONArray img_list = cityList.getJSONObject(i).getJSONArray("images");
				if (img_list.length()>0) {
					city_img.put(city_str,img_list.get(0).toString());
				}
			}
		}
		// tag_index restores the group last shown; initData needs groups and areaList filled
		// above.
		initData(tag_index);
		initCity();
		is_init = true;
		progressHUD.hide();
	}
	
	/**
	 * Fallback that reads back the raw response body that onSuccess wrote to the app's own cache
	 * directory.
	 */
	public void getCacheCityList(){
		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "Sjtravel/DataCache/").getAbsolutePath();
		final File cacheListDataFile = new File(cacheDataDirPath + "/city_list.data");
		if(cacheListDataFile.exists())
		{
			try {
				cityJsonObject = new JSONObject(FileHandler.read(new File(cacheDataDirPath + "/city_list.data")));
				loadCityList(cityJsonObject);
			} catch (JSONException e2) {
				// A cache that does not parse leaves the screen empty but still hides the dialog.
				progressHUD.hide();
				e2.printStackTrace();
			}
		}else{
			progressHUD.hide();
			Log.e("getCacheCityList", "city list cache is missing");
		}
	}
	
	/**
	 * Order of sources: the static copy if already loaded, then the network, then the cache file
	 * when there is no network or the request or parse fails.
	 */
	public void getCityList() {
		progressHUD = ProgressHUD.show(activity, "", true, true, null);
		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "Sjtravel/DataCache/").getAbsolutePath();
		final File cacheListDataFile = new File(cacheDataDirPath + "/city_list.data");
		// Once a list has loaded in this process, the static copy is used and no request is made.
		if(is_init){
			Log.e("cache","hit cache success");
			try {
				loadCityList(cityJsonObject);
			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		}else{
			if (DingdingUtil.isNetworkAvailable(activity)) {
				AsyncHttp.post(CityChooseActivity.this, City.CITY_LIST_URL, City.sendPostCityList(), "application/json",
						new BaseJsonHttpResponseHandler() {
			
							@Override
							public void onFailure(int arg0, Header[] arg1,
									Throwable arg2, String arg3, Object arg4) {
								// A failed request falls back to the cache file before telling the
								// user.
								getCacheCityList();
								DingdingDialog.showToast(getApplicationContext(), "网络连接失败");
								// The Throwable is rethrown only so the catch block can print its
								// stack trace.
								try {
									throw arg2;
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onSuccess(int arg0_statusCode, Header[] arg1, String arg2,
								Object arg3) {
								try {
									// If parsing fails, the cache is read instead and the
									// response is not written over it.
									cityJsonObject = new JSONObject(arg2);
									loadCityList(cityJsonObject);
									is_init = true;
								} catch (JSONException e3) {
									getCacheCityList();
									e3.printStackTrace();
									return;
								}
								try {
									// Writes the raw body in the platform default charset for
									// getCacheCityList; a write error is only logged, and the list
									// already shown stays.
									FileOutputStream fout = new FileOutputStream(cacheListDataFile);
									byte[] bytes = arg2.getBytes();
							        fout.write(bytes);
							        fout.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							protected Object parseResponse(String arg0, boolean arg1)
									throws Throwable {
								// Returning null makes the parsed-object argument of the callbacks
								// null; onSuccess works from the raw string instead.
								return null;
							}
				});}
			else{
				getCacheCityList();
				DingdingDialog.showToast(getApplicationContext(), "无法连接至网络");
			}
		}
	}

	

	/**
	 * Leaving needs a saved city: with an empty "city" value a dialog asks the user to choose and
	 * the activity stays open.
	 */
	public void bindClick()
	{
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(DingdingData.getData("city", activity).equals("")){
					DingdingDialog.popDialogMessage(activity, "请选择感兴趣的城市",null,"立即选择",true);
				}else{
					setResult(ActionCode.ACTION_BACK);
					finish();
					overridePendingTransition(R.anim.in_to_top, R.anim.out_from_bottom);				
				}
			}
		});
	}
	
	/**
	 * Appends every "city" name to citys in list order; an entry without "city" is logged and
	 * skipped, so later entries still load.
	 */
	public void initCity(){
		for(int i = 0;i<cityList.length();i++){
			try{
				String city_str = cityList.getJSONObject(i).getString("city");
				citys.add(city_str);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Redraws both panes for group index tag: the tab column from areaList and the tile grid from
	 * that group's "citys" filtered by MainActivity.CityCheck.
	 */
	public void initData(int tag)
	{
		tag_index = tag;
		LinearLayout container1 =(LinearLayout) findViewById(R.id.container1);
		RelativeLayout container2 =(RelativeLayout) findViewById(R.id.container2);
		container1.removeAllViews();
		container2.removeAllViews();

		for(int i = 0;i<areaList.size();i++){	
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DingdingUtil.dip2px(getApplicationContext(), 55));
			TextView textView = new TextView(getApplicationContext());	
			textView.setTextColor(Color.rgb(47, 52, 56));
			textView.setText(areaList.get(i));
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(layoutParams);
			textView.setBackgroundColor(Color.rgb(245,245,245) );				
			// The selected tab is white and the others light grey.
			if(tag==i)textView.setBackgroundColor(Color.WHITE );
			// The tag holds the tab index that its click handler passes back to initData.
			textView.setTag(i);
			textView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					initData((Integer) v.getTag());						
				}
			});
			container1.addView(textView);
		}

		final JSONArray jsonArray = new JSONArray();
	
		try {
				// If tag is out of range or the group lacks "citys", the error is logged and the
				// grid stays empty while the tabs still draw.
				JSONArray _citys = groups.getJSONObject(tag).getJSONArray("citys");
				for(int j=0;j<_citys.length();j++)
				{
					if(MainActivity.CityCheck(_citys.getString(j)))
					{
						try {
							jsonArray.put(_citys.get(j));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		WindowManager windowManager = getWindowManager(); 
		Display display = windowManager.getDefaultDisplay(); 
		int SCREEN_WIDTH = display.getWidth()-DingdingUtil.dip2px(getApplicationContext(), 30);
		int margin_size = DingdingUtil.dip2px(getApplicationContext(), 10);
		// Each tile is 23/64 of the usable width; with SCREEN_WIDTH 990 and margin_size 30,
		// image_size is 990*23/64 = 355.
		int image_size = SCREEN_WIDTH*23/64;

		for(int i = 0;i < jsonArray.length();i++){						
			RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_city, null);
			RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(image_size, image_size);
			// Tiles go two per row, even indices at the left and odd ones shifted right; with the
			// numbers above, leftMargin = (990/32)*23/2 + 30 = 375, and i = 3 lands in row 1 at
			// topMargin 1*(355+30)+30 = 415.
			if (i % 2 == 1) {
				layoutParams.leftMargin = (SCREEN_WIDTH/32)*23/2 + margin_size;}
			layoutParams.topMargin = (i / 2) * (image_size + margin_size) + margin_size;
			layoutParams.bottomMargin = margin_size;						
			TextView textView = (TextView)(relativeLayout.findViewById(R.id.city_name));
			ImageView imgView = (ImageView)(relativeLayout.findViewById(R.id.city_img));
			try {
				String city_str = jsonArray.getString(i);
				textView.setText(city_str);
				if (city_img.containsKey(city_str)) {
					String img_url = city_img.get(city_str);
					// The tile size goes into the URL suffix, giving "url@355w_355h_100q" in the
					// example, and the placeholder shows until the image loads.
					ImageLoader.getInstance().displayImage(String.format("%s@%dw_%dh_100q", img_url,image_size,image_size), imgView, DingDingOptions.options_placeholder1);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The tag is the index into jsonArray, which the click handler reads back to get
			// the city name.
			relativeLayout.setTag(i);
			relativeLayout.setLayoutParams(layoutParams);
			relativeLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try {
						// Stores the name but, unlike search and history picks, does not add it to
						// historyList.
						DingdingData.writeData("city", jsonArray.getString((Integer) v.getTag()));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					setResult(ActionCode.ACTION_CHOOSE_CITY);
					finish();
					overridePendingTransition(R.anim.in_to_top, R.anim.out_from_bottom);
				}
			});
			container2.addView(relativeLayout);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(DingdingData.getData("city", activity).equals("")){
				DingdingDialog.popDialogMessage(activity, "请选择感兴趣的城市",null,"立即选择",true);
				return false;
			}else{
				setResult(ActionCode.ACTION_BACK);
				finish();
				overridePendingTransition(R.anim.in_to_top, R.anim.out_from_bottom);				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics session covers the time this screen
		// is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);//umeng analytics
	}

}
