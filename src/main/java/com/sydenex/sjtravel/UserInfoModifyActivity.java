/*
 * Lets the user change one profile field, either their city or their nickname, depending on the
 * int extra "action". In city mode, city names from a string-array resource fill a full list, and
 * the search box filters them by prefix into a second list. In nickname mode, the current value is
 * prefilled from the "value" extra and sent on the accept button or the keyboard's done action.
 * Either choice is posted to the server through modify_address or modify_nickname. Only when the
 * reply has error_code 0 is the value stored through DingdingData, returned with setResult using
 * actionCode as the result code, and the activity finished.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sydenex.sjtravel.util.ActionCode;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravelmodel.UserInfo;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UserInfoModifyActivity extends Activity {
	/**
	 * Holds this activity so the anonymous listeners below can pass it where an Activity or
	 * Context is required.
	 */
	private Activity activity;
	private EditText nickname_edit_text;
	private EditText search_edit_text;
	private SimpleAdapter searchAdapter;
	private ProgressHUD progressHUD;
	/**
	 * Read from the extras in initView; it selects the mode and is later reused as the result code
	 * given to setResult.
	 */
	private int actionCode;
	private ListView city_list_container;
	private ListView search_list_container;
	/**
	 * Backing list of searchAdapter; it is cleared and refilled in place so notifyDataSetChanged
	 * sees the change, and assigning a new list here would detach the adapter.
	 */
	private List<Map<String, Object>> search_list = new ArrayList<Map<String, Object>>();
	/**
	 * Plain city names in resource order, filled only in city mode and scanned by
	 * actionCitySearch.
	 */
	private ArrayList<String> citys = new ArrayList<String>();
	/**
	 * Launch extras; initView dereferences it, so the activity has to be started with an extras
	 * Bundle.
	 */
	private Bundle bundle;
	
	@SuppressLint("HandlerLeak") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_modify);
		activity = this;
		// Must be assigned before initView, which reads "action" and possibly "value" from it.
		bundle = this.getIntent().getExtras();
		initView();
		// The back button finishes the activity in both modes, without setting a result.
		bindClick();
	}
	
	private void initView() {
		// If the code matches neither constant, no mode view is set up and only the back button
		// works.
		actionCode = bundle.getInt("action");
		if(actionCode == ActionCode.USER_ADDRESS_MODIFY) {
			initAddressView();
			bindAddressClick();
		}
		else if(actionCode == ActionCode.USER_NICKNAME_MODIFY){
			initNicknameView();
			bindNicknameClick();
		}
	}
	
	private void actionCitySearch(String cityString) {
		// The result list is rebuilt from scratch on every query, so earlier matches never linger.
		if(search_list.size() > 0) {
			search_list.clear();
		}
		// An empty query leaves the list empty. With citys ["Shanghai","Shenzhen","Beijing"] and
		// query "Sh", the two S names are added in that order and "Beijing" is skipped.
		if (!(cityString.equals(""))) { 
			for(int i = 0; i < citys.size(); i++) {
				String city = citys.get(i);
				if (city == null) { // 判断是否为空
					continue;
				} 
				// Plain case-sensitive prefix match on the raw query, with no trimming.
				if (city.startsWith(cityString)) { // 判断城市名称是否以cityString开头
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("city_name", citys.get(i));
					search_list.add(map);
				}
			}
		}
		// searchAdapter exists only after initAddressView, so this method depends on city mode
		// having been set up.
		searchAdapter.notifyDataSetChanged();
	}
	
	private void bindClick() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	private void initAddressView() {
		((TextView) findViewById(R.id.head_title)).setText(R.string.user_address_modify);
		findViewById(R.id.address_container).setVisibility(View.VISIBLE);
		search_edit_text = ((EditText) findViewById(R.id.search_edit_text));
		city_list_container = (ListView) findViewById(R.id.city_view);
		search_list_container = (ListView) findViewById(R.id.search_view);
		// The HUD is shown and hidden on the UI thread around the synchronous list building.
		progressHUD = ProgressHUD.show(activity, "", true, true, null);
		String[] cityStrings = this.getResources().getStringArray(R.array.data);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each name goes both into the map list for the full-list adapter and into citys for
		// searching.
		for (int i = 0; i < cityStrings.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("city_name", cityStrings[i]);
			list.add(map);
			citys.add(cityStrings[i]);
		}
		// SimpleAdapter binds the "city_name" map key to the R.id.city_name TextView in each row.
		SimpleAdapter adapter = new SimpleAdapter(activity,
				list, R.layout.item_searh_city, new String[] { "city_name" },
				new int[] { R.id.city_name });

		city_list_container.setAdapter(adapter);
		
		searchAdapter = new SimpleAdapter(activity,
				search_list, R.layout.item_searh_city, new String[] { "city_name" },
				new int[] { R.id.city_name });

		search_list_container.setAdapter(searchAdapter);
		progressHUD.hide();
	}
	
	private void bindAddressClick() {
		// Switches into search mode: the header, search button and full list are hidden, the
		// search box and result list are shown, and the box gets focus and the soft keyboard.
		findViewById(R.id.search_action).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				findViewById(R.id.head_container).setVisibility(View.GONE);
				findViewById(R.id.search_action).setVisibility(View.GONE);
				findViewById(R.id.city_view).setVisibility(View.GONE);
				findViewById(R.id.search_container).setVisibility(View.VISIBLE);
				findViewById(R.id.search_view).setVisibility(View.VISIBLE);
				search_edit_text.setFocusable(true);
				search_edit_text.setFocusableInTouchMode(true);
				search_edit_text.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) search_edit_text .getContext() .getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
		});
		
		// Reverses the search-mode switch and hides the keyboard; the last results stay in
		// search_list.
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				findViewById(R.id.head_container).setVisibility(View.VISIBLE);
				findViewById(R.id.search_action).setVisibility(View.VISIBLE);
				findViewById(R.id.city_view).setVisibility(View.VISIBLE);
				findViewById(R.id.search_container).setVisibility(View.GONE);
				findViewById(R.id.search_view).setVisibility(View.GONE);
				search_edit_text.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search_edit_text.getWindowToken(), 0);
			}
			
		});
		
		city_list_container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is read from the clicked row's TextView rather than by position, so the
				// same logic serves both lists.
				String city_name = ((TextView) view.findViewById(R.id.city_name)).getText().toString();
				Log.e("setOnItemClickListener", city_name);
				modify_address(city_name);
			}
		});
		
		search_list_container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String city_name = ((TextView) view.findViewById(R.id.city_name)).getText().toString();
				Log.e("setOnItemClickListener", city_name);
				modify_address(city_name);
			}
		});
		
		// The search key reruns the filter the TextWatcher already applies; returning false lets
		// the default editor handling continue.
		search_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search_edit_text.clearFocus();
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					Log.e("onEditorAction", v.getText().toString());
					progressHUD = ProgressHUD.show(activity, "正在查询...", true, true, null);
					actionCitySearch(v.getText().toString());
					progressHUD.hide();
				}
				return false;
			}
			
		});
		
		search_edit_text.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters on every text change, so the results track each keystroke.
				actionCitySearch(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
	}
	
	private void initNicknameView() {
		((TextView) findViewById(R.id.head_title)).setText(R.string.user_nickname_modify);
		// The accept button is made visible only in nickname mode.
		findViewById(R.id.user_accept).setVisibility(View.VISIBLE);
		findViewById(R.id.nickname_container).setVisibility(View.VISIBLE);
		nickname_edit_text = ((EditText) findViewById(R.id.nickname_edit_text));
		nickname_edit_text.setFocusable(true);
		nickname_edit_text.setFocusableInTouchMode(true);
		nickname_edit_text.setText(bundle.getString("value"));
		// Focus is requested and the keyboard toggled so the user can edit at once.
		nickname_edit_text.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) nickname_edit_text .getContext() .getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void bindNicknameClick() {
		findViewById(R.id.user_accept).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sends the text exactly as typed; no length or emptiness check is made here.
				modify_nickname(nickname_edit_text.getText().toString());
			}
			
		});
		
		nickname_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				nickname_edit_text.clearFocus();
				// Only the done action submits; other editor actions just clear focus.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					Log.e("onEditorAction", v.getText().toString());
					modify_nickname(v.getText().toString());
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Reads user_id and token from DingdingData, builds the request body with
	 * UserInfo.edit_nickname, and posts it as JSON to UserInfo.user_modify.
	 */
	private void modify_nickname(final String nickname) {
		String user_id = DingdingData.getData("user_id", activity);
		String token = DingdingData.getData("token", activity);
		progressHUD = ProgressHUD.show(activity, "", true, true, null);
		AsyncHttp.post(activity, UserInfo.user_modify, UserInfo.edit_nickname(user_id, nickname,token), "application/json", new BaseJsonHttpResponseHandler() {
			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				Log.e("action modify_nickname", rawJsonResponse);
				try {
					JSONObject jsonObject = new JSONObject(rawJsonResponse);
					// Only error_code 0 counts as success. A missing key, a nonzero code or
					// unparsable JSON leaves the screen open and just hides the HUD below.
					if(jsonObject.has("error_code")) {
						int error_code = jsonObject.getInt("error_code");
						if(error_code ==0) {
							// The new nickname is stored locally under "user" and returned to the
							// caller under the "nickname" extra.
							DingdingData.writeData("user", nickname);
							Bundle bundle = new Bundle();
							bundle.putString("nickname", nickname);
							// The extras are added to the launching intent, so the caller also
							// gets back the original "action" and "value" entries.
							setResult(actionCode, getIntent().putExtras(bundle));
							progressHUD.hide();
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressHUD.hide();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
				Log.e("action modify_nickname", "failed"+rawJsonData);
				progressHUD.hide();
				DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same flow as modify_nickname, but the body comes from UserInfo.edit_address, the value is
	 * stored under "user_from", and it is returned under "address".
	 */
	private void modify_address(final String address) {
		String user_id = DingdingData.getData("user_id", activity);
		String token = DingdingData.getData("token", activity);
		progressHUD = ProgressHUD.show(activity, "", true, true, null);
		AsyncHttp.post(activity, UserInfo.user_modify, UserInfo.edit_address(user_id, address,token), "application/json", new BaseJsonHttpResponseHandler() {
			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return null;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				Log.e("action modify_address", rawJsonResponse);
				try {
					JSONObject jsonObject = new JSONObject(rawJsonResponse);
					if(jsonObject.has("error_code")) {
						int error_code = jsonObject.getInt("error_code");
						// Success requires error_code exactly 0; any other code keeps the city
						// lists open.
						if(error_code ==0) {
							DingdingData.writeData("user_from", address);
							Bundle bundle = new Bundle();
							bundle.putString("address", address);
							setResult(actionCode, getIntent().putExtras(bundle));
							progressHUD.hide();
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressHUD.hide();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
				Log.e("action modify_address", "failed"+rawJsonData);
				progressHUD.hide();
				DingdingDialog.showToast(activity.getApplicationContext(), "网络连接失败");
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override  
    public void onResume() {  
        super.onResume();
        // MobclickAgent onResume and onPause are called in pairs so the library can time this
        // screen's sessions.
        MobclickAgent.onResume(this);
    }
	@Override  
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);
    }
}
