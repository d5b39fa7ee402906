/*
 * Shows one place on a map page loaded from the app's assets into a WebView or, with no network, a
 * previously cached static map image. The place's coordinates, title, address and transit text
 * come from the launching intent. When the page finishes loading, a JavaScript initialize call
 * passes the place and, outside the "recommend" nearby mode, the device location from
 * LocationService. An orientation sensor handler turns each heading into one of 36 direction image
 * names and, when the name changes, reMakerLoc passes the device location and that image to the
 * page's reMaker function. The sensor listener is registered in onResume and removed in onPause
 * and onStop.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.util.ProgressHUD;
import com.sydenex.sjtravel.util.SensorUtil;
import com.sydenex.sjtravel.view.LocationService;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;

@SuppressLint("SetJavaScriptEnabled")
public class MapActivity extends Activity {
	private Activity activity = this;
	private WebView webview;
	private ProgressHUD hud;
	private double latitude, longitude;
	private SensorUtil sensorUtil;
	private String address, subway;
	/**
	 * Last device location handed to the page; reMakerLoc compares it with LocationService to
	 * choose the insert flag.
	 */
	private double platitude,plongitude;
	/**
	 * Name of the direction image last sent to the page; it is null until the first sensor message
	 * arrives.
	 */
	protected String directionImg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// The progress indicator is dismissed in onPageFinished when online, or right after the
		// cached-image check when offline.
		hud = ProgressHUD.show(this, "", true, true, null);
		Intent intent = getIntent();
		latitude = intent.getDoubleExtra("latitude", 0.0d);
		longitude = intent.getDoubleExtra("longitude", 0.0d);
		final String title = intent.getStringExtra("title");
		address = intent.getStringExtra("address");
		subway = intent.getStringExtra("subway_info");

		webview = (WebView) findViewById(R.id.webview);
		initSensorUtil();

		// Network state is checked only here, so the activity keeps the mode it started in.
		if (DingdingUtil.isNetworkAvailable(this)) {

			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDatabaseEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			final DataApplication dataApplication = (DataApplication) getApplication();
			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					// In "recommend" mode the page gets only the place. Otherwise it also gets the
					// device location, which is recorded in platitude/plongitude so the next
					// reMakerLoc reports no move unless the position has changed since.
					if (dataApplication.getNearby_type().equals("recommend")) {
						webview.loadUrl("javascript:initialize(" + latitude
								+ "," + longitude + ",'" + escapeJs(title) + "','"
								+ escapeJs(address) + "')");
					} else {
						platitude = LocationService.latitude;
						plongitude = LocationService.longitude;
						webview.loadUrl("javascript:initialize(" + latitude
								+ "," + longitude + ",'" + escapeJs(title) + "','"
								+ escapeJs(address) + "'," + LocationService.latitude
								+ "," + LocationService.longitude + ")");
					}
					hud.dismiss();
				}
			});
			webview.loadUrl("file:///android_asset/map.html");
		}
		else {

			String tmp_path = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "Sjtravel/Cache/").getAbsolutePath();

			String url = "http://ditu.google.cn/maps/api/staticmap?zoom=17&size=360x640&scale=2&maptype=roadmap&markers=color:red%7Ccolor:red%7Clabel:C%7C"+latitude+","+longitude+"&sensor=false";

			// The cache file is named by the MD5 of the static map URL built from these
			// coordinates, so only an image fetched earlier for this exact place is found.
			File cacheIndexDataFile = new File(tmp_path + "/" + DingdingUtil.MD5(url) );
			if(cacheIndexDataFile.isFile()){
				ImageView iview = (ImageView) findViewById(R.id.imgview);
				iview.setVisibility(View.VISIBLE);

				BitmapFactory.Options opts=new BitmapFactory.Options();
				// A sample size of 2 halves width and height, so a 720x1280 image (360x640 at
				// scale 2) decodes to 360x640, a quarter of the pixels.
				opts.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(tmp_path+"/"+DingdingUtil.MD5(url),opts);
				iview.setImageBitmap(bm);
			}
			hud.dismiss();
		}
		bindClick();
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; a null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private void initSensorUtil() {
		// The Handler is created here on the main thread and delivers sensor messages on that
		// thread, so handleMessage may call the WebView directly.
		sensorUtil = new SensorUtil(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();

				// The heading is split into 10-degree steps, rounded half up and wrapped by % 36:
				// 354.7 gives 35.47, so 35; 356 gives 35.6, so 36, which wraps to 0.
				int index = new BigDecimal(data.getFloat("orientation") / 10)
						.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				index = index % 36;
				// The page is called only when the step changes, not on every sensor reading.
				if (!("directionImg_"+index+".png").equals(directionImg)) {
					directionImg ="directionImg_"+index+".png";
					Log.e("SensorService TYPE_ORIENTATION",
							"currentDegree:" + data.getFloat("orientation") + " >> "+directionImg);
					reMakerLoc();
				}

			}
		});
		sensorUtil.setSensorPrecision(0);
	}
	public void bindClick(){
		TextView addressTextView = (TextView)findViewById(R.id.r_address);
		TextView subwayTextView = (TextView)findViewById(R.id.r_subwayinfo);
		addressTextView.setText(address);
		// The subway_info extra must be present, since equals is called on it; an empty value
		// shows a fixed placeholder text.
		if(subway.equals("")){
			subwayTextView.setText("暂无交通信息");
		}
		else{
			subwayTextView.setText(subway);
		}
		//地址返回
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MapActivity.this.finish();
			}
		});
		// Tapping the image hides it and shows the banner and transit panels again; the
		// full-screen button does the reverse and records an analytics event.
		findViewById(R.id.imgview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.imgview).setVisibility(View.GONE);
				findViewById(R.id.banner).setVisibility(View.VISIBLE);
				findViewById(R.id.nullspace).setVisibility(View.VISIBLE);
				findViewById(R.id.subway).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.full_screen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(activity,"MapFullScreenClick");
				findViewById(R.id.banner).setVisibility(View.GONE);
				findViewById(R.id.nullspace).setVisibility(View.GONE);
				findViewById(R.id.subway).setVisibility(View.GONE);
				findViewById(R.id.imgview).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.showCurrent).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				reCenter();
			}
		});
	}
	public void reCenter(){
		DataApplication dataApplication = (DataApplication) getApplication();
		// Centers the page on the place in "recommend" mode and on the device location otherwise,
		// matching the mode that initialize used.
		if (dataApplication.getNearby_type().equals("recommend")) {
			webview.loadUrl("javascript:reCenter("+latitude+","+longitude+")");
		}else {
			webview.loadUrl("javascript:reCenter("+LocationService.latitude+","+LocationService.longitude+")");
		}

	}
	public void reInsertLoc(){
		Log.e("data","1111111");
	}
	public void reMakerLoc(){
		Log.e("data",directionImg);
		// A default image is used when no direction has been computed yet.
		if(directionImg == null){
			directionImg = "spotlight-current.png";
		}	int insert = 1;
			// The insert flag is 2 when LocationService reports a position different from the last
			// one sent, and 1 when only the direction changed.
			if(platitude != LocationService.latitude || plongitude != LocationService.longitude) {
				platitude = LocationService.latitude;
				plongitude = LocationService.longitude;
				insert = 2;
			}

		Log.e("load url ","javascript:reMaker("+LocationService.latitude+","+LocationService.longitude+",'"+directionImg+"', "+insert+")");
		webview.loadUrl("javascript:reMaker("+LocationService.latitude+","+LocationService.longitude+",'"+directionImg+"', "+insert+")");
	}

	@Override
	public void onResume() {
		// Orientation updates arrive only between onResume and onPause, so the handler makes no
		// JavaScript calls while the activity is paused.
		sensorUtil.registerSensorListener(Sensor.TYPE_ORIENTATION,
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
		MobclickAgent.onResume(this);


	}

	@Override
	public void onPause() {
		sensorUtil.unregisterSensorListener();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		sensorUtil.unregisterSensorListener();
		super.onStop();
	}
}
