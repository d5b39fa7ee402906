/*
 * Small working replacement of afinal's FinalBitmap (net.tsz.afinal), written from the app's calls:
 * loads image URLs into ImageViews, showing the configured loading image (or a given bitmap) at once
 * and the configured failure image on error. The loading itself is handed on to Universal Image
 * Loader; if the app has not initialised it yet, it is initialised here from the context.
 */
package net.tsz.afinal;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class FinalBitmap {

	private final Context context;
	private int loadingImage;
	private int loadfailImage;
	// Used only if this instance is the one that initialises the shared loader.
	private int threadSize;
	private String diskCachePath;
	private int diskCacheSize;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public FinalBitmap configBitmapLoadThreadSize(int size) {
		threadSize = size;
		return this;
	}

	public FinalBitmap configDiskCachePath(String path) {
		diskCachePath = path;
		return this;
	}

	public FinalBitmap configDiskCacheSize(int size) {
		diskCacheSize = size;
		return this;
	}

	public void display(View imageView, String url) {
		display(imageView, url, null);
	}

	public void display(View imageView, String url, Bitmap loadingBitmap) {
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
				.showImageOnFail(loadfailImage).showImageForEmptyUri(loadfailImage)
				.cacheInMemory(true).cacheOnDisk(true);
		if (loadingBitmap != null) {
			options.showImageOnLoading(new BitmapDrawable(context.getResources(), loadingBitmap));
		} else {
			options.showImageOnLoading(loadingImage);
		}
		// A view that is not an ImageView throws ClassCastException here, where afinal would set
		// its background instead.
		loader().displayImage(url, (ImageView) imageView, options.build());
	}

	private ImageLoader loader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			if (threadSize > 0) {
				config.threadPoolSize(threadSize);
			}
			if (diskCachePath != null) {
				try {
					config.diskCache(new LruDiscCache(new File(diskCachePath), new HashCodeFileNameGenerator(), diskCacheSize));
				} catch (IOException e) {
					// keep the loader's default disk cache
				}
			} else if (diskCacheSize > 0) {
				config.diskCacheSize(diskCacheSize);
			}
			loader.init(config.build());
		}
		return loader;
	}
}
