/*
 * Lets the user pick an image from the device, grouped into albums by folder, or take a new photo.
 * onCreate reads the type extra and calls PhotoInit to create the UI-thread handler. GetAllImage
 * then scans the media store on a background thread, fills filedir and dirs, and posts FINISH to
 * that handler. The handler builds the album list and the photo wall for the default album,
 * launches the camera for message 2 and handles a picked path for message 3. Results go back as
 * code 1001 with a camera photo path or 1002 with a picked path.
 */
package com.sydenex.sjtravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydenex.sjtravel.adapter.PhotoWallAdapter;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class CameraFilmActivity extends Activity implements View.OnClickListener {
	/**
	 * Code the scan thread posts when it is done; the handler also acts on codes 2 (open camera)
	 * and 3 (path picked).
	 */
	private static int FINISH = 1;
	private PhotoWallAdapter adapter;
	private Handler handler;
	/**
	 * Every scanned path in scan order, after a leading placeholder "default".
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * Maps an album's folder name to its image paths. Each list starts with the placeholder
	 * "default" at index 0, so real images begin at index 1; clones of these lists feed
	 * PhotoWallAdapter.
	 */
	private HashMap<String, ArrayList<String>> filedir = new HashMap<String, ArrayList<String>>();
	/**
	 * Holds the full file paths already added, not folder paths, and is used to skip rows the
	 * cursor repeats.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();

	/**
	 * Folder names in order of first appearance; an index here matches the row index in the album
	 * list.
	 */
	private ArrayList<String> dirs = new ArrayList<String>();

	/**
	 * Whether the album list is slid in; AlbumDisplay flips it on each call.
	 */
	private boolean albumListShown = false;

	private ArrayList<String> filelist = new ArrayList<String>();

	private String CameraPathString = "Sjtravel/Camera/";

	/**
	 * Output file handed to the camera; onActivityResult returns this path.
	 */
	private String cameraImageString = null;

	/**
	 * Index in dirs of the album shown first; stays 0 unless a folder named exactly Camera is
	 * found.
	 */
	private int default_index = 0;

	/**
	 * "normal" unless the starting intent carries a type extra; "chat" keeps this screen open
	 * after a pick and shows the send button instead.
	 */
	private String type = "normal";

	/**
	 * Last path picked in chat mode; the send button returns it.
	 */
	private String PATH = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_film);

		ImageView back = (ImageView) findViewById(R.id.back);

		findViewById(R.id.mTitle).setOnClickListener(this);
		findViewById(R.id.push_down).setOnClickListener(this);

		Intent intent = getIntent();
		if (intent.hasExtra("type")) {
			type = intent.getStringExtra("type");
		}

		type.equals("chat");

		// 返回按钮
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// PhotoInit must run first, because the scan thread posts to handler when it finishes.
		PhotoInit();
		GetAllImage();

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// In chat mode the send button is visible only once a non-empty path has been
				// picked, and it returns that path with code 1002.
				Intent intent = new Intent();
				intent.putExtra("path", PATH);
				setResult(1002, intent);
				finish();
			}
		});
	}

	/**
	 * create Handler , when image scan finish
	 */
	@SuppressLint("HandlerLeak")
	public void PhotoInit() {
		// Created on the UI thread in onCreate, so handleMessage runs there even though FINISH
		// comes from the scan thread; this is what lets the view work below run.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == FINISH) {

					// With no folders found, message 2 takes the screen straight to the camera
					// instead of building albums.
					if (dirs.size() == 0) {
						Message _msg = new Message();
						_msg.what = 2;
						handler.sendMessage(_msg);
						return;
					}
					View view;
					ArrayList<View> files = new ArrayList<View>();

					if (dirs.size() == 0) {
						dirs.add("相机胶卷");
						ArrayList<String> pths = new ArrayList<String>();
						pths.add("default");
						filedir.put("相机胶卷", pths);
					}

					for (int i = 0; i < dirs.size(); i++) {

						// When several folders are named Camera, the last one wins; for dirs
						// [DCIM, Camera, Download], default_index becomes 1.
						if (dirs.get(i).equals("Camera")) {
							default_index = i;
						}

						view = getLayoutInflater()
								.inflate(R.layout.item_photo_albm, null);

						filedir.get(dirs.get(i));

						// A size above 1 means the album has at least one real image after the
						// placeholder, and that first image at index 1 becomes the cover.
						if (filedir.get(dirs.get(i)).size() > 1) {
							String path = filedir.get(dirs.get(i)).get(1);
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inSampleSize = 2;

							File file = new File(path);
							// The sample size grows with file size so larger files decode to
							// smaller bitmaps; a 120 KB file falls in the 50 to 300 KB band and
							// gets 6, and a 2 MB file gets 12.
							if (file.length() < 20 * 1024) // 0-20k
								opts.inSampleSize = 2;
							else if (file.length() < 50 * 1024)// 20-50k
								opts.inSampleSize = 4;
							else if (file.length() < 300 * 1024)// 50-300k
								opts.inSampleSize = 6;
							else if (file.length() < 800 * 1024)
								opts.inSampleSize = 8;
							else if (file.length() < 1024 * 1024)
								opts.inSampleSize = 10;
							else
								opts.inSampleSize = 12;

							opts.inJustDecodeBounds = false;
							opts.inInputShareable = true;
							opts.inPurgeable = true;
							Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

							ImageView img = (ImageView) view
									.findViewById(R.id.cover);

							img.setImageBitmap(bitmap);
						}

						TextView file_name = (TextView) view
								.findViewById(R.id.albm_name);
						file_name.setText(dirs.get(i));
						files.add(view);
					}

					AlbumAdapter albumAdapter = new AlbumAdapter(files,
							CameraFilmActivity.this);

					ListView listView = (ListView) findViewById(R.id.photo_file);
					listView.setAdapter(albumAdapter);

					final GridView gv = (GridView) findViewById(R.id.photo_wall);

					// A clone keeps PhotoWallAdapter's list apart from the list stored in filedir.
					filelist = (ArrayList<String>) filedir.get(
							dirs.get(default_index)).clone();

					TextView mText = (TextView) findViewById(R.id.mTitle);
					mText.setText(dirs.get(default_index));

					// The adapter receives this handler; message 3, handled below, expects obj to
					// be the picked path string.
					adapter = new PhotoWallAdapter(getApplicationContext(),
							getParent(), 0, filelist, gv, handler, type);

					gv.setAdapter(adapter);
				}

				if (msg.what == 2) {
					// 相机

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The capture is written to the file named by getCameraImagePath, and request
					// code 1 is matched in onActivityResult.
					cameraImageString = getCameraImagePath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(cameraImageString)));

					startActivityForResult(intent, 1);

				}

				if (msg.what == 3) {

					Intent intent = new Intent();
					String path = (String) msg.obj;
					intent.putExtra("path", path);
					PATH = path;

					// Outside chat mode a pick ends the screen at once with code 1002. In chat
					// mode the path is only kept in PATH, and the send button shows while the path
					// is non-empty.
					if (!type.equals("chat")) {
						setResult(1002, intent);
						finish();
					} else {
						if (path.equals("")) {
							findViewById(R.id.send).setVisibility(View.GONE);
						} else {
							findViewById(R.id.send)
									.setVisibility(View.VISIBLE);
						}
					}

				}
			}
		};
	}

	/**
	 * Builds an output path in the app's own Sjtravel/Camera/ cache folder, creating the folder if
	 * it is missing, with a file name of the form yyyyMMdd_HHmmss.jpg.
	 */
	private String getCameraImagePath() {
		File cacheDataDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), CameraPathString);
		if (!cacheDataDir.exists()) {
			cacheDataDir.mkdirs();
		}

		String cacheDataDirPath = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), CameraPathString).getAbsolutePath();

		String name = DateFormat.format("yyyyMMdd_HHmmss",
				Calendar.getInstance(Locale.CHINA))
				+ ".jpg";

		return cacheDataDirPath + "/" + name;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("on activity result", String.valueOf(requestCode));
		Log.e("on activity result", String.valueOf(resultCode));

		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful capture for request 1 returns, with code 1001 and the camera path; a
		// cancelled capture leaves this screen open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			Intent intent = new Intent();
			intent.putExtra("path", cameraImageString);
			setResult(1001, intent);
			finish();
		}

	}

	public void Choice(String path) {
	}

	/**
	 * scan all image on phone
	 */
	public void GetAllImage() {
		// The media store query runs off the UI thread, and its results reach the UI only through
		// the FINISH message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// The query selects only JPEG and PNG images ordered by DATE_MODIFIED, ascending
				// by SQL default, so folders enter dirs in the order their oldest image appears.
				ContentResolver mContentResolver = CameraFilmActivity.this
						.getContentResolver();
				// 只查询jpeg和png的图片
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);

				int total = 0;
				total++;
				paths.add("default");
				while (mCursor.moveToNext()) {

					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					File parentFile = new File(path).getParentFile();
					// Albums are keyed by folder name alone, so images in /a/Camera and /b/Camera
					// merge into one album named Camera.
					String dirPath = new File(path).getParentFile().getName();

					// A folder's list, seeded with the placeholder, and its dirs entry are both
					// created on its first image.
					if (filedir.get(dirPath) == null) {
						ArrayList<String> pts = new ArrayList<String>();
						pts.add("default");
						filedir.put(dirPath, pts);
						dirs.add(dirPath);
					}

					// Paths the cursor repeats are skipped, so each image appears once in paths
					// and in its album.
					if (mDirPaths.contains(path)) {
						continue;
					} else {

						mDirPaths.add(path);

						paths.add(path);
						ArrayList<String> files = filedir.get(dirPath);
						files.add(path);
						filedir.put(dirPath, files);
						files = null;
						total++;
					}
				}

				Iterator iter = filedir.entrySet().iterator();
				while (iter.hasNext()) {
					Object entry = iter.next();
					entry.toString();
				}

				mCursor.close();

				// 通知Handler扫描图片完成
				mDirPaths = null;
				// Posting FINISH hands filedir and dirs to the UI thread, which reads them in the
				// FINISH handling and in later album taps.
				Message msg = new Message();
				msg.what = FINISH;
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * get image media function
	 */
	public void ImageLoad() {
		ContentResolver cr = getContentResolver();
		String[] projection = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA, };

		Cursor cursor = cr
				.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						projection, null, null, null);

		if (cursor.moveToFirst()) {
			int _idColumn = cursor
					.getColumnIndex(MediaStore.Images.Thumbnails._ID);
			int image_idColumn = cursor
					.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
			int dataColumn = cursor
					.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

			int _id = cursor.getInt(_idColumn);
			int image_id = cursor.getInt(image_idColumn);
			String url = cursor.getString(dataColumn);

			String[] _columns = { MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.SIZE };
			ContentResolver _cr = getContentResolver();
			Cursor _cursor = _cr.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _columns,
					MediaStore.Audio.Media._ID + "=" + image_id, null, null);
			if (_cursor != null) {
				_cursor.moveToFirst();
				int _index = _cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA);
				String _path = _cursor.getString(_index);
			}
		}

	}

	@Override
	public void onClick(View v) {
		Log.e("onclick", String.valueOf(v.getId()));
		Log.e("onclick", v.toString());

		// Both the title and the arrow toggle the album list.
		if (v.getId() == R.id.mTitle || v.getId() == R.id.push_down) {
			AlbumDisplay();
		}
	}

	/**
	 * slide the album list in or out
	 */
	public void AlbumDisplay() {
		// Showing slides the list down over 600 ms from one screen height above its place; hiding
		// slides it back up, sets it GONE and returns focus to the photo wall.
		if (albumListShown == false) {
			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			AnimationSet animationset = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(0, 0,
					-height, 0);
			animationset.setInterpolator(new LinearInterpolator());

			translate.setDuration(600);
			animationset.addAnimation(translate);

			findViewById(R.id.photo_file).setVisibility(View.VISIBLE);
			findViewById(R.id.photo_file).startAnimation(animationset);
			albumListShown = true;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			AnimationSet animationset = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
					-height);
			animationset.setInterpolator(new LinearInterpolator());

			translate.setDuration(600);
			animationset.addAnimation(translate);
			findViewById(R.id.photo_file).startAnimation(animationset);
			findViewById(R.id.photo_file).setVisibility(View.GONE);
			albumListShown = false;

			findViewById(R.id.photo_wall).setFocusable(true);

			findViewById(R.id.photo_wall).requestFocus();
		}
	}

	/**
	 * bottom, change photo album
	 * 
	 * @param index
	 */
	public void AlbumChange(int index) {

		// The album row click calls this while the list is shown, so AlbumDisplay here slides the
		// list out.
		String dir_name = dirs.get(index);
		AlbumDisplay();
		GridView gv = (GridView) findViewById(R.id.photo_wall);
		filelist = (ArrayList<String>) filedir.get(dirs.get(index)).clone();

		// The old adapter is cleared before a new one takes a fresh clone of the chosen album's
		// list.
		adapter.clear();

		adapter = new PhotoWallAdapter(getApplicationContext(), getParent(), 0,
				filelist, gv, handler, type);

		gv.setAdapter(adapter);

		TextView mTitle = (TextView) findViewById(R.id.mTitle);
		mTitle.setText(dir_name);
	}

	/**
	 * Serves the album rows built in the FINISH handling; position i is the view for dirs.get(i).
	 */
	public class AlbumAdapter extends BaseAdapter {

		private ArrayList<View> albums;
		private Activity activity;

		public AlbumAdapter(ArrayList<View> _albums, Activity _activity) {
			albums = _albums;
			activity = _activity;
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {

			// Each position has its own prebuilt view, so that view is returned even when the list
			// offers another album's row to recycle.
			convertView = albums.get(index);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View item) {
					TextView view = (TextView) item
							.findViewById(R.id.albm_name);
					// index is the row position, which matches the dirs index because the rows
					// were built in the same loop over dirs.
					AlbumChange(index);
				}
			});

			return convertView;
		}
	}

	/**
	 * on resume, umeng
	 */
	public void onResume() {
		super.onResume();
		// Resume and pause are reported to MobclickAgent in matching lifecycle callbacks.
		MobclickAgent.onResume(this);
	}

	/**
	 * on pause, umeng
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
