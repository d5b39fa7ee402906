/*
 * Shows a list of recommended apps from JSON records, one row per record with a name, a
 * description, an icon fetched through FinalBitmap and an action button. For each row, getView
 * asks PackageManager whether the record's package is installed. It then wires the button either
 * to launch that app or to open the record's download URL in an ACTION_VIEW intent. Rows are
 * recycled, so every bind resets the button image and listener. The list is held by reference:
 * callers change it and then call DataChange.
 */
package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenex.sjtravel.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoAdapter extends BaseAdapter {

	private Activity activity ;
	public int type;
	/**
	 * Screen size in pixels of the activity's default display, read once in the constructor
	 * through getScreen.
	 */
	public int SCREEN_WIDTH, SCREEN_HEIGHT;
	private FinalBitmap fbBitmap;
	ArrayList<JSONObject> listItems;

	public AppInfoAdapter(Context context, Activity activity ,ArrayList<JSONObject> listItems ) {
		// The same placeholder drawable is used while an icon loads and when it fails to load.
		fbBitmap = FinalBitmap.create(context);
		fbBitmap.configLoadingImage(R.drawable.placeholder_app)
                .configLoadfailImage(R.drawable.placeholder_app);
		this.listItems = listItems;
		this.activity = activity;

        // getScreen reads activity, so it must run after that field is assigned above.
        this.getScreen();
	}

    protected void getScreen(){
        WindowManager wm = activity.getWindowManager();  
        Display display = wm.getDefaultDisplay();  
        SCREEN_WIDTH = display.getWidth();
  
        SCREEN_HEIGHT = display.getHeight();
    }
	/**
	 * Only notifies observers; the caller must already have changed listItems.
	 */
	public void DataChange() {		
		notifyDataSetChanged();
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
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	/**
	 * Returns true when any installed package name equals packageName, ignoring case. It fetches
	 * and scans the full package list on every call, and getView calls it once per bound row that
	 * has a package name.
	 */
	private boolean isAvailable(Context context, String packageName){
		final PackageManager packageManager = context.getPackageManager();//获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
		for(int i = 0; i < pinfo.size(); i++){
			if(pinfo.get(i).packageName.equalsIgnoreCase(packageName))return true;
		}
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject appinfo = listItems.get(position);
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.item_apprecommend, null);
		}

		ImageView appIconImageView = (ImageView) convertView
				.findViewById(R.id.app_recommend_icon);
		TextView appNameTextView = (TextView) convertView
				.findViewById(R.id.app_recommend_name);
		
		TextView appDescTextView = (TextView) convertView
				.findViewById(R.id.app_recommend_desc);

		ImageView appBtnImageView = (ImageView) convertView
				.findViewById(R.id.app_recommend_button);

		// A missing key throws JSONException before the views below are set, so the row keeps
		// whatever the recycled view showed before.
		try {
			String app_name = appinfo.getString("app_name");
			String app_desc = appinfo.getString("description");
			String app_icon = appinfo.getString("icon");
			final String app_url = appinfo.getString("android_url");
			final String app_package = appinfo.getString("android_package_name");

			appNameTextView.setText(app_name);
			appDescTextView.setText(app_desc);
			// A placeholder bitmap is decoded on each bind and handed to FinalBitmap as the image
			// to show while the icon loads.
			Bitmap iconbit = BitmapFactory.decodeResource(activity.getResources(), R.drawable.placeholder_app);
			fbBitmap.display(appIconImageView, app_icon, iconbit);
            // An empty package name gets the layout's download image and no click listener, so a
            // recycled row drops what the last bound item set.
            if(!app_package.equals("")){
                if(isAvailable(activity.getApplicationContext(), app_package)){
                    // Installed: the button launches the app
                    appBtnImageView.setImageResource(R.drawable.app_open);
                    appBtnImageView.setOnClickListener(new OnClickListener(){
                        public void onClick(View v) {
                            try{
                                PackageManager pm = activity.getPackageManager();
                                // getLaunchIntentForPackage returns null for a package with no
                                // launchable activity. That case and any start error are caught,
                                // and the click then does nothing.
                                Intent i = pm.getLaunchIntentForPackage(app_package);
                                activity.startActivity(i);
                            } catch (Exception e){
                            }
                        }
                    });
                } else {
                    // Not installed: the button opens the download link
                    appBtnImageView.setImageResource(R.drawable.app_download);
                    appBtnImageView.setOnClickListener(new OnClickListener(){
                        public void onClick(View v) {
                            try{
                                // With an empty URL the click does nothing.
                                if(!app_url.equals("")){
                                    Uri uri = Uri.parse(app_url);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    // NEW_TASK lets the viewer open in its own task.
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(it);
                                }
                            } catch (Exception e){
                            }
                        }
                    });
                }
            } else {
                appBtnImageView.setImageResource(R.drawable.app_download);
                appBtnImageView.setOnClickListener(null);
            }
		} catch (JSONException e1) {
			// The error is only printed, and the partly bound view is still returned.
			e1.printStackTrace();
		}
		return convertView;
	}

}
