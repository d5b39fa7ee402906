/*
 * Full-screen swipeable picture gallery for one item id. It starts from the pictures, names,
 * descriptions and prices passed in the Intent extras, at a given position. As the user swipes, it
 * fetches further batches of ten from Merchant.image_url, appends them to four parallel lists and
 * tells the adapter. Each page loads its picture sized to the screen width, and once the bitmap
 * arrives, a save button writes it under the external storage directory. The title shows the
 * position against a total that server responses replace, and a background tap or the back key
 * closes the screen with no animation.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenex.sjtravel.util.AsyncHttp;
import com.sydenex.sjtravel.util.DingdingDialog;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravelmodel.Merchant;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureWallShowActivity extends Activity implements ViewPager.OnPageChangeListener{
	private ViewPager viewPager;
	/**
	 * urls, descs, names and prices are parallel lists: instantiateItem reads all four at the same
	 * index, and getCount uses urls.size().
	 */
	public ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Page to open first, taken from the position extra.
	 */
	private int pos;
	private MyAdapter adapter;
	public ArrayList<String> descs = new ArrayList<String>();
	public ArrayList<String> names = new ArrayList<String>();
	public ArrayList<String> prices = new ArrayList<String>();
	private void bindClick(){
		findViewById(R.id.gallery_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Zero resources turn off the closing animation.
				overridePendingTransition(0, 0);
			}
		});
	}
	/**
	 * Screen width in pixels, put into every image URL.
	 */
	private int screenW;
    /**
     * Needs Intent extras; getExtras gives null without them, and the first read would then throw.
     */
    private void initView(){
    	bindClick();
    	Bundle bundle = getIntent().getExtras();
    	count = bundle.getInt("count");
    	urls = bundle.getStringArrayList("urls");
    	id = bundle.getString("id");
    	pos = bundle.getInt("position");
    	names = bundle.getStringArrayList("names");
    	descs = bundle.getStringArrayList("descs");
    	prices = bundle.getStringArrayList("prices");
    	viewPager=(ViewPager) findViewById(R.id.viewPager);
    	DisplayMetrics dm = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	screenW = dm.widthPixels;  
    	adapter = new MyAdapter(this);
    	viewPager.setAdapter(adapter);
    	Log.e("position", pos+"");
		// Set after the adapter so that the page exists to move to.
		viewPager.setCurrentItem(pos);
		viewPager.setOnPageChangeListener(this);
		// The next batch starts after the pictures already held; 10 passed in gives nToSkip 10.
		skip = urls.size();
		titleView = (TextView)findViewById(R.id.title);
		// Shown one-based: position 0 of 25 reads 1/25.
		titleView.setText((pos+1)+"/"+count);
    }
    private TextView titleView;
    /**
     * Offset of the next request; while it differs from urls.size(), a batch is still awaited.
     */
    private int skip = 0;
    /**
     * Batch size, and the step by which skip grows.
     */
    private int per_page = 10;
    /**
     * Total picture count, from the count extra and then from each successful response.
     */
    private int count;
    /**
     * Item id sent with each request.
     */
    private String id;
    @Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting any page but the last requests the batch at the offset, then grows it by 10,
		// once the batch asked for before has arrived.
		if (position<count-1 && skip==urls.size()) {
			// With 10 pictures and skip 10, choosing page 3 asks for 10 from offset 10 and sets
			// skip to 20; no request goes out again until urls reaches 20.
			downLoadImage();			
			skip = skip+per_page;	
		}
		titleView.setText((position+1)+"/"+count);
	}
	public void downLoadImage() {
    	// Request body: offset nToSkip, batch size nToReturn, the item id and terminal android.
    	JSONObject json = new JSONObject();
    	try {
			json.put("nToSkip", skip);
			json.put("nToReturn", per_page);
			json.put("id", id);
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
    	// Posted as application/json through AsyncHttp; the callbacks below update the lists.
    	AsyncHttp.post(this, Merchant.image_url, entity,"application/json", new BaseJsonHttpResponseHandler() {  
             @Override  
             public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,Object response) {  
                 Log.e("data", "data");  
                 // The batch is asked for again on the next page selected.
                 skip = urls.size();
             }  
             @Override  
             public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {  
            	 Log.e("data", rawJsonResponse);
            	 try {
	            	 JSONObject jsonObject = new JSONObject(rawJsonResponse);
	            	 // The total is replaced by the server's count; the title picks it up on the
	            	 // next page change.
	            	 count = jsonObject.getInt("count");
	            	 JSONArray jsonArray = jsonObject.getJSONArray("list");
	            	 for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tmpJsonObject = jsonArray.getJSONObject(i);
						// Each picture adds one entry to all four lists to keep them aligned;
						// server pictures get an empty name, and an empty price when they have
						// none.
						urls.add(tmpJsonObject.getString("url"));
						descs.add(tmpJsonObject.optString("description"));
						names.add("");
						if (tmpJsonObject.has("price")) {
							prices.add(tmpJsonObject.getString("price"));
						}else{
							prices.add("");
						}
						
					}
					Log.e("data", urls.toString());
					// Lets the pager see the grown urls list.
					adapter.notifyDataSetChanged();  
            	 } catch (JSONException e) {
						// Pictures added before a parse error stay in the lists.
						Log.e("data", urls.toString());
				 }  
             }  
              
             @Override  
             protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {  
                return null;  
             }  
          });  
	}
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // The layout must be set before initView looks up its views.
        setContentView(R.layout.picture_show);  
        initView();
        bindClick();
        
    }  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back closes the screen with no animation and consumes the key; other keys get the
		 // default handling.
		 if(keyCode == KeyEvent.KEYCODE_BACK) {
			 finish();
			 overridePendingTransition(0, 0);
			 return true;
	     }else {
	    	 return super.onKeyDown(keyCode, event);
	     }
	}

    public class MyAdapter extends PagerAdapter{
    	
    	private Activity activity;
    	
    	public MyAdapter(Activity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Grows as batches arrive, through notifyDataSetChanged in onSuccess.
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
	    public Object instantiateItem(View container, int position) {
			// Inflated with the pager as parent for layout params but not attached; it is added
			// below.
			View image_container = activity.getLayoutInflater().inflate(R.layout.item_picture, (ViewGroup) container, false);
			final ImageView imageView = (ImageView)image_container.findViewById(R.id.image);
			final String url = urls.get(position);
			
			// The screen width is appended to the URL: width 1080 requests url + "@1080w.jpg".
			ImageLoader.getInstance().displayImage(urls.get(position).toString()+"@"+screenW+"w.jpg",imageView, 
					new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// CENTER_INSIDE while loading, FIT_CENTER once the bitmap is shown.
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);							
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, final Bitmap loadedImage) {
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							// The save button appears only after a load succeeds, since saving
							// needs the loaded bitmap.
							image_container.findViewById(R.id.save).setVisibility(View.VISIBLE);
							image_container.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The folders Sjtravel/SJLXDownLoad under external storage are
									// created when missing.
									File filedown = new File(Environment.getExternalStorageDirectory(),"/Sjtravel/SJLXDownLoad");  
			                        if(!filedown.exists()){  
			                        	filedown.mkdirs();  
			                        }  
			                        // The file name is the MD5 of the plain URL, without the width
			                        // suffix, so each picture maps to one file.
			                        File file =  new File(Environment.getExternalStorageDirectory() + "/" + "Sjtravel"+ "/" + "SJLXDownLoad" + "/" + DingdingUtil.MD5(url)+".jpg"); 
			                        String path = Environment.getExternalStorageDirectory() + "/" + "Sjtravel"+ "/" + "SJLXDownLoad" + "/" + DingdingUtil.MD5(url)+".jpg";
			                        // An existing file is not written again; only its path is
			                        // shown.
			                        if (file.exists()) {
			                        	DingdingDialog.showToast(getApplicationContext(), path);
									}else{
										FileOutputStream out = null; 
										try {
				                           out = new FileOutputStream(file);
				                           // The loaded bitmap is written in PNG format, and the
				                           // path is shown after the stream is closed.
				                           loadedImage.compress(Bitmap.CompressFormat.PNG, 90, out);  
				                           out.flush();  
				                           out.close();
				                           DingdingDialog.showToast(getApplicationContext(), path);
				                       } catch (FileNotFoundException e) {
			                         	   // On a write failure, no toast is shown.
			                         	   e.printStackTrace();  
			                        	}catch (IOException e) {
				                         	   e.printStackTrace();  
				                       };
									}
								}
							});
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							
						}
				
			});
			((ViewPager) container).addView(image_container, 0);
			((TextView)image_container.findViewById(R.id.desc)).setText(descs.get(position));
			// The name view is set only for a non-empty name, and a non-empty price then replaces
			// that text in the same view; server pictures have empty names, so neither shows for
			// them.
			if (!names.get(position).equals("")) {
				((TextView)image_container.findViewById(R.id.name)).setText(names.get(position));
				if (!prices.get(position).equals("")) {
					((TextView)image_container.findViewById(R.id.name)).setText(prices.get(position));
				}
			}
			return image_container;
		}
    	
    }

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause below for Umeng session timing.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
