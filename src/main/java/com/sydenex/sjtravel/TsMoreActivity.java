/*
 * Lists either dishes or attractions from DataApplication, chosen by the intent's "type" extra.
 * Each entry becomes a card with an image, a name and a description, stacked in lineView. onCreate
 * caches the application object before initScrollView reads from it. Each card gets a TSClick
 * listener that carries the card's index, the type and the entry name.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.TSClick;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TsMoreActivity extends Activity{

	private DataApplication dataApplication;
	private LinearLayout lineView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activy_ts_more);
		dataApplication = (DataApplication)this.getApplication();

		initScrollView();
	}
	
	@SuppressLint("InflateParams")
	protected void initScrollView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tTitle = (TextView) findViewById(R.id.tTitle);
		lineView = (LinearLayout) findViewById(R.id.lineView);
		
		JSONArray jsonArray = null;
		
		// A missing extra defaults to 1, which shows the dish list; any other value shows
		// attractions.
		int type = getIntent().getIntExtra("type", 1);
		if (type == 1) {
			tTitle.setText("当地必吃美食");
			jsonArray = dataApplication.getCityDish();
		} else {
			tTitle.setText("当地热门景点");
			jsonArray = dataApplication.getCityAttraction();
		}
		
		
		// One card per element. A JSONException drops only that card, because addView comes after
		// every lookup that can throw, and the loop then goes on to the next element.
		for(int i = 0; i < jsonArray.length(); i++){
			View view = getLayoutInflater().inflate(R.layout.item_ts, null);
			try {
				JSONObject node = jsonArray.getJSONObject(i);
				ImageView image = (ImageView) view.findViewById(R.id.image);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView desc = (TextView) view.findViewById(R.id.desc);
				title.setText(node.getString("name"));
				desc.setText(node.getString("description"));
				
				title.setTextColor(Color.rgb(86, 94, 102));
				desc.setTextColor(Color.rgb(148, 158, 168));
				// Only the first entry of "images" is shown. An empty or missing array throws
				// JSONException, so that card is skipped.
				ImageLoader.getInstance().displayImage(node.getJSONArray("images").get(0).toString(), image, DingDingOptions.options);
				
				LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
				// The top margin is set on every card, including the first, so cards are spaced
				// evenly from the title area down.
				LParams.topMargin = DingdingUtil.dip2px(getApplicationContext(), 10);
				
				lineView.addView(view, LParams);
				
				// i is the position in the chosen source array, and type tells TSClick which array
				// that was.
				view.setOnClickListener(new TSClick(i, type, TsMoreActivity.this, node.getString("name")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
}
