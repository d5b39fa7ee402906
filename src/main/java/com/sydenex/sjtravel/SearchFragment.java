/*
 * Runs the search panel. Tapping the search bar shows an overlay with the saved history and the
 * keyboard; submitting a query records it and hands it to TSClick; cancel restores the main
 * screen. History is loaded in onCreateView and written back through DingdingData.saveSearchArray
 * after each change. The static updateView fills the recommendation list and the hot-keyword grid
 * from server JSON and keeps the city in the static city field. The static inSearchView flag is
 * true while the overlay is open, and cancelSearch reuses the cancel button's handler.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.TSClick;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchFragment extends Fragment{
	/**
	 * Root of the inflated layout; bindClick and initHistoryView look up children in it, so
	 * onCreateView sets it before calling either one.
	 */
	private View view;
	public static String city = "";
	/**
	 * Set to true by the search handler and back to false by the cancel handler.
	 */
	public static Boolean inSearchView = false; 
	private EditText search_edit_text;
	private View suggest_scrollView;
	private View search_containerView;
	private View historyView;
	private View cancelView;
	/**
	 * Newest query first, since submissions are inserted at index 0.
	 */
	private ArrayList<String> historyList = new ArrayList<String>();
	private ArrayList<String> search_key_list = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.search_fragment, container, false);
		historyList = DingdingData.loadArray(getActivity().getApplicationContext(), historyList);
		bindClick();
		return view;
	}
	
	/**
	 * Rebuilds the history rows from historyList each time and discards the old ones; each row's
	 * height is dip2px(31).
	 */
	public void initHistoryView() {
			LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.history_container);
			linearLayout.removeAllViews();
			for (int i = 0; i < historyList.size(); i ++) {
				LinearLayout item_history = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.item_history, null);
				TextView textView = (TextView)(item_history.getChildAt(0));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setText(historyList.get(i));
				textView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Saves the unchanged list, then passes the tapped text to a new TSClick
						// and fires it at once.
						DingdingData.saveSearchArray(historyList);
						new TSClick(0, 4, getActivity(), ((TextView)v).getText().toString(),10000).onClick(v);
					}
				});
				linearLayout.addView(item_history,
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DingdingUtil.dip2px(getActivity().getApplicationContext(), 31)));
			}
	}
	
	public void bindClick() {
		search_containerView = view.findViewById(R.id.search_container);
		historyView = view.findViewById(R.id.historyView);
		cancelView = view.findViewById(R.id.cancel);
		search_edit_text = (EditText)view.findViewById(R.id.search_edit_text);
		suggest_scrollView = view.findViewById(R.id.suggest_scroll);
		
		// These empty listeners make the overlay and history panes clickable, so taps on them are
		// consumed instead of reaching the views behind.
		search_containerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		historyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		final TextView clear_history = (TextView)view.findViewById(R.id.clear_history);
		clear_history.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The emptied list is saved too, so the stored history is cleared as well.
				historyList.clear();
				DingdingData.saveSearchArray(historyList);
				initHistoryView();
				// The label changes to the no-history text once the list is empty.
				clear_history.setText("暂无搜索记录");
			}

		});
		
		view.findViewById(R.id.search).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening shows the overlay and history and hides the suggestions, then moves
				// focus to the field, switches to resize mode, hides the main bars and shows the
				// keyboard.
				inSearchView = true;
				search_containerView.setVisibility(View.VISIBLE);
				historyView.setVisibility(View.VISIBLE);
				suggest_scrollView.setVisibility(View.INVISIBLE);
				// History rows are rebuilt only when history exists; otherwise the label alone
				// says there is none.
				if (historyList.size() != 0) {
					initHistoryView();
					clear_history.setText("清空历史搜索记录");
				} else {
					clear_history.setText("暂无搜索记录");
				}
				Log.e("Height1", String.valueOf(view.getHeight()));
				// Focus moves into the field so the keyboard toggled below types into it.
				search_edit_text.setFocusable(true);
				search_edit_text.setFocusableInTouchMode(true);
				search_edit_text.requestFocus();
				// Resize mode lets the window shrink above the keyboard while the overlay is open;
				// cancel switches back to pan mode.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				getActivity().findViewById(R.id.main_activity_gray_img_bar).setVisibility(View.INVISIBLE);
				getActivity().findViewById(R.id.main_activity_select_bar).setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager)search_edit_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		search_edit_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Focus is cleared for any editor action, but only the search action records and
				// runs a query.
				search_edit_text.clearFocus();
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Every submission is prepended, and repeats are not merged, so the same query
					// can appear more than once.
					historyList.add(0, v.getText().toString());
					DingdingData.saveSearchArray(historyList);
					Log.e("OnEditor", "Here");
					new TSClick(0, 8, getActivity(), v.getText().toString(),10000).onClick(v);
					// The field is emptied and the history redrawn so the new entry shows at the
					// top.
					search_edit_text.setText("");
					initHistoryView();
				}
				// Returning false lets the default handling of the action run as well.
				return false;
			}
		});
		cancelView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel reverses the opening steps: it hides the overlay, shows the suggestions,
				// hides the keyboard, goes back to pan mode and restores the main bars.
				inSearchView = false;
				MobclickAgent.onEvent(getActivity(), "SearchCancel");
				search_containerView.setVisibility(View.GONE);
				historyView.setVisibility(View.GONE);
				suggest_scrollView.setVisibility(View.VISIBLE);
				search_edit_text.clearFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search_edit_text.getWindowToken(), 0);
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				getActivity().findViewById(R.id.main_activity_select_bar).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.main_activity_gray_img_bar).setVisibility(View.VISIBLE);
			}
		});		
	}
	
	
	/**
	 * Runs the same teardown as the cancel button; view must contain R.id.cancel, and bindClick
	 * must already have set its listener.
	 */
	public static void cancelSearch(View view) {
		view.findViewById(R.id.cancel).callOnClick();
	}
	
	/**
	 * Fills the two server-driven sections and stores cityString in the static city field.
	 */
	@SuppressLint("InflateParams")
	public static void updateView(View currentView, JSONArray attrs, JSONArray search_keys, String cityString, Activity activity) {
		city = cityString;
		LinearLayout tj_container = (LinearLayout)currentView.findViewById(R.id.tj_container);
		// Keeps the first child and removes the rest, so repeated calls replace the earlier
		// entries instead of adding to them.
		tj_container.removeViews(1, tj_container.getChildCount() - 1);
		// Each attr needs a name, a description and a non-empty images array, and only the first
		// image is shown; a JSONException skips just that entry.
		for (int i = 0; i < attrs.length(); i ++) {
			try {
			JSONObject jsonObject = attrs.getJSONObject(i);
			LinearLayout item_ts_search = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.item_ts_search, null);
			item_ts_search.setOnClickListener(new TSClick(i, 5, activity, jsonObject.getString("name")));
			ImageView imageView = (ImageView)item_ts_search.findViewById(R.id.image);
			ImageLoader.getInstance().displayImage(jsonObject.getJSONArray("images").get(0).toString(), imageView, DingDingOptions.options);
			TextView textView = (TextView)item_ts_search.findViewById(R.id.title);
			TextView desc = (TextView)item_ts_search.findViewById(R.id.desc);
			textView.setText(jsonObject.getString("name"));
			textView.setTextColor(Color.parseColor("#5b6163"));
			desc.setText(jsonObject.getString("description"));
			desc.setTextColor(Color.parseColor("#8d9599"));
			tj_container.addView(item_ts_search);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		LinearLayout hot_container = (LinearLayout)currentView.findViewById(R.id.hot_container);
		hot_container.removeViews(1, hot_container.getChildCount() - 1);
		
		// Four keys per row, rounded up: 10 keys give ceil(2.5) = 3 rows.
		int line_count = (int) Math.ceil(search_keys.length() / 4.0f);
		for (int i = 0; i < line_count; i ++) {
			LinearLayout item_search_keys = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.item_search_keys, null);
			for (int j = 0; j < item_search_keys.getChildCount(); j ++) {
				TextView textView = (TextView)item_search_keys.getChildAt(j);
				textView.setTextColor(Color.parseColor("#5b6163"));
				// Index i*4+j assumes four cells per row. With 10 keys, row 2 shows keys 8 and 9,
				// and its last two cells are made invisible, which keeps their space so the row
				// stays aligned.
				if (i * 4 + j >= search_keys.length()) {
					textView.setVisibility(View.INVISIBLE);
				} else {
					try {
						textView.setText(search_keys.getString(i * 4 + j));
						textView.setOnClickListener(new TSClick(i * 4 + j, 3, activity, search_keys.getString(i * 4 + j)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each row gets a bottom gap of dip2px(10).
			params.bottomMargin = DingdingUtil.dip2px(activity, 10);
			hot_container.addView(item_search_keys, params);
		}
		
	}
}
