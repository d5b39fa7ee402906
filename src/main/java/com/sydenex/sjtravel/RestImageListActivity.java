/*
 * Shows a grid of images, three per row, for the id passed in the intent, and fetches more from
 * the server in pages as the user pulls up. The intent supplies the images already known (urls,
 * descs, names), the total count and the id, and onCreate builds the list and requests the next
 * page at once. Each response's items are appended to the three parallel lists, and the adapter
 * rebuilds its rows from them. Tapping an image opens PictureWallShowActivity with the full lists
 * and that image's index.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravelmodel.Merchant;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestImageListActivity extends Activity implements OnClickListener{
	/**
	 * Parallel lists: index i in descs, names and urls describes the same image, so every append
	 * adds to all three.
	 */
	public ArrayList<String> descs = new ArrayList<String>();
	public ArrayList<String> names = new ArrayList<String>();
	public ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Total number of images on the server; pulling up stops fetching once urls reaches this size.
	 */
	public int image_total = 0;
	public String rest_id = "";
	public MyAdapter adapter = null;
	public PullToRefreshListView listView = null;
	/**
	 * Maps a cell view's hashCode, as a string, to the image index that cell shows; getView fills
	 * it and the cell's click listener reads it.
	 */
	public HashMap<String, Object> image_index = new HashMap<String, Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_image_list);
		// The intent must carry all these keys, because the lists are used directly and their
		// sizes are read as soon as paging starts.
		Bundle bundle = getIntent().getExtras();
		urls = bundle.getStringArrayList("urls");
		descs = bundle.getStringArrayList("descs");
		names = bundle.getStringArrayList("names");
		image_total = bundle.getInt("count");
		rest_id = bundle.getString("id");
		// Side of each square cell: MainActivity.width less dip2px(10), split in three; e.g. 1080
		// with a 30 px inset gives (1080 - 30) / 3 = 350.
		width = (MainActivity.width - DingdingUtil.dip2px(this, 10)) / 3;
		height = width;
		adapter = new MyAdapter(this);
		listView = (PullToRefreshListView)findViewById(R.id.listView);
		listView.setMode(Mode.PULL_UP_TO_REFRESH);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
            	// A pull-up only fetches while fewer images are held than image_total; otherwise
            	// it ends the refresh and shows the reminder layout.
            	if (image_total <= urls.size()) {
            		listView.onRefreshComplete();
            		findViewById(R.id.reminder_layout).setVisibility(View.VISIBLE);
            	} else {
            		ImageLoading();
            	}
            	
            }
        });
		bindClick();
		ImageLoading();
	}
	
	public void bindClick() {
		findViewById(R.id.back).setOnClickListener(this);
	}
	public int width = 0;
	public int height = 0;
	/**
	 * Page size sent as nToReturn.
	 */
	public int nToReturn = 10;
	/**
	 * Blocks overlapping requests: it is set before the post and cleared in both callbacks, so the
	 * next page can be requested only after the last one finishes.
	 */
	public boolean loading = false;
	
	public void ImageLoading() {
		if (loading == true) {
			return;
		}
		loading = true;
		JSONObject json = new JSONObject();
		try {
			// The skip count is the number of images already held, so each page continues where
			// the last ended; e.g. with 12 loaded, the request asks for items 12 to 21.
			json.put("nToSkip", urls.size());
			json.put("nToReturn", nToReturn);
			json.put("id", rest_id);
			json.put("type", "1.2.0");
			json.put("terminal", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}       	
		AsyncHttp.post(this, Merchant.image_url, entity , "application/json", new BaseJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				loading = false;
				// The refresh indicator is stopped on failure as well as on success, so the
				// pull-up gesture can be retried.
				listView.onRefreshComplete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, Object response) {
				
				loading = false;
				listView.onRefreshComplete();
				try {
					JSONObject jsonObject = new JSONObject(rawJsonResponse);
					// Only the "list" array is read; if it is missing or the JSON cannot be
					// parsed, the error is logged and nothing is added.
					JSONArray list_array = jsonObject.getJSONArray("list");
					AddImage(list_array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Returning null leaves the response object empty, which is why onSuccess parses
			// rawJsonResponse itself.
			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				return null;
			}
		});
	}
	
	public void AddImage(JSONArray images) {
		Log.e("Image size ", String.valueOf(images.length()));
		for (int i = 0; i < images.length(); i ++) {
			try {
				JSONObject img = images.getJSONObject(i);
				// A missing url skips the whole item; a missing description counts as empty, so
				// the lists stay aligned.
				urls.add(img.getString("url"));
				descs.add(img.optString("description"));

				// Server items carry no name, so an empty one keeps names the same length as urls.
				names.add("");
				Log.e("urls size ", String.valueOf(urls.size()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/** Opens the full-screen viewer on the image at index, with every image loaded so far. */
	public void OpenPictureWall(int index) {
		ArrayList<String> prices = new ArrayList<String>();
		for (int i = 0; i < urls.size(); i ++) {
			prices.add("");
		}
		Intent intent = new Intent(this, PictureWallShowActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("urls", urls);
		bundle.putStringArrayList("descs", descs);
		bundle.putStringArrayList("names", names);
		bundle.putStringArrayList("prices", prices);
		bundle.putInt("count", image_total);
		bundle.putInt("position", index);
		bundle.putString("id", rest_id);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
	
	public class MyAdapter extends BaseAdapter{
		private Activity activity;
		public MyAdapter(Activity acti) {
			activity = acti;
		}
		@Override
		public int getCount() {
			// Rows of three, rounded up: 7 images give 7 / 3 + 1 = 3 rows, and the last row holds
			// only image 6.
			if (urls.size() % 3 != 0) {
				return urls.size() / 3 + 1;
			}
			return urls.size() / 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;
			} else {
				view = activity.getLayoutInflater().inflate(R.layout.item_rest_imagelist, null);
			}
			LinearLayout imgsView = (LinearLayout)view.findViewById(R.id.item_imgViews);
			// A recycled row still holds the cells from its earlier position, so they are cleared
			// before it is refilled.
			imgsView.removeAllViews();
			if (position > 0) {
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, DingdingUtil.dip2px(activity, 10), 0, 0);
				imgsView.setLayoutParams(lp);
			}
			// Row `position` covers indexes position*3 to position*3+2 and stops early at the end
			// of urls.
			for (int j = position * 3; j < position * 3 + 3 && j < urls.size(); j ++) {
				View imgView = activity.getLayoutInflater().inflate(R.layout.rest_detail_image_item_layout, null);
				LayoutParams params = new LayoutParams(width, height);
				// Only the second and third cells get a left margin, so the first sits at the row
				// edge.
				if (j > position * 3)
					params.leftMargin = DingdingUtil.dip2px(RestImageListActivity.this, 8);
				RelativeLayout rl = (RelativeLayout)imgView.findViewById(R.id.item_image_layout);
				rl.setLayoutParams(params);
				// Appends the cell size to the stored URL; e.g. with width 350 the request goes to
				// url@350w_350h_30q.
				String url = urls.get(j) + "@" + String.valueOf(width) + "w_" + String.valueOf(height) + "h_" + "30q"; 
				ImageView imageView = (ImageView)imgView.findViewById(R.id.item_image);
					ImageLoader.getInstance().displayImage(url, imageView, DingDingOptions.options);
				TextView textView = (TextView)imgView.findViewById(R.id.item_desc);
				textView.setText(descs.get(j));
				// Empty descriptions, including those missing from the server (optString returns
				// ""), hide the caption area.
				if (descs.get(j).equals("")) {
					imgView.findViewById(R.id.desc_layout).setVisibility(View.GONE);
				}
				imgsView.addView(imgView);
				// Records which image this cell shows, keyed by the cell's hashCode, so the click
				// listener can find it.
				image_index.put(String.valueOf(imgView.hashCode()), j);
				imgView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// v is the cell itself, so its hashCode finds the index stored when the
						// cell was built.
						int index = (Integer)image_index.get(String.valueOf(v.hashCode()));
						Intent intent = new Intent(RestImageListActivity.this, PictureWallShowActivity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("urls", urls);
						bundle.putStringArrayList("descs", descs);
						bundle.putStringArrayList("names", names);
						bundle.putInt("count", image_total);
						bundle.putInt("position", index);
						bundle.putString("id", rest_id);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}});
			}
			return view;
		}
		
	}
}
