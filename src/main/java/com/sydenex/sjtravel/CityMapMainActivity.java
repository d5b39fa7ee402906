/*
 * Shows a tiled city map image for the city saved in stored data and, for cities whose type is not
 * "path", loads subway lines and stations from a JSON asset, places a tappable transparent marker
 * on each station, and marks the station nearest the device as the user's position. onCreate
 * resolves the city record, Bind wires the buttons, and Init reads the map image size before
 * choosing between a bare centered map and the full station setup. Stations live in two static
 * collections, a list and an id-to-index map, that are cleared on create and filled by DataInit.
 * Marker taps are routed by view tag: a non-negative tag is a station index, -1 the user's
 * location and -2 the attraction. An attraction returned by AttractionListActivity comes back
 * through onActivityResult, which marks its nearby station and draws a dashed line to it.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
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

import com.sydenex.sjtravel.makeramen.RoundedImageView;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.DingdingUtil;
import com.sydenex.sjtravel.view.LocationService;
import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.DrawablePath;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityMapMainActivity extends Activity implements OnClickListener {

	/**
	 * Supplies getNearby_type, which DistanceSortByCoor checks to decide whether a nearest station
	 * farther than 5 km is dropped.
	 */
	private DataApplication dataApplication;

	private String resource_path;

	/**
	 * First holds the key read from stored data for the MainActivity.city_index lookup, then is
	 * replaced by the record's "name_en", which every asset path is built from.
	 */
	private String city_name;

	/**
	 * One JSON object per distinct subway_id, in the order first seen; station marker tags are
	 * indexes into this list. Being static, it is shared by every instance and is cleared in
	 * onCreate and DataInit.
	 */
	public static ArrayList<JSONObject> subway_stations = new ArrayList<JSONObject>();

	/**
	 * Maps subway_id to its Integer position in subway_stations; readers cast the value back to
	 * Integer.
	 */
	public static HashMap<String, Object> subway_index = new HashMap<String, Object>();

	/**
	 * Station treated as the user's position: the nearest station, or the default station when
	 * there is no usable fix.
	 */
	private JSONObject stationA = null;

	/**
	 * Station named by the chosen attraction's "nearby_subway"; the attraction marker, popup and
	 * dashed line are anchored to it.
	 */
	private JSONObject stationB = null;

	/**
	 * -1 in both coordinates means no position is known; LocationPoint and InfoDialog test for
	 * that pair.
	 */
	private float longitude = -1;

	private float latitude = -1;

	/**
	 * Map pixel offsets of stationA, where the location ring and its popup are placed.
	 */
	private int my_x = -1;

	private int my_y = -1;

	private TileView tileView;

	/**
	 * STATION, LOCATION and ATTRACTION select which branch of InfoDialog fills the popup.
	 */
	private int STATION = 1;

	private int LOCATION = 2;

	private int ATTRACTION = 3;

	/**
	 * Sent as the request code to AttractionListActivity and compared with the result code in
	 * onActivityResult.
	 */
	private int RESULT_CODE = 0x10;

	private View location_dialog = null;// 离我最近的枢纽站对应的弹窗

	private View attraction_dialog = null; // 景点对应的弹窗

	private View station_dialog = null; // 枢纽对应的弹窗

	/**
	 * Blinking ring markers built by ActivePointViewInit, tagged -1 (location), -2 (attraction)
	 * and -3 (station).
	 */
	private View location_point;

	private View attraction_point;

	private View station_point;

	private Activity activity;

	/**
	 * Visibility flags that markerClickListener reads so a second tap on the same marker hides its
	 * popup instead of reopening it.
	 */
	private boolean location_dialog_show = false;

	private boolean attraction_dialog_show = false;

	private boolean station_dialog_show = false;

	private View Dialog;

	/**
	 * Two-point list for the dashed line: the attraction's own offsets, then stationB's offsets.
	 */
	private ArrayList<double[]> points = new ArrayList<double[]>();

	/**
	 * Last path handed to the TileView, removed before each redraw so only one dashed line is on
	 * the map.
	 */
	private DrawablePath drawPath = null;

	private JSONObject attraction;

	/**
	 * "subway" sets the title to 地铁 and anything else to 地图; "path" also skips all station data in
	 * Init.
	 */
	public String path_type;

	/**
	 * One summary object per subway line, sorted ascending by "sort" in DataInit; it backs
	 * MyAdapter.
	 */
	private ArrayList<JSONObject> lines = new ArrayList<JSONObject>();

	private int minCM = 1;

	private String default_station = ""; // 默认枢纽id

	private boolean in_map = true; // 是否在地铁区域显示地图

	/**
	 * Runs on the main thread and toggles the outer rings each time Flash sends message 0x10.
	 */
	public Handler mHandler;

	public int move_x = 0;

	public int move_y = 0;

	public float scale = 1.0F;

	/**
	 * Passed to TileView as scale limits and used as the clamps for the zoom buttons.
	 */
	private float min_scale = 0.5f;

	private float max_scale = 2.0f;
	/**
	 * Index of the station whose popup was last opened; it starts at -4 so it matches no marker
	 * tag at first.
	 */
	private int last_click_index = -4;
	/**
	 * Taken from the bounds of the sample image; they set the map size and its center point.
	 */
	private int imgHeight;
	private int imgWidth;

	private MyAdapter myadapter;

	private ListView listview;

	private int distanceA;
	private int distanceB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataApplication = (DataApplication)getApplication();
		setContentView(R.layout.activity_city_map_main);
		
		activity = this;
		// The static station collections are cleared because a previous instance of this screen
		// may have filled them.
		city_name = DingdingData.getData("city", this);
		subway_index.clear();
		subway_stations.clear();
		Log.e("city_name", city_name);
		// The stored city must be a key of MainActivity.city_index, since the next line
		// dereferences the result.
		JSONObject local_city = MainActivity.city_index.get(city_name);

		Log.e("local_city", local_city.toString());
		try {
			city_name = local_city.getString("name_en");
			TextView title = (TextView) findViewById(R.id.title);
			path_type = local_city.getString("type");
			if (local_city.getString("type").equals("subway")) {
				title.setText("地铁");
			} else {
				title.setText("地图");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The TileView is created in code and added to the layout before Bind and Init, which both
		// rely on it being present.
		tileView = new TileView(this);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.citymap_layout);
		layout.addView(tileView);
		Bind();
		Init();

		// 定位点与景点标记的闪烁效果
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Both rings are flipped together, using the location ring as the reference, so
				// they blink in step.
				if (msg.what == 0x10) {
					if (location_point.findViewById(R.id.image_out)
							.getVisibility() == View.VISIBLE) {

						location_point.findViewById(R.id.image_out)
								.setVisibility(View.INVISIBLE);
						attraction_point.findViewById(R.id.image_out)
								.setVisibility(View.INVISIBLE);
					} else {
						location_point.findViewById(R.id.image_out)
								.setVisibility(View.VISIBLE);
						attraction_point.findViewById(R.id.image_out)
								.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}

	/**
	 * MapInfo must run before TileViewInit, because setSize reads imgWidth and imgHeight.
	 */
	private void Init() {
		ActivePointViewInit();
		MapInfo();
		// A "path" map hides the station controls and loads no station data, so the marker loop in
		// TileViewInit finds an empty list.
		if (path_type.equals("path")) {
			findViewById(R.id.reset).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.attraction_list_img).setVisibility(View.GONE);
			findViewById(R.id.my_location).setVisibility(View.GONE);
			findViewById(R.id.zoom_in).setVisibility(View.GONE);
			findViewById(R.id.zoom_out).setVisibility(View.GONE);
			TileViewInit();
			
			tileView.setScale(1.0);

			tileView.slideTo(imgWidth/2,imgHeight/2);
		} else {

			// DataInit must come first: LinesInit reads lines, TileViewInit reads subway_stations,
			// and LocationPoint reads default_station.
			DataInit();
			LinesInit();
			TileViewInit();
			// Opens at 2.0, which equals max_scale.
			tileView.setScale(2.0);
			LocationPoint();
			ShowMyPoint();
			Flash();
		}
	}

	private void LinesInit() {

		listview = (ListView) findViewById(R.id.lines_listview);
		myadapter = new MyAdapter();
		listview.setAdapter(myadapter);
		myadapter.notifyDataSetChanged();
		// Tapping the info panel hides it again; the info button in onClick shows it.
		findViewById(R.id.subway_info).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						findViewById(R.id.subway_info).setVisibility(View.GONE);
					}
				});
		// Fixes the list height to the sum of at most the first 8 rows, measured with unspecified
		// specs; with 12 lines the list is 8 rows tall and the rest scroll.
		int listViewHeight = 0;
		for (int i = 0; i < lines.size() && i < 8; i++) {
			// 获取ListView的每一个Item组件
			View item = myadapter.getView(i, null, listview);
			// 获取Item组件的宽高
			item.measure(0, 0);
			// 叠加Item高度
			listViewHeight += item.getMeasuredHeight();
		}
		// 为listView配置参数
		ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = listViewHeight;
		listview.setLayoutParams(layoutParams);
	}

	/**
	 * The three ring views share one layout: the location ring gets yellow images, the attraction
	 * ring blue, and the station ring keeps the layout's own images.
	 */
	private void ActivePointViewInit() {

		location_point = getLayoutInflater().inflate(
				R.layout.item_citymap_point1, null);
		((ImageView) location_point.findViewById(R.id.image_in))
				.setImageResource(R.drawable.yellow_in);
		((ImageView) location_point.findViewById(R.id.image_out))
				.setImageResource(R.drawable.yellow_out);

		attraction_point = getLayoutInflater().inflate(
				R.layout.item_citymap_point1, null);
		((ImageView) attraction_point.findViewById(R.id.image_in))
				.setImageResource(R.drawable.blue_in);
		((ImageView) attraction_point.findViewById(R.id.image_out))
				.setImageResource(R.drawable.blue_out);

		station_point = getLayoutInflater().inflate(
				R.layout.item_citymap_point1, null);

		// Negative tags let markerClickListener tell these rings apart from station markers, whose
		// tags are indexes of 0 or more.
		location_point.setTag(-1);
		attraction_point.setTag(-2);
		station_point.setTag(-3);
		location_point.setOnClickListener(markerClickListener);
		attraction_point.setOnClickListener(markerClickListener);
		// The location popup is built here only when a coordinate is already known; ShowMyPoint
		// builds it otherwise.
		if (longitude != -1 && latitude != -1) {
			stationA = DistanceSortByCoor(longitude, latitude);
			if (stationA != null) {
				try {
					distanceA = Distance(longitude, latitude,
							(float) stationA.getDouble("subway_lng"),
							(float) stationA.getDouble("subway_lat"));
					location_dialog = InfoDialog(stationA, LOCATION);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void AttractionViewInit() {
		if (attraction != null) {
			try {
				// The id must be a key of subway_index, because its Integer value is unboxed on
				// the next line.
				String subway_id = attraction.getString("nearby_subway");
				Log.e("subway_id", subway_id);
				int index = (Integer) subway_index.get(subway_id);
				stationB = subway_stations.get(index);
				if (stationB != null) {
					attraction_dialog = InfoDialog(stationB, ATTRACTION);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	protected void DrawPathLine() {
		// Needs both the attraction and its station; otherwise the current line is left as it is.
		if (attraction != null && stationB != null) {
			points.clear();

			try {
				points.add(new double[] { attraction.getDouble("offsetX"),
						attraction.getDouble("offsetY") });
				points.add(new double[] {
						stationB.getDouble("subway_offsetX"),
						stationB.getDouble("subway_offsetY") });
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Paint paint = tileView.getPathPaint();
			paint.setColor(Color.parseColor("#437dff"));
			paint.setStrokeWidth(4F);
			// Dash pattern of 10 pixels drawn and 7 skipped, repeated, with a phase of 1.
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 7, 10, 7 },
					1));
			// On the first call drawPath is still null.
			tileView.removePath(drawPath);
			drawPath = tileView.drawPath(points);
		}
	}

	public void MapInfo() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds only the image's dimensions are read; no pixels are decoded.
		opts.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = getResources().getAssets().open(
					"subway_map/" + city_name + "/samples/1000.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(is, null, opts);
		imgHeight = opts.outHeight;
		imgWidth = opts.outWidth;
	}

	public void TileViewInit() {

		tileView.setSize(imgWidth, imgHeight);
		// A single detail level at scale 1.0, built from tiles named by column and row, with the
		// sample image used as the low-resolution preview.
		tileView.addDetailLevel(1.0f, "subway_map/" + city_name
				+ "/painting/1000/%col%_%row%.png", "subway_map/" + city_name
				+ "/samples/1000.png");

		// The default anchor puts a marker's horizontal center and bottom edge on its point; the
		// station markers below override it to center on the point.
		tileView.setMarkerAnchorPoints(-0.5F, -1F);
		tileView.setScaleLimits(min_scale, max_scale);
		tileView.setTransitionsEnabled(false);
		// Refreshes on every touch and returns false so the TileView still handles the gesture
		// itself.
		tileView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				tileView.refresh();
				return false;
			}
		});

		// Each station gets a transparent 50x50 image centered on its offsets and tagged with its
		// list index, so taps route to markerClickListener.
		for (int i = 0; i < subway_stations.size(); i++) {
			JSONObject station = subway_stations.get(i);

			try {

				double x = station.getDouble("subway_offsetX");
				double y = station.getDouble("subway_offsetY");
				ImageView imageView = new ImageView(this);
				imageView.setBackgroundColor(Color.parseColor("#00ffffff"));
				imageView.setMaxHeight(50);
				imageView.setMaxWidth(50);
				imageView.setMinimumWidth(50);
				imageView.setMinimumHeight(50);
				imageView.setTag(i);
				imageView.setOnClickListener(markerClickListener);
				tileView.addMarker(imageView, x, y, -0.5F, -0.5F);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void Bind() {
		findViewById(R.id.attraction_list_img).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.my_location).setOnClickListener(this);
		findViewById(R.id.reset).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		findViewById(R.id.zoom_in).setOnClickListener(this);
		findViewById(R.id.zoom_out).setOnClickListener(this);
	}

	public void DataInit() {
		subway_stations.clear();
		subway_index.clear();
		// The whole JSON asset is concatenated line by line; if it cannot be opened the text stays
		// empty and the parse error below is caught and logged.
		StringBuilder stringBuilder = new StringBuilder();
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(
					getAssets().open("subway/subways_" + city_name + ".json")));
			String content;
			while ((content = bf.readLine()) != null) {
				stringBuilder.append(content);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> color_index = new HashMap<String, Object>();
		try {

			JSONObject all = new JSONObject(stringBuilder.toString());
			// Id of the station LocationPoint falls back to when no nearby station is found.
			default_station = all.getString("default_subway");
			JSONObject data = all.getJSONObject("subway_line");
			Iterator<?> it = data.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				JSONObject subway = data.getJSONObject(key);
				JSONObject line = new JSONObject();
				// A line with an empty name is shown under its map key instead.
				if (subway.getString("name").equals("")) {
					line.put("name", key);
				} else {
					line.put("name", subway.getString("name"));
				}

				line.put("color", subway.getString("color"));
				line.put("short_name", subway.getString("short_name"));
				line.put("sort", subway.getInt("sort"));
				lines.add(line);
				JSONArray stations = subway.getJSONArray("data");
				for (int i = 0; i < stations.length(); i++) {
					JSONObject st = stations.getJSONObject(i);
					st.put("lines", new JSONArray());
					String st_id = st.getString("subway_id");
					String pin_ying = st.getString("subway_name");
					JSONArray oth = st.getJSONArray("subway_num_oth");
					// The station's own subway_num is appended to its subway_num_oth array.
					oth.put(st.getString("subway_num"));
					st.put("subway_num_oth", oth);
					st.put("oth_info", new JSONArray());
					if (!(subway_index.containsKey(st_id))) {
						subway_index.put(st_id, subway_stations.size());
						subway_stations.add(st);
					}
					int index = (Integer) subway_index.get(st_id);
					JSONObject _st = subway_stations.get(index);
					JSONArray _lines = _st.getJSONArray("lines");
					_lines.put(line);
					_st.put("lines", _lines);
					JSONArray oth_info = _st.getJSONArray("oth_info");
					JSONObject _oth = new JSONObject();
					_oth.put("subway_num", st.getString("subway_num"));
					_oth.put("color", subway.getString("color"));
					oth_info.put(_oth);
					_st.put("oth_info", oth_info);
					subway_stations.set(index, _st);
				}

			}
			// Orders the line summaries by ascending "sort".
			Collections.sort(lines, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject arg0, JSONObject arg1) {
					int result = 0;
					try {
						Log.e("arg0", arg0.toString());
						Log.e("arg1", arg1.toString());
						if (arg0.getInt("sort") >= arg1.getInt("sort")) {
							result = 1;
						} else {
							result = -1;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return result;
				}

			});

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	// 计算两点之间的距离，单位为米
	public int Distance(float LonA, float LatA, float LonB, float LatB) {
		// Haversine distance on a sphere of radius 6378.137 km, computed in float and truncated to
		// whole metres. For example, two points 0.01° apart in latitude on the same longitude give
		// about 1.113 km, so 1113.
		float radLatA = (float) (LatA * Math.PI / 180.0);
		float radLatB = (float) (LatB * Math.PI / 180.0);
		float a = radLatA - radLatB;
		float b = (float) (LonA * Math.PI / 180.0 - LonB * Math.PI / 180.0);
		float s = (float) (2 * Math.asin(Math.sqrt(Math.pow(
				Math.sin(a / 2.0F), 2.0)
				+ Math.cos(radLatA) * Math.cos(radLatB)
				* Math.pow(Math.sin(b / 2.0F), 2.0))));
		float R = 6378.137F;
		s = s * R;
		s = Math.abs(s);
		return (int) (s * 1000F);
	}

	public JSONObject DistanceSortByCoor(float LonA, float LatA) {
		// Starts at 0xffffff (16777215 m), so stations farther than that are never chosen. On an
		// empty station list the result is null.
		long distance = 0xffffff;
		JSONObject data = null;
		for (int i = 0; i < subway_stations.size(); i++) {
			JSONObject sta = subway_stations.get(i);
			float LonB;
			float LatB;
			try {
				LonB = (float) sta.getDouble("subway_lng");
				LatB = (float) sta.getDouble("subway_lat");
				if (distance > Distance(LonA, LatA, LonB, LatB)) {
					data = sta;
					distance = Distance(LonA, LatA, LonB, LatB);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// In "recommend" mode a nearest station more than 5000 m away is dropped and null is
		// returned; in any other mode it is still returned.
		if (distance > 5000) {
			if (dataApplication.getNearby_type().equals("recommend")) {
				data = null;
			}
		}
		return data;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {

		if (arg0.getId() == R.id.attraction_list_img) {
			// Reports an analytics event, then opens the attraction list; its answer arrives in
			// onActivityResult.
			MobclickAgent.onEvent(activity, "SubwayAttractions_1_3");
			Intent intent = new Intent(this, AttractionListActivity.class);
			
			startActivityForResult(intent, RESULT_CODE);
		} else if (arg0.getId() == R.id.back) {
			finish();
		} else if (arg0.getId() == R.id.my_location) {

			// Recomputes the position and rebuilds the location popup, centering the map on it.
			LocationPoint();
			ShowMyPoint();
		} else if (arg0.getId() == R.id.info) {
			findViewById(R.id.subway_info).setVisibility(View.VISIBLE);
		} else if (arg0.getId() == R.id.reset) {
			MapReset();
		} else if (arg0.getId() == R.id.zoom_in) {
			ZoomIn();
		} else if (arg0.getId() == R.id.zoom_out) {
			ZoomOut();
		}

	}

	/**
	 * Builds a new popup on each call. Every branch adds one colored line badge per oth_info
	 * entry, with a 5 dp left margin on all badges after the first. On a JSONException the partly
	 * filled view is still returned.
	 */
	public View InfoDialog(JSONObject info, int type) {
		View view = getLayoutInflater()
				.inflate(R.layout.station_dialog, null);
		TextView att_name = (TextView) view.findViewById(R.id.att_name);
		TextView station_name = (TextView) view.findViewById(R.id.station_name);
		TextView name_en = (TextView) view.findViewById(R.id.name_en);
		TextView dist = (TextView) view.findViewById(R.id.distance);
		ImageView pointImg = (ImageView) view.findViewById(R.id.point_image);
		// A station popup hides the attraction name, the baseline and the distance.
		if (type == STATION) {
			att_name.setVisibility(View.GONE);
			view.findViewById(R.id.baseline_layout).setVisibility(View.GONE);
			dist.setVisibility(View.GONE);
			try {
				LinearLayout sts_layout = (LinearLayout) view
						.findViewById(R.id.station_name_layout);
				JSONArray oth_info = info.getJSONArray("oth_info");
				for (int i = 0; i < oth_info.length(); i++) {
					JSONObject oth = oth_info.getJSONObject(i);
					String short_name = oth.getString("subway_num");
					String color = oth.getString("color");
					LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					View line = getLayoutInflater().inflate(
							R.layout.subway_icon, null);
					TextView line_num = (TextView) line
							.findViewById(R.id.subway_line);
					line_num.setText(short_name);
					if (i != 0) {
						lp.setMargins(
								DingdingUtil.dip2px(getApplicationContext(), 5),
								0, 0, 0);
						line.setLayoutParams(lp);
					}
					if (!color.equals("")) {
						GradientDrawable myGrad = (GradientDrawable) line
								.getBackground();
						myGrad.setColor(Color.parseColor(color));
					}

					sts_layout.addView(line);

				}
				// Prefers subway_name_zh and falls back to subway_name when it is empty.
				if (info.getString("subway_name_zh").equals("")) {
					station_name.setText(info.getString("subway_name"));
				} else {
					station_name.setText(info.getString("subway_name_zh"));
				}

				name_en.setText(info.getString("subway_name_en"));

				Log.e("sts layout width", sts_layout.getWidth() + "");

				return view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == LOCATION) {

			view.findViewById(R.id.distance).setVisibility(View.VISIBLE);
			try {
				// The pin inside the popup carries tag -1, so tapping it behaves like tapping the
				// location ring and hides the popup.
				pointImg.setTag(-1);
				pointImg.setOnClickListener(markerClickListener);
				LinearLayout sts_layout = (LinearLayout) view
						.findViewById(R.id.station_name_layout);
				JSONArray oth_info = info.getJSONArray("oth_info");
				for (int i = 0; i < oth_info.length(); i++) {
					JSONObject oth = oth_info.getJSONObject(i);
					String short_name = oth.getString("subway_num");
					String color = oth.getString("color");
					LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					View line = getLayoutInflater().inflate(
							R.layout.subway_icon, null);
					TextView line_num = (TextView) line
							.findViewById(R.id.subway_line);
					line_num.setText(short_name);
					int margin = DingdingUtil.dip2px(getApplicationContext(), 4);
					// The margin is reset to 0, so only the 5 dp left margin on later badges takes
					// effect.
					margin = 0;
					lp.setMargins(0, margin, 0, margin);
					if (i != 0) {
						lp.setMargins(
								DingdingUtil.dip2px(getApplicationContext(), 5),
								margin, 0, margin);
						
					}
					line.setLayoutParams(lp);
					if (!color.equals("")) {
						GradientDrawable myGrad = (GradientDrawable) line
								.getBackground();
						myGrad.setColor(Color.parseColor(color));
					}

					Log.e("width ", "" + line.getMeasuredWidth());
					
					

					sts_layout.addView(line);

				}
				if (info.getString("subway_name_zh").equals("")) {
					station_name.setText(info.getString("subway_name"));
				} else {
					station_name.setText(info.getString("subway_name_zh"));
				}
				att_name.setText("离我最近");
				att_name.setTextColor(Color.parseColor("#333333"));
				name_en.setText(info.getString("subway_name_en"));
				String diString = "";
				// Without a position the distance is shown as "--".
				if (longitude == -1 && latitude == -1) {
					diString = "--";
					dist.setText(diString);
					return view;
				}
				float lng = (float) info.getDouble("subway_lng");
				float lat = (float) info.getDouble("subway_lat");
				int distance = Distance(longitude, latitude, lng, lat);
				if (distance < 1000) {
					diString = diString + distance + "m";
				} else {
					// Under 1000 m the text is in metres, e.g. "850m"; otherwise the cast happens
					// before the division, so 2500 m becomes "2km".
					diString = diString + (int) Math.ceil(distance) / 1000 + "km";
				}
				dist.setText(diString);

				return view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == ATTRACTION) {
			view.findViewById(R.id.distance).setVisibility(View.VISIBLE);
			((ImageView) view.findViewById(R.id.point_image))
					.setImageResource(R.drawable.location_blue);
			try {
				pointImg.setTag(-2);
				pointImg.setOnClickListener(markerClickListener);
				LinearLayout sts_layout = (LinearLayout) view
						.findViewById(R.id.station_name_layout);
				// This branch reads badges and names from the stationB field, and the name and
				// distance from the attraction field, not from the info argument.
				JSONArray oth_info = stationB.getJSONArray("oth_info");
				for (int i = 0; i < oth_info.length(); i++) {
					JSONObject oth = oth_info.getJSONObject(i);
					String short_name = oth.getString("subway_num");
					String color = oth.getString("color");
					LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					View line = getLayoutInflater().inflate(
							R.layout.subway_icon, null);
					TextView line_num = (TextView) line
							.findViewById(R.id.subway_line);
					line_num.setText(short_name);
					int margin = DingdingUtil.dip2px(getApplicationContext(), 4);
					margin = 0;
					lp.setMargins(0, margin, 0, margin);
					if (i != 0) {
						
						
						lp.setMargins(
								DingdingUtil.dip2px(getApplicationContext(), 5),
								margin, 0, margin);

					}
					line.setLayoutParams(lp);
					if (!color.equals("")) {
						GradientDrawable myGrad = (GradientDrawable) line
								.getBackground();
						myGrad.setColor(Color.parseColor(color));
					}

					Log.e("width ", "" + line.getMeasuredWidth());
					sts_layout.addView(line);

				}
				att_name.setText(attraction.getString("name"));
				float distance = (float) attraction
						.getDouble("nearby_subway_distance");
				// The attraction's nearby_subway_distance is multiplied by 1000 and shown in
				// metres; 0.35 gives "350m".
				int distanceB = (int)(1000*distance);
				String diString = distanceB + "m";
				dist.setText(diString);
				name_en.setText(stationB.getString("subway_name_en"));
				String st_name;
				if (!stationB.getString("subway_name_zh").equals("")) {
					st_name = stationB.getString("subway_name_zh");
				} else {
					st_name = stationB.getString("subway_name");
				}
				station_name.setText(st_name + "站 ");
				return view;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return view;

	}

	private OnClickListener markerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// The tapped view's screen position is read before any popup changes, for NeedMove.
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int screen_x = location[0];
			int screen_y = location[1];
			int index = (Integer) v.getTag();
			// Each open popup is hidden first. If the tap came from the same popup's owner, the
			// method returns there, so a repeated tap toggles the popup closed.
			if (attraction_dialog_show) {
				attraction_dialog_show = false;
				attraction_dialog.findViewById(R.id.linearLayout1)
						.setVisibility(View.INVISIBLE);
				attraction_dialog.findViewById(R.id.Triangle).setVisibility(
						View.INVISIBLE);
				if (index == -2) {
					return;
				}
			}
			if (location_dialog_show) {
				location_dialog_show = false;
				location_dialog.findViewById(R.id.linearLayout1)
						.setVisibility(View.INVISIBLE);
				location_dialog.findViewById(R.id.Triangle).setVisibility(
						View.INVISIBLE);
				if (index == -1) {
					return;
				}
			}
			if (station_dialog_show) {
				station_dialog_show = false;
				station_dialog.findViewById(R.id.linearLayout1)
						.setVisibility(View.INVISIBLE);
				station_dialog.findViewById(R.id.Triangle).setVisibility(
						View.INVISIBLE);
				// A second tap on the station whose popup was just open closes it without
				// reopening.
				if (index >= 0 && last_click_index == index) {
					return;
				}
			}

			if (index >= 0) {
				// The previous station popup is removed and a new one is built for this station.
				tileView.removeMarker(station_dialog);
				JSONObject station = subway_stations.get(index);
				station_dialog = InfoDialog(station, STATION);
				try {
					double x = station.getDouble("subway_offsetX");
					double y = station.getDouble("subway_offsetY");
					tileView.addMarker(station_dialog, x, y, -0.5F, -1F);
					// Slides only when the popup would be cut off by the screen edge at the tapped
					// position.
					if (NeedMove(screen_x, screen_y, station_dialog)) {
						slideToAndCenter(x, y);
					}
					station_dialog_show = true;
					last_click_index = index;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (index == -1) {
				// Reuses the existing location popup, re-adding it at my_x and my_y.
				tileView.removeMarker(location_dialog);
				if (location_dialog != null) {
					slideToAndCenter(my_x, my_y);
					location_dialog.findViewById(R.id.linearLayout1)
							.setVisibility(View.VISIBLE);
					location_dialog.findViewById(R.id.Triangle).setVisibility(
							View.VISIBLE);
					tileView.addMarker(location_dialog, my_x, my_y,
							-0.5F, -1.0F);
					location_dialog_show = true;
				}
			} else if (index == -2) {
				Log.e("attraction point", "click");
				if (attraction_dialog != null) {
					try {
						Log.e("show", "dialog");
						tileView.removeMarker(attraction_dialog);
						// The attraction popup sits on stationB's offsets, matching where
						// AddAttraction placed it.
						double x = stationB.getDouble("subway_offsetX");
						double y = stationB.getDouble("subway_offsetY");
						attraction_dialog
								.findViewById(R.id.linearLayout1)
								.setVisibility(View.VISIBLE);
						attraction_dialog.findViewById(R.id.Triangle)
								.setVisibility(View.VISIBLE);
						slideToAndCenter(x, y);
						tileView.addMarker(attraction_dialog, x, y, -0.5F,
								-1.0F);
						attraction_dialog_show = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public void MapReset() {
		// Removes every ring and popup and clears the visibility flags, then re-adds the location
		// ring and popup.
		tileView.removeMarker(attraction_point);
		tileView.removeMarker(station_point);
		tileView.removeMarker(location_point);
		tileView.removeMarker(location_dialog);
		tileView.removeMarker(attraction_dialog);
		tileView.removeMarker(station_dialog);
		LocationPoint();
		location_dialog_show = false;
		attraction_dialog_show = false;
		station_dialog_show = false;
		tileView.destroy();
		// Both slides are posted, and the posted runnables run in order, so the map ends centered
		// on the user's point from ShowMyPoint.
		slideToAndCenter(imgWidth/2,imgHeight/2);
		// The second LocationPoint call removes the ring added by the first before adding it
		// again.
		LocationPoint();
		ShowMyPoint();
		tileView.refresh();
	}

	public void frameTo(final double x, final double y) {

		// Posted to the view's queue so the jump happens without animation once the view is ready.
		tileView.post(new Runnable() {
			@Override
			public void run() {
				tileView.moveToAndCenter(x, y);
			}
		});
	}

	public void slideToAndCenter(final double x, final double y) {
		// Posted so the animated slide runs on the view's queue after any pending layout.
		tileView.post(new Runnable() {
			@Override
			public void run() {
				tileView.slideToAndCenter(x, y);
			}
		});
	}

	/**
	 * The ring and popup go on stationB's offsets, so stationB must already be set by
	 * AttractionViewInit. The dashed line from DrawPathLine links this point to the attraction's
	 * own offsets.
	 */
	protected void AddAttraction() {
		if (attraction != null) {
			try {
				double x = stationB.getDouble("subway_offsetX");
				double y = stationB.getDouble("subway_offsetY");
				tileView.addMarker(attraction_point, x, y, -0.5F, -0.5F);
				// Replaces the popup built in AttractionViewInit.
				attraction_dialog = InfoDialog(attraction, ATTRACTION);
				tileView.addMarker(attraction_dialog, x, y, -0.5F, -1F);

				attraction_dialog_show = true;
				slideToAndCenter(x, y);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	protected void LocationPoint() {

		tileView.removeMarker(location_point);
		JSONObject stt = null;
		in_map = true;
		// Coordinates are copied only when LocationService reports a status; otherwise the
		// previous values, or -1, are kept.
		if (LocationService.location_status) {
			longitude = (float) LocationService.longitude;
			latitude = (float) LocationService.latitude;
		}
		// Uses the nearest station, or the default station when there is no fix or
		// DistanceSortByCoor returns null, for example beyond 5 km in recommend mode.
		if (longitude != -1 && latitude != -1) {
			stt = DistanceSortByCoor(longitude, latitude);
			if (stt == null) {
				Log.e("sort result", "empty");
				in_map = false;
			} else {
				Log.e("result", stt.toString());
			}
		} else {
			Log.e("location statius error", "error");
			in_map = false;
		}
		if (!in_map) {
			Log.e("result", "false");
			int index = (Integer) subway_index.get(default_station);
			stationA = subway_stations.get(index);
			Log.e("stationA", stationA.toString());
		} else {
			Log.e("result", "true");
			stationA = stt;
		}

		try {
			// getInt truncates the offsets to whole pixels.
			my_x = stationA.getInt("subway_offsetX");
			my_y = stationA.getInt("subway_offsetY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("location", stationA.toString());
		tileView.addMarker(location_point, my_x, my_y, -0.5F, -0.5F);

	}

	/**
	 * The location ring stays on the map; only its popup is hidden.
	 */
	protected void AttractionChange() {
		tileView.removeMarker(attraction_point);
		tileView.removeMarker(station_point);
		tileView.removeMarker(station_dialog);
		tileView.removeMarker(attraction_dialog);
		if (location_dialog_show) {
			location_dialog.findViewById(R.id.linearLayout1).setVisibility(
					View.INVISIBLE);
			location_dialog.findViewById(R.id.Triangle).setVisibility(
					View.INVISIBLE);
			location_dialog_show = false;
		}
		station_dialog_show = false;
		attraction_dialog_show = false;
		tileView.destroy();
		// Order matters: AttractionViewInit sets stationB, AddAttraction places markers at
		// stationB, and DrawPathLine needs both the attraction and stationB.
		AttractionViewInit();
		AddAttraction();
		DrawPathLine();
	}

	/**
	 * Needs stationA, my_x and my_y set by LocationPoint; the location popup is rebuilt from
	 * stationA each time.
	 */
	protected void ShowMyPoint() {
		tileView.removeMarker(attraction_dialog);
		if (attraction_dialog_show) {
			attraction_dialog_show = false;
			attraction_dialog.findViewById(R.id.linearLayout1).setVisibility(
					View.INVISIBLE);
			attraction_dialog.findViewById(R.id.Triangle).setVisibility(
					View.INVISIBLE);
		}
		station_dialog_show = false;
		tileView.removeMarker(station_dialog);
		tileView.removeMarker(location_dialog);
		location_dialog_show = false;

		location_dialog = InfoDialog(stationA, LOCATION);
		tileView.addMarker(location_dialog, my_x, my_y, -0.5F, -1F);
		location_dialog_show = true;
		slideToAndCenter(my_x, my_y);

	}

	public boolean NeedMove(int screen_x, int screen_y, View dialog) {

		DisplayMetrics dm = new DisplayMetrics();
		// 取得窗口属性
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Unspecified measure specs let the popup take its natural size.
		int width = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		dialog.measure(width, height);
		height = dialog.getMeasuredHeight();
		width = dialog.getMeasuredWidth();
		// Returns true when the popup is taller than the space above the tap point, or when half
		// its width overflows either side. For example, on a 1080 px screen a 600 px popup tapped
		// at x=900 gives 300+900=1200>1080, so the map is moved.
		if (height > screen_y || width / 2 > screen_x
				|| width / 2 + screen_x > dm.widthPixels) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks resultCode rather than requestCode. The attraction arrives as a JSON string under
		// the "attraction" extra.
		if (RESULT_CODE == resultCode) {
			try {
				attraction = new JSONObject(data.getExtras().getString(
						"attraction"));

				AttractionChange();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Sends a message every 300 ms, so the outer rings blink with a 600 ms period. The loop ends
	 * when the screen finishes.
	 */
	public void Flash() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread and only sends messages; the view changes happen in
				// mHandler. An interrupt is only logged and the loop goes on.
				while (!isFinishing()) {
					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = 0x10;
					mHandler.sendMessage(msg);
				}

			}
		}).start();

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void ZoomOut() {
		double _scale = tileView.getScale();

		// Steps down by 0.2 and clamps at min_scale; from 0.6 the gap 0.1 is under 0.2, so the
		// scale becomes 0.5.
		if (_scale - min_scale >= 0.2) {
			_scale = _scale - 0.2;
		} else {
			_scale = min_scale;
		}
		tileView.setScale(_scale);

	}

	public void ZoomIn() {
		double _scale = tileView.getScale();

		// Steps up by 0.2 and clamps at max_scale; from 1.9 the scale becomes 2.0.
		if (max_scale - _scale >= 0.2) {
			_scale = _scale + 0.2;
		} else {
			_scale = max_scale;
		}
		tileView.setScale(_scale);

	}

	/**
	 * Display-only list of subway lines: every row is disabled.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int arg0) {

			return false;
		}

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int index) {
			return lines.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			// A new row is inflated on each call, and the recycled view argument is not used.
			View view = getLayoutInflater().inflate(R.layout.item_line_info,
					null);
			TextView textView = (TextView) view.findViewById(R.id.name);
			TextView subwayLine = (TextView) view
					.findViewById(R.id.subway_line);
			RoundedImageView bg = (RoundedImageView) view
					.findViewById(R.id.subway_bg);
			// This findViewById is the activity's, so it sets the activity's more_icon: hidden
			// when the last row is built, and shown for any other row.
			if (index == lines.size() - 1) {
				findViewById(R.id.more_icon).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.more_icon).setVisibility(View.VISIBLE);
			}

			JSONObject obj = lines.get(index);
			try {
				String name = obj.getString("name");
				String color = obj.getString("color");
				String short_name = obj.getString("short_name");
				// An empty color leaves the layout's own background image.
				if (!color.equals("")) {
					bg.setImageDrawable(new ColorDrawable(Color
							.parseColor(color)));

				}
				subwayLine.setText(short_name);
				textView.setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	class LinesSort implements Comparator {

		@Override
		public int compare(Object A, Object B) {
			JSONObject LA = (JSONObject) A;
			JSONObject LB = (JSONObject) B;
			try {
				// Returns 1 when A's sort value is greater than B's, and 0 otherwise, including
				// when it is smaller.
				if (LA.getInt("sort") > LB.getInt("sort")) {
					return 1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

	}

}
