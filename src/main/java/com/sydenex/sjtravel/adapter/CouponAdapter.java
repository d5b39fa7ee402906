/*
 * Binds a list of coupon JSON objects to item_coupon_v2 rows. The constructor stores the list and
 * view mode and computes a square thumbnail size once. getView reads each coupon's fields and
 * fills the title, labels, distance, validity text and image, and greys the label out when the
 * coupon has expired. Coupons of type 0 take their title, image and labels from a nested
 * restaurant_info object, and every other type reads them from the coupon itself. alphaColor
 * derives each label's text colour from its background colour.
 */
package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * Backing rows, one JSONObject per coupon, which getCount, getItem and getView read directly.
	 * Changes to the list show only after the caller notifies the adapter.
	 */
	protected ArrayList<JSONObject> listItems;
	protected int img_width;
	protected int img_height;
	/**
	 * getView compares this against "all". "all" shows the restaurant block and hides the entry
	 * arrow and the date, and any other value does the reverse. The constructor overwrites this
	 * default, so a null type would make getView throw.
	 */
	protected String list_type = "mine";

	public CouponAdapter(Context context, Activity activity,
			ArrayList<JSONObject> listItems, String type) {
		this.listItems = listItems;
		this.activity = activity;
		this.context = context;
		this.list_type = type;
		// Must run after context is set, because dip2px needs it to convert 68dp to pixels.
		getScreen();
	}
	/**
	 * Both sides use the same 68dp, so thumbnails are always requested square.
	 */
	protected void getScreen() {
		img_width = DingdingUtil.dip2px(context, 68.0f);
		img_height = DingdingUtil.dip2px(context, 68.0f);
	}
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Size suffix that is appended to the image URL later. For example, with 136px sides it
		// reads @136w_136h.
		String img_url = "@"+img_width + "w_" + img_height + "h";
		JSONObject coupon = listItems.get(position);
		// A new row is inflated on every call instead of reusing convertView, so rest_label_layout
		// never keeps labels that were added for an earlier coupon.
		convertView = activity.getLayoutInflater().inflate(
				R.layout.item_coupon_v2, null);
		if (list_type.equals("all")) {
			convertView.findViewById(R.id.into).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.date).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.rest_base_layout).setVisibility(
					View.VISIBLE);
		} else {
			convertView.findViewById(R.id.into).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.rest_base_layout).setVisibility(
					View.INVISIBLE);
		}
		// A missing or mistyped key throws JSONException and skips the rest of this block. The row
		// is still returned with whatever was set before the failure.
		try {
			String start_time = coupon.getString("start_time");
			String end_time = coupon.getString("end_time");
			int type = coupon.getInt("type");
			String label = coupon.getString("label");
			boolean OutOfDate = coupon.getBoolean("OutOfDate");
			TextView title = (TextView) convertView.findViewById(R.id.title);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageview);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			TextView label_tv = (TextView) convertView
					.findViewById(R.id.coupon_label);
			TextView distance = (TextView) convertView
					.findViewById(R.id.distance);
			if (type == 0) {
				JSONObject rest = coupon.getJSONObject("restaurant_info");
				String desc = rest.getString("name_dst");
				title.setText(desc);
				LinearLayout rest_label_layout = (LinearLayout) convertView
						.findViewById(R.id.rest_label_layout);
				JSONObject img = rest.getJSONObject("image");
				img_url = img.getString("url") + img_url;
				JSONArray array = rest.getJSONArray("kind_lable");
				// At most three labels are shown. Each of the first three positions gets its own
				// background and a text colour equal to 60% of that background blended toward
				// black.
				for (int j = 0; j < 3 && j < array.length(); j++) {
					TextView textView = new TextView(context);
					textView.setTextSize(11);
					textView.setPadding(15, 3, 15, 3);
					textView.setMaxLines(1);
					if (j == 0) {
						textView.setBackgroundResource(R.drawable.four_corner23);
						textView.setTextColor(alphaColor(
								Color.parseColor("#D5FAD4"), 0, 0.6f));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Only labels after the first get a left margin, which spaces them apart
						// without indenting the first one.
						params.setMargins(15, 0, 0, 0);
						textView.setLayoutParams(params);
						if (j == 1) {
							textView.setBackgroundResource(R.drawable.four_corner24);
							textView.setTextColor(alphaColor(
									Color.parseColor("#FFE8E8"), 0, 0.6f));
						} else if (j == 2) {
							textView.setBackgroundResource(R.drawable.four_corner25);
							textView.setTextColor(alphaColor(
									Color.parseColor("#E7E9FF"), 0, 0.6f));
						}
					}
					textView.setText(array.getString(j));
					rest_label_layout.addView(textView);
				}
				String dis = "";
				// An empty distance string leaves the text blank. Otherwise values under 1 are
				// shown in metres and larger ones are rounded up to whole km, so 0.35 gives 350m
				// and 2.3 gives 3km.
				if (!rest.getString("distance").equals("")) {
					double di = rest.getDouble("distance");
					if (di < 1) {
						dis += (int) (di * 1000) + "m";
					} else {
						dis += (int) Math.ceil(di) + "km";
					}
				}
				distance.setText(dis);
			} else {
				LinearLayout rest_label_layout = (LinearLayout) convertView
						.findViewById(R.id.rest_label_layout);
				convertView.findViewById(R.id.distance).setVisibility(View.GONE);
				JSONArray array = coupon.getJSONArray("kind_label");
				// Uses the same three-label styling as the restaurant branch, but with plain
				// background colours and with labels read from kind_label on the coupon.
				for (int j = 0; j < array.length() && j < 3; j++) {
					TextView textView = new TextView(activity);
					textView.setTextSize(11);
					textView.setPadding(15, 3, 15, 3);
					textView.setMaxLines(1);
					if (j == 0) {
						textView.setBackgroundColor(Color.parseColor("#D5FAD4"));
						textView.setTextColor(alphaColor(
								Color.parseColor("#D5FAD4"), 0, 0.6f));
					} else {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(15, 0, 0, 0);
						textView.setLayoutParams(params);
						if (j == 1) {
							textView.setBackgroundColor(Color.parseColor("#FFE8E8"));
							textView.setTextColor(alphaColor(
									Color.parseColor("#FFE8E8"), 0, 0.6f));
						} else if (j == 2) {
							textView.setBackgroundColor(Color.parseColor("#E7E9FF"));
							textView.setTextColor(alphaColor(
									Color.parseColor("#E7E9FF"), 0, 0.6f));
						}
					}
					// A bad label entry leaves only that label empty instead of aborting the whole
					// row.
					try {
						textView.setText(array.getString(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					rest_label_layout.addView(textView);
				}
				img_url = coupon.getString("top_image") + img_url;
				String desc = coupon.getString("title");
				title.setText(desc);
			}
			label_tv.setText(label);
			date.setText("有效期："+start_time + "~" + end_time);
			// An expired coupon shows the expired text in place of its validity range, and its
			// label area switches to a grey style.
			if (OutOfDate) {
				convertView.findViewById(R.id.coupon_label_layout)
						.setBackgroundResource(R.drawable.four_corner19);
				label_tv.setTextColor(Color.parseColor("#b2b2b2"));
				date.setText("已过期");
			}
			Log.e("image url", img_url);
			ImageLoader.getInstance().displayImage(img_url, imageView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Blends c toward c2 by ratio on each channel and drops alpha, so the result is opaque.
	 * Example: c=#D5FAD4, c2=0, ratio=0.6 gives r=213*0.6=127, g=250*0.6=150, b=212*0.6=127, i.e.
	 * rgb(127,150,127). The int casts truncate fractions.
	 */
	public int alphaColor(int c, int c2, float ratio) {

		int r = c & 0x00FF0000;
		r = r >> 16;
		int g = c & 0x0000FF00;
		g = g >> 8;
		int b = c & 0x000000FF;

		int r2 = c2 & 0x00FF0000;
		r2 = r2 >> 16;
		int g2 = c2 & 0x0000FF00;
		g2 = g2 >> 8;
		int b2 = c2 & 0x000000FF;

		g = (int) (g * ratio + g2 * (1 - ratio));
		b = (int) (b * ratio + b2 * (1 - ratio));
		r = (int) (r * ratio + r2 * (1 - ratio));
		return Color.rgb(r, g, b);
	}
}
