/*
 * Binds restaurant rows, held as HashMaps, to list item views, with a header row and a
 * search-reminder row chosen by position, type and map size. The constructor pulls the current
 * city and a map of collected item ids from DataApplication, and sets up FinalBitmap for
 * thumbnails. getView fills in name, price, description, up to three coloured labels, five star
 * icons and distance. It also wires a button that toggles an item's collected state, both in that
 * map and in the database through DBHandler. downloadResource fetches one restaurant's detail over
 * HTTP, caches a static map image for its coordinates, and writes the raw JSON into a cache file
 * for that restaurant.
 */
package com.sydenex.sjtravel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.DataApplication;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DBHandler;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.Starhandler;
import com.sydenex.sjtravelmodel.Merchant;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class EatAdapter extends BaseAdapter {
	private FinalBitmap fbBitmap;
	/**
	 * getScreen fills these in pixels. The width is also used as the requested width in each image
	 * URL built in getView.
	 */
	public int SCREEN_WIDTH;
	public int SCREEN_HEIGHT;
	/**
	 * Selects row behaviour in getView. 0 hides the user views and shows the evaluation icon, 1 to
	 * 3 show the collect toggle, and any other value shows the user head image and name. With 3,
	 * position 0 also becomes a header row.
	 */
	public int type = 0;
	private Context context;
	private Activity activity;
	private String city_name;
	/**
	 * Maps item ids to "1" for collected items. getView and the click listener treat an id as
	 * collected only when its value equals "1".
	 */
	private HashMap<String, String> cacheMap;
	// 显示的内容
	ArrayList<HashMap<String, Object>> listItems;

	public EatAdapter(Context context, Activity activity,
			ArrayList<HashMap<String, Object>> list, int type) {
		DataApplication app = (DataApplication) activity.getApplication();
		city_name = app.getCity();
		cacheMap = app.getCacheMap();
		// The placeholder is shown while an image loads and when loading fails.
		fbBitmap = FinalBitmap.create(context);
		fbBitmap.configLoadingImage(R.drawable.placeholder2)
				.configLoadfailImage(R.drawable.placeholder2);
		this.type = type;
		// list must not be null, because toString here would already throw.
		Log.e("arrayList", list.toString());
		listItems = list;
		this.activity = activity;
		this.context = context;
		// Needs activity to be set first, because it reads the window manager from it.
		getScreen();
	}

	protected void getScreen() {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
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

	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> hashMap = listItems.get(position);
		// A map with exactly three entries is treated like type 3, so a header row can also appear
		// in other list types. Position 0 then becomes the header and returns early, without any
		// of the fields below.
		if (type == 3 || hashMap.size() == 3) {
			// TS
			if (position == 0) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_ts_top, null);
				ImageView img = (ImageView) convertView
						.findViewById(R.id.image);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				TextView desc = (TextView) convertView.findViewById(R.id.desc);
				title.setText(hashMap.get("name").toString());
				desc.setText(hashMap.get("description").toString());
				Bitmap bmp = BitmapFactory.decodeResource(context
						.getResources(), R.drawable.placeholder1);
				// Requests the image URL plus a width-and-quality suffix; with a 1080px screen it
				// ends in @1080w_100q. bmp is shown in the meantime.
				fbBitmap.display(img,
						String.format("%s@%dw_100q", hashMap.get("image")
								.toString(), SCREEN_WIDTH),
						bmp);
				return convertView;
			} else {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_eat, null);
			}
		} else if (position == 0 && hashMap.size() == 0) {
			// search reminder
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_rest_search_reminder, null);
			// An empty map at position 0 marks the reminder row, which only tells the user they
			// are outside city_name.
			TextView tv = (TextView) convertView.findViewById(R.id.reminder);
			tv.setText("你当前不在" + city_name + "，以下为推荐美食");
			return convertView;
		} else {
			// Every layout is inflated fresh rather than reusing convertView.
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_eat, null);
		}

		// coupon
		if (hashMap.containsKey("coupon")) {
			// The value must be a Boolean. Only true shows the icon; otherwise the icon's
			// visibility is left untouched.
			boolean coupon = (Boolean)hashMap.get("coupon");
			if (coupon) {
				convertView.findViewById(R.id.coupon_icon).setVisibility(
						View.VISIBLE);
			}
		}

		// store top picture
		ImageView pic = (ImageView) convertView.findViewById(R.id.item_pic);
		if (hashMap.containsKey("item_imgurl")) {
			fbBitmap.display(pic,
					String.format("%s@%dw_100q", hashMap.get("item_imgurl")
							.toString(), SCREEN_WIDTH));
		}
		// user's head image
		ImageView itemHeadImg = (ImageView) convertView
				.findViewById(R.id.item_headimg);

		// user name
		TextView itemUserName = (TextView) convertView
				.findViewById(R.id.item_username);

		// collection
		final ImageView click_sc = (ImageView) convertView
				.findViewById(R.id.click_sc);

		// store name
		TextView item_name = (TextView) convertView.findViewById(R.id.item_name);

		// number
		TextView item_ncount = (TextView) convertView
				.findViewById(R.id.item_comment_count);

		// average price
		TextView itemPrice = (TextView) convertView.findViewById(R.id.item_price);

		// comment
		TextView itemDesc = (TextView) convertView.findViewById(R.id.item_desc);

		// store name
		if (hashMap.get("item_name_dst").toString().trim()
				.equals("")) {
			// An item_name_dst that is blank after trimming falls back to item_name. Both keys
			// must be present, or toString throws.
			item_name.setText(hashMap.get("item_name").toString());
		} else {
			item_name.setText(hashMap.get("item_name_dst")
					.toString());
		}

		// number
		item_ncount.setText(hashMap.get("wanteat_count")
				.toString() + "人想吃");

		// average price
		View price_after = convertView.findViewById(R.id.price_after);
		// An empty price clears the text and hides the suffix view, so no lone currency sign is
		// shown.
		if (!hashMap.get("price").toString()
				.equals("")) {
			itemPrice.setText(
					"￥"
							+ hashMap.get("price")
									.toString());
			price_after.setVisibility(View.VISIBLE);
		} else {
			itemPrice.setText("");
			price_after.setVisibility(View.GONE);
		}

		// comment
		if (hashMap.containsKey("desc")) {
			// desc
			if (!(hashMap.get("desc")
					.toString().equals(""))) {
				itemDesc.setText(hashMap.get("desc")
						.toString());
				itemDesc.setVisibility(View.VISIBLE);
			} else {
				itemDesc.setVisibility(View.GONE);
			}
		} else {
			// Without a desc key, description is used instead. An empty value hides the view.
			if (!(hashMap.get("description").toString()
					.equals(""))) {
				itemDesc.setText(hashMap.get(
						"description").toString());
				itemDesc.setVisibility(View.VISIBLE);
			} else {
				itemDesc.setVisibility(View.GONE);
			}
		}

		// label
		LinearLayout label_container = (LinearLayout) convertView
				.findViewById(R.id.label_container);
		// Clears any labels already in the container before this row's labels are added.
		label_container.removeAllViews();
		JSONArray array = new JSONArray();
		if (hashMap.containsKey("item_label")) {
			// item_label must already be a JSONArray. The label key holds a string split on runs
			// of four spaces, so "A    B        C" gives A, B, an empty piece that is skipped, and
			// C.
			array = (JSONArray) hashMap.get("item_label");
		} else if (hashMap.containsKey("label")) {
			String[] label = hashMap.get("label").toString()
					.split("    ");
			for (int i = 0; i < label.length; i++) {
				if (!label[i].equals("")) {
					array.put(label[i]);
				}
			}
		}
		// Caps the labels at three. Colours per position follow the coupon list: a background
		// colour plus a text colour of 60% of it blended toward black.
		int num = 0;
		if (array.length() > 3) {
			num = 3;
		} else {
			num = array.length();
		}
		for (int i = 0; i < num; i++) {
			TextView textView = new TextView(context);
			textView.setTextSize(11);
			textView.setPadding(15, 3, 15, 3);
			textView.setMaxLines(1);
			if (i == 0) {
				textView.setBackgroundColor(Color.parseColor("#D5FAD4"));
				textView.setTextColor(alphaColor(
						Color.parseColor("#D5FAD4"), 0, 0.6f));
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(15, 0, 0, 0);
				textView.setLayoutParams(params);
				if (i == 1) {
					textView.setBackgroundColor(Color
							.parseColor("#FFE8E8"));
					textView.setTextColor(alphaColor(
							Color.parseColor("#FFE8E8"), 0, 0.6f));
				} else if (i == 2) {
					textView.setBackgroundColor(Color
							.parseColor("#E7E9FF"));
					textView.setTextColor(alphaColor(
							Color.parseColor("#E7E9FF"), 0, 0.6f));

				}
			}
			try {
				textView.setText(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			label_container.addView(textView);
		}

		// user views and collection icon depend on the type
		if (type == 0) {
			itemHeadImg.setVisibility(View.GONE);
			itemUserName.setVisibility(View.GONE);
			click_sc.setImageResource(R.drawable.evaluation);
		} else if (type == 3 || type == 2 || type == 1) {
			// The id's value in cacheMap decides between the active and normal collect icon.
			if (cacheMap.containsKey(hashMap.get("item_id")
					.toString())
					&& cacheMap.get(hashMap.get("item_id").toString())
							.equals("1")) {
				click_sc.setImageResource(R.drawable.click_eat_active);
			} else {
				click_sc.setImageResource(R.drawable.click_eat_normal);
			}
			itemHeadImg.setVisibility(View.GONE);
			itemUserName.setVisibility(View.GONE);
		} else {
			itemHeadImg.setVisibility(View.VISIBLE);
			itemUserName.setVisibility(View.VISIBLE);
		}

		// star
		int[] tags = {R.id.star1,R.id.star2,R.id.star3,R.id.star4,R.id.star5};
		// item_score must parse as a double. getStar's list is read at indices 0 to 4, one
		// resource per star view.
		ArrayList<Integer> res = Starhandler.getStar(Double.parseDouble(hashMap
				.get("item_score").toString()));
		for (int j = 0; j < tags.length; j++) {
			((ImageView) convertView.findViewById(tags[j]))
					.setImageResource(res.get(j));
		}

		// distance
		TextView distance = (TextView) convertView
				.findViewById(R.id.item_distance);
		// The full-width comma joins the distance onto the locality. 0.45 gives "，450米" and 2.3
		// gives "，3.0公里", because Math.ceil returns a double. Without a distance only the locality
		// is shown.
		String dis = "，";
		if (hashMap.containsKey("distance")
				&& !hashMap.get("distance").toString().equals("")) {
			Double di = Double.parseDouble(hashMap.get("distance").toString());
			if (di < 1) {
				dis += (int) (di * 1000) + "米";
			} else {
				dis += Math.ceil(di) + "公里";
			}
		} else {
			dis = "";
		}
		distance.setText(hashMap.get("locality").toString() + dis);

		// collection toggle
		click_sc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cacheMap.containsKey(hashMap.get("item_id")
						.toString())
						&& cacheMap.get(hashMap.get("item_id").toString())
								.equals("1")) {
					// Uncollect: drops the id from the map, resets the icon and deletes the stored
					// collection row.
					cacheMap.remove(hashMap.get("item_id")
							.toString());
					click_sc.setImageResource(R.drawable.click_eat_normal);
					DBHandler.deleteCollection(hashMap.get("item_id")
							.toString(), activity);
				} else {
					// Collect: adds the id to the application cache and marks it "1". For types 1
					// to 3 it also caches the item image under its URL, turns the icon active and
					// inserts the row map into the database.
					click_sc.setImageResource(R.drawable.click_eat_normal);
					DataApplication app = (DataApplication)activity.getApplication();
					app.addCache(hashMap.get("item_id").toString());
					cacheMap.put(hashMap.get("item_id").toString(), "1");
					if(type == 3 || type == 2 || type == 1) {
						ImageLoader.getInstance().loadImage(
								hashMap.get("item_imgurl").toString(), new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										DingdingUtil.cacheImage(context, loadedImage, hashMap.get("item_imgurl").toString());

									}
								});
						click_sc.setImageResource(R.drawable.click_eat_active);
						DBHandler.insert(activity, hashMap, 0);
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * Uses the same per-channel blend as the coupon adapter: c weighted by ratio against c2, with
	 * alpha dropped. With c2 at 0 and ratio 0.6, #FFE8E8 becomes rgb(153,139,139).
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

	/**
	 * Posts a detail request for eat_id. Only onSuccess does any work, so a failed request leaves
	 * no cache files behind.
	 */
	public void downloadResource(final String eat_id) {

		// download the data

        AsyncHttp.post(context,
                Merchant.restaurant_detail_interface_url,
                Merchant.get_restaurant_detail_entity(eat_id, activity),
                "application/json", new BaseJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, Throwable throwable,
                            String rawJsonData, Object errorResponse) {

                    }

                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, String rawJsonResponse,
                            Object response) {
                        // Parses the raw JSON into a map, which must contain latitude and
                        // longitude for the map URL.
                        HashMap<String, Object> resHashMap = Merchant
                                .restaurant_infoMap(rawJsonResponse);
                        // Builds a static map image URL with one marker at the restaurant's
                        // latitude and longitude. The URL is also the key under which the loaded
                        // image is cached.
                        final String mapString = "http://ditu.google.cn/maps/api/staticmap?zoom=17&"
                                + "size=360x640&scale=2&maptype=roadmap&"
                                + "markers=color:red%7Ccolor:red%7C"
                                + "label:C%7C"
                                + resHashMap.get("latitude").toString()
                                + ","
                                + resHashMap.get("longitude").toString()
                                + "&sensor=false";
                        ImageLoader.getInstance().loadImage(mapString,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        DingdingUtil
                                                .cacheImage(
                                                        context,
                                                        loadedImage,
                                                        mapString);

                                    }

                                });
                        // Creates the cache folder before writing, because FileOutputStream fails
                        // when the parent directory is missing.
                        File cacheDataDir = StorageUtils
                                .getOwnCacheDirectory(context,
                                        "Sjtravel/DataCache/");
                        if (!cacheDataDir.exists()) {
                            cacheDataDir.mkdirs();
                        }
                        String cacheDataPath = StorageUtils
                                .getOwnCacheDirectory(context,
                                        "Sjtravel/DataCache/")
                                .getAbsolutePath();
                        // One file per restaurant, named by its id with a .dat extension. A later
                        // download for the same id overwrites it.
                        File cacheIndexDataFile = new File(cacheDataPath + "/"
                                + eat_id + ".dat");
                        try {
                            FileOutputStream fout = new FileOutputStream(
                                    cacheIndexDataFile);
                            // getBytes encodes with the platform default charset.
                            byte[] bytes = rawJsonResponse.getBytes();
                            fout.write(bytes);
                            fout.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected Object parseResponse(String rawJsonData,
                            boolean isFailure) throws Throwable {
                        // Returning null makes the response argument in onSuccess null, so
                        // onSuccess works only from the raw text.
                        return null;
                    }


        });
	}
}
