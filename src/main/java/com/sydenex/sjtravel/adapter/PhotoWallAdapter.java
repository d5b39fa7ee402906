package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydenex.sjtravel.MainActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravel.util.DingdingUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 获取手机相册图片的adapter
 */
public class PhotoWallAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener{
	
	/**
	 * Decoded bitmaps by file path, up to an eighth of the heap; the least recently used go
	 * first, and DataChange drops them all. Its methods are synchronized, so the decode tasks
	 * and the main thread can share it.
	 */
	private LruCache<String, Bitmap> cache ;
	private GridView mPhotoWall;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private Context _context ;
	private ArrayList<String> paths;
	private Handler mhandler;
	private int click_index = -1;
	private View click_view = null;
	private String type = "normal";
	private Activity activity;
	
	/**
	 * 构造函数
	 */
	
	public PhotoWallAdapter(Context context,Activity _activity, int textViewResourceId, ArrayList<String> objects, 
			GridView photoWall,Handler _mhandler,String _type){
		super(context, textViewResourceId, objects);
		_context = context;
		mPhotoWall = photoWall;
        // Sizes in KB, so a heap over 2 GB still fits an int.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
        	@Override
        	protected int sizeOf(String path, Bitmap bitmap) {
        		return bitmap.getByteCount() / 1024;
        	}
        };
        paths = objects;
        mPhotoWall.setOnScrollListener(this);
        mhandler = _mhandler;
        activity = _activity;
        type = _type;
	}
	
	/**
	 * This swaps the path list and drops cached bitmaps. The caller still has to refresh the grid.
	 */
	public void DataChange(ArrayList<String> filelist){
		paths = filelist;
		cache.evictAll();
	}
	
	/**
	 * The count follows the list DataChange set last, not the one the constructor gave the base
	 * class.
	 */
	@Override
	public int getCount() {
		return paths.size();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent){
		
		final View view;
		if (convertView == null){
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_picture_film, null);
		} else {
			 view = convertView ;
		}
		
		// Cells are square and three fit across the screen width minus 40dp. For example, at
		// 1080px wide and 3x density: (1080-120)/3 = 320px.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((MainActivity.width-DingdingUtil.dip2px(_context, 40))/3, (MainActivity.width-DingdingUtil.dip2px(_context, 40))/3);
		layoutParams.topMargin = DingdingUtil.dip2px(_context, 10);
		// Left margins step down from 10 to 7 to 4 dp across the three columns.
		if(position%3 == 0){
			layoutParams.leftMargin = DingdingUtil.dip2px(_context, 10);
		}else if(position%3 == 1){
			layoutParams.leftMargin = DingdingUtil.dip2px(_context, 7);
		}else if(position%3 == 2){
			layoutParams.leftMargin = DingdingUtil.dip2px(_context, 4);
		}
		
		final ImageView photo = (ImageView) view.findViewById(R.id.c_photo);
		photo.setLayoutParams(layoutParams);
		// The pick mark follows the picked position, not the recycled view that showed it.
		if (position == click_index) {
			click_view = view;
			view.findViewById(R.id.Selected).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.Selected).setVisibility(View.GONE);
		}
		
		// Guards against the grid asking for more positions than paths holds after DataChange.
		if (position < paths.size()){
			//获取图片的地址
			final String path=paths.get(position); 
			photo.setImageResource(R.drawable.placeholder1);
			setImageView(paths.get(position),photo);//根据地址加载图片
			
			photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.e("image click", String.valueOf(path));
					// The "default" entry is the camera tile; it sends what=2 instead of a path.
					if(path.equals("default")){ //调用照相判断
						Message msg = new Message();
						msg.what = 2;
						msg.obj = "";
						mhandler.sendMessage(msg);
					}else{//调用图片url
						// In chat mode only one picture can be selected. Tapping the selected one
						// again clears it and sends what=3 with an empty obj.
						if(type.equals("chat")){
							if(position == click_index ){
								//点击取消按钮
								click_view.findViewById(R.id.Selected).setVisibility(View.GONE);
								click_index = -1;
								click_view = null;
								
								Message msg = new Message();
								msg.what = 3;
								msg.obj = "";
								mhandler.sendMessage(msg);
								
							}else{
								
								// The previous selection's mark is hidden before this row becomes
								// the selected one.
								if(click_index!=-1 && click_view != null){
									click_view.findViewById(R.id.Selected).setVisibility(View.GONE);
								}
								view.findViewById(R.id.Selected).setVisibility(View.VISIBLE);
								click_index = position;
								click_view = view;
								Message msg = new Message();
								msg.what = 3;
								msg.obj = path;
								mhandler.sendMessage(msg);
							}
							
						}else{
							Message msg = new Message();
							msg.what = 3;
							msg.obj = path;
							
							mhandler.sendMessage(msg);
						}
					}
				}
			});

		}
				
		return view;
		
	}
	
	/**
	 * 默认项显示添加图标，否则加载图片
	 * @param path
	 * @param imageView
	 */
	public void setImageView(String path,ImageView imageView){
		// A load still running for the path this view showed before checks the tag and drops
		// its result.
		imageView.setTag(path);
		if(path.equals("default")){ //调用照相判断
			imageView.setImageResource(R.drawable.photo_add);
		}else{//调用图片url
			setBitMap(path, imageView);
		}		
	}
	
	public void setBitMap(final String path, final ImageView imageView){
		if (cache.get(path) != null){
			imageView.setImageBitmap(cache.get(path));
		}
		else{
			ImageLoadAsyncTask loadtask = new ImageLoadAsyncTask(path,imageView,new ImgCallBackListener());
			loadtask.execute("");
		}
	}
	
	/**
	 * 根据图片的大小设置不同的取样值
	 * @param path
	 */
	public Bitmap getBitMap(String path){
		// Larger files get a higher sample size. The decoder rounds non-power-of-two values down,
		// so 6 acts as 4 and 10 acts as 8.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 2;
		File file=new File(path);
		
		if (file.length()<20480){ //小于20k
			opts.inSampleSize = 2;
		}else if(file.length()<51200){//小于50k
			opts.inSampleSize = 4;
		}else if(file.length()<307200){//小于300k
			opts.inSampleSize = 6;
		}else if(file.length()<819200){//小于800k
			opts.inSampleSize = 8;
		}else if(file.length()<1048576){//小于1M
			opts.inSampleSize = 10;
		}else{
			opts.inSampleSize = 12;
		}
		
		Bitmap bitmap;
		// A cache hit skips the decode, but the sample size computed above is then unused.
		if (cache.get(path) != null){
			bitmap = cache.get(path);
		}else{
			opts.inJustDecodeBounds = false;
			opts.inInputShareable = true;
			opts.inPurgeable = true;
			bitmap = BitmapFactory.decodeFile(path,opts);
			if (bitmap != null) {
				cache.put(path,bitmap);
			}
		}
		return bitmap;
	}
	
	public class ImageLoadAsyncTask extends AsyncTask<String,Integer,Bitmap>{
		
		String path;
		ImageView imageView;
		ImgCallBackListener cb;
		
		public ImageLoadAsyncTask(String _path,ImageView _imageView,ImgCallBackListener _cb){
			path = _path;
			imageView  = _imageView;
			cb = _cb;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			File file=new File(path);
			
			// Same size buckets as getBitMap, except files of 1M or more use 20 here instead of
			// 12.
			if (file.length()<20480){ //小于20k
				opts.inSampleSize = 2;
	       }else if(file.length()<51200){//小于50k
	    	   opts.inSampleSize = 4;
	       }else if(file.length()<307200){//小于300k
	    	   opts.inSampleSize = 6;
	       }else if(file.length()<819200){//小于800k
	    	   opts.inSampleSize = 8;
	       }else if(file.length()<1048576){//小于1M
	    	   opts.inSampleSize = 10;
	       }else{
	    	   opts.inSampleSize = 20;
	       }
			
        	Bitmap bitmap = BitmapFactory.decodeFile(path,opts);
        	// A failed decode is not cached, so the next look-up tries again.
        	if (bitmap != null) {
        		cache.put(path,bitmap);
        	}
			return bitmap;
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        // On a null result the placeholder stays in the view; a view recycled for another
	        // path meanwhile keeps what it shows now.
	        if( result != null && path.equals(imageView.getTag()) ) {
	            cb.resultImgCall(imageView, result);
	        }
	    }

	}
	
	public class ImgCallBackListener {

		public void resultImgCall(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * 在滚动状态改变时调用的方法
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
	}
	
}
