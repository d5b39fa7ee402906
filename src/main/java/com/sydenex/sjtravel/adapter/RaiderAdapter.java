/*
 * Shows a list of JSON items as full-width cover images loaded through FinalBitmap, with default1
 * shown while loading and on failure. Each image's height is derived from the screen width read
 * once in the constructor.
 */
package com.sydenex.sjtravel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydenex.sjtravel.R;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RaiderAdapter extends BaseAdapter {

	/** 列表数据 */
	ArrayList<JSONObject> listItems;
	private FinalBitmap fbBitmap;
	public int SCREEN_HEIGHT;
	public int SCREEN_WIDTH;
	public int type;
	
	private Activity activity;

	/**
	 * getScreen reads the activity's window manager, so it has to run after activity is assigned.
	 */
	public RaiderAdapter(Context context,Activity activity, ArrayList<JSONObject> items, int type) {
		fbBitmap = FinalBitmap.create(context); // 初始化FinalBitmap模块
		fbBitmap.configLoadingImage(R.drawable.default1)
				.configLoadfailImage(R.drawable.default1); // 加载中及加载失败时显示的图片
		this.type = type;
		listItems = items;
		this.activity = activity;
		getScreen();
	}
	protected void getScreen() {
	      WindowManager manager = activity.getWindowManager();
          Display display = manager.getDefaultDisplay();
	      // Read once here; later rotation does not update these values.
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

		final JSONObject jsonObject = listItems.get(position);
		RelativeLayout.LayoutParams layoutParams;
		if (convertView == null) {// 如果没有加载则加载

			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_raiders, null);
			
		}
		// Integer division runs first: a width of 1000 gives 1000/8 = 125, times 3 = 375 pixels
		// high.
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				SCREEN_WIDTH/8*3);
		ImageView imageView = (ImageView)
				convertView.findViewById(R.id.image);
		imageView.setLayoutParams(layoutParams);
		
		try {
			// Without a "cover" key nothing is loaded, and a recycled row keeps the image it
			// showed before.
			fbBitmap.display(imageView, jsonObject.getString("cover"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		

		return convertView;

	}

}
