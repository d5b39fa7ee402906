/*
 * Lists the attractions in the application's city data and returns the tapped one to the caller.
 * Each entry is checked against the static station index held by CityMapMainActivity, so that
 * index must be filled before this screen opens. Each row's click listener keeps its own
 * JSONObject and sends it back as a JSON string.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks one of the city's attractions for the subway map. Only attractions tied to a station of
 * the loaded map (nearby_subway in CityMapMainActivity.subway_index) are listed; the chosen one
 * goes back as result 0x10 with its JSON in the "attraction" extra.
 */
public class AttractionListActivity extends Activity {

	/** CityMapMainActivity's request and result code */
	private static final int RESULT_CODE = 0x10;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attraction_list);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout container = (LinearLayout) findViewById(R.id.attraction_container);
		JSONArray attractions = ((DataApplication) getApplication()).getCityAttraction();
		// A null array, meaning no city data, leaves the container empty.
		for (int i = 0; attractions != null && i < attractions.length(); i++) {
			try {
				final JSONObject attraction = attractions.getJSONObject(i);
				// optString gives "" when nearby_subway is missing, so such an attraction is
				// listed only if the index happens to hold that key.
				if (!CityMapMainActivity.subway_index.containsKey(attraction.optString("nearby_subway"))) {
					continue;
				}
				// The row is inflated with no parent because addView below attaches it with its
				// own layout params.
				View view = getLayoutInflater().inflate(R.layout.item_ts, null);
				((TextView) view.findViewById(R.id.title)).setText(attraction.getString("name"));
				((TextView) view.findViewById(R.id.desc)).setText(attraction.optString("description"));
				// Only the first image is shown; with no images the row keeps the layout's default
				// image.
				JSONArray images = attraction.optJSONArray("images");
				if (images != null && images.length() > 0) {
					ImageLoader.getInstance().displayImage(images.getString(0),
							(ImageView) view.findViewById(R.id.image), DingDingOptions.options);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("attraction", attraction.toString());
						setResult(RESULT_CODE, intent);
						finish();
					}
				});
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The 10 dp top margin rounds to pixels: at density 2.0 that is 10 * 2.0 + 0.5 =
				// 20.5, cut to 20 px.
				params.topMargin = DingdingUtil.dip2px(this, 10);
				container.addView(view, params);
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

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
