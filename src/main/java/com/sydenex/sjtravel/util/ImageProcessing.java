package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 
 * @description: The class about ImageProcessing including
 *               resize,blur,compress and more.
 */
public class ImageProcessing {
	private String catchPathString = "Sjtravel/Cache/ImageProcessing/";
	private int sdk_version = Build.VERSION.SDK_INT;
	private FastBlur fastBlur = new FastBlur();

	public ImageProcessing() {
	}

	/**
	 * save the bitmap as a JPEG into the local cache.
	 * 
	 * @param context
	 * @param bitmap
	 * @param urlString
	 * @return String path of the saved file, or null
	 */
	public String saveImage(Context context, Bitmap bitmap, String urlString) {
		File dataCacheDir = StorageUtils.getOwnCacheDirectory(context,
				catchPathString);
		if (!dataCacheDir.exists()) {
			dataCacheDir.mkdirs();
		}
		String rootPathString = StorageUtils.getOwnCacheDirectory(context,
				catchPathString).getAbsolutePath();
		// This local shadows the field. The file name is the MD5 of the URL, so the same URL
		// always maps to the same file.
		String catchPathString = rootPathString + "/"
				+ DingdingUtil.MD5(urlString);
		// The null check comes after the directory is created, so the directory exists even when
		// nothing is saved.
		if (bitmap == null) {
			return null;
		}
		try {
			File cacheDataFile = new File(catchPathString);
			if (cacheDataFile.exists()) {
				cacheDataFile.delete();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG is written at quality 100 and drops any alpha channel.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			FileOutputStream fos = new FileOutputStream(cacheDataFile);
			try {
				fos.write(baos.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			return catchPathString;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * set the bitmaps to local
	 * 
	 * @param context
	 * @param bitmaps
	 * @param urlString
	 * @return BOOL
	 */
	public Boolean setImagesCache(Context context, ArrayList<Bitmap> bitmaps,
			String urlString) {
		File dataCacheDir = StorageUtils.getOwnCacheDirectory(context,
				catchPathString);
		if (!dataCacheDir.exists()) {
			dataCacheDir.mkdirs();
		}
		String rootPathString = StorageUtils.getOwnCacheDirectory(context,
				catchPathString).getAbsolutePath();
		String catchPathString = rootPathString + "/"
				+ DingdingUtil.MD5(urlString);

		try {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bitmap = bitmaps.get(i);
				// The index suffix must stay in step with checkImagesCache, which reads the same
				// "_i" names.
				String cachePathString = catchPathString + "_" + i;
				// A null bitmap stops the loop, but files already written for earlier indexes are
				// left on disk.
				if (bitmap == null) {
					return false;
				}
				File cacheDataFile = new File(cachePathString);
				if (cacheDataFile.exists()) {
					cacheDataFile.delete();
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				FileOutputStream fos = new FileOutputStream(cacheDataFile);
				try {
					fos.write(baos.toByteArray());
					fos.flush();
				} finally {
					fos.close();
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * check the local cache of some array
	 * 
	 * @param context
	 * @param counts
	 * @param urlString
	 * @return ArrayList<Bitmap>
	 */
	public ArrayList<Bitmap> checkImagesCache(Context context, int counts,
			String urlString) {
		File dataCacheDir = StorageUtils.getOwnCacheDirectory(context,
				catchPathString);
		if (!dataCacheDir.exists()) {
			dataCacheDir.mkdirs();
		}
		String rootPathString = StorageUtils.getOwnCacheDirectory(context,
				catchPathString).getAbsolutePath();
		String catchPathString = rootPathString + "/"
				+ DingdingUtil.MD5(urlString);
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (int i = 0; i < counts; i++) {
			String cachePathString = catchPathString + "_" + i;
			File cacheDataFile = new File(cachePathString);
			// A single missing index makes the whole result null, so callers must treat null as a
			// cache miss.
			if (!cacheDataFile.exists()) {
				bitmaps = null;
				break;
			}
			Bitmap cacheBitmap = BitmapFactory.decodeFile(cachePathString);
			// Files that fail to decode are skipped, so the list can hold fewer than counts
			// bitmaps.
			if (cacheBitmap != null) {
				bitmaps.add(cacheBitmap);
			}
		}
		return bitmaps;
	}

	// rounds half up to the nearest int
	private int parserInt(float value) {
		// The float is widened exactly into BigDecimal, so 2.5f rounds to 3 and 2.4f rounds to 2.
		BigDecimal b = new BigDecimal(value);
		return b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	}

	/**
	 * crop the bitmap to the aspect ratio of the given size and scale it down
	 * to at most that width, or half of it when not high quality.
	 * 
	 * @param src
	 * @param width
	 * @param height
	 * @param isHighQuality
	 * @return bitmap
	 */
	public Bitmap resizeImage(Bitmap src, float width, float height,
			Boolean isHighQuality) {
		float sourceWidth = src.getWidth();
		float sourceHeight = src.getHeight();
		float sourceRadio = sourceWidth / sourceHeight;
		float resultWidth = sourceWidth;
		float resultHeight = sourceHeight;
		float drawOffsetX = 0, drawOffsetY = 0;
		float resultRatio = width / height;
		float drawScale = 1;

		// Crop to the target aspect ratio, keeping the full height when the source is wider and
		// the full width otherwise. The offset is negative, which centres the source on the crop.
		// For example, a 400x200 source with a 100x100 target gives resultWidth 200 and
		// drawOffsetX -100.
		if (sourceRadio > resultRatio) {
			resultWidth = sourceHeight * resultRatio;
			drawOffsetX = (resultWidth - sourceWidth) / 2;
		} else {
			resultHeight = sourceWidth / resultRatio;
			drawOffsetY = (resultHeight - sourceHeight) / 2;
		}
		Bitmap retBitmap = null;
		// Scaling only ever shrinks the image. High quality caps the width at the requested width,
		// and the other branch caps it at half of it. In the example, drawScale is 100/200 = 0.5,
		// giving a 100x100 bitmap, or 50x50 when not high quality.
		if (isHighQuality) {
			if (resultWidth > width)
				drawScale = width / resultWidth;

			retBitmap = Bitmap.createBitmap(
					parserInt(resultWidth * drawScale),
					parserInt(resultHeight * drawScale), src.getConfig());
		} else {
			float abstractWidth = width / 2f;
			if (resultWidth > abstractWidth) {
				drawScale = abstractWidth / resultWidth;
			}
			retBitmap = Bitmap.createBitmap(
					parserInt(resultWidth * drawScale),
					parserInt(resultHeight * drawScale), src.getConfig());
		}

		Canvas canvas = new Canvas(retBitmap);
		// Translate before scale so the offset is applied in output pixels. In the example that is
		// -100 * 0.5 = -50.
		canvas.translate(drawOffsetX * drawScale, drawOffsetY * drawScale);
		canvas.scale(drawScale, drawScale);
		Paint paint = new Paint();
		// Filtering smooths the bitmap when it is drawn scaled down.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(src, 0, 0, paint);
		return retBitmap;
	}

	/**
	 * blur the bitmap with the given radius; with RenderScript the radius is
	 * clamped to (0, 25].
	 * 
	 * @param activity
	 * @param src
	 * @param radius
	 * @return Blur Bitmap
	 */
	public Bitmap blurImage(Activity activity, Bitmap src, float radius) {
		Bitmap outBitmap = null;
		// RenderScript is used above API 14. Otherwise FastBlur gets the radius truncated to an
		// int, with no clamping.
		if (sdk_version > 14) {
			// The copy must be mutable because the blurred pixels are copied into it.
			outBitmap = src.copy(src.getConfig(), true);
			RenderScript rs = RenderScript.create(activity
					.getApplicationContext());
			Allocation overlayAlloc = Allocation.createFromBitmap(rs, // RenderScript
					src, // bitmap
					Allocation.MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			// 创建高斯模糊工具
			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
					Element.U8_4(rs));
			// 创建缓冲区
			Allocation outAlloc = Allocation.createTyped(rs,
					overlayAlloc.getType());
			// 模糊半径必须>0并且<=25
			if (radius <= 0) {
				// ScriptIntrinsicBlur accepts radii in (0, 25], so out-of-range values are clamped
				// rather than rejected.
				radius = 1;
			} else if (radius > 25) {
				radius = 25f;
			}

			blurScript.setRadius(radius);

			blurScript.setInput(overlayAlloc);
			// 给outAlloc写入模糊落地数据
			blurScript.forEach(outAlloc);
			// 把outAlloc中的内容拷贝到outBitmap中
			outAlloc.copyTo(outBitmap); // allocation 转换为bitmap
			// 释放renderscript资源
			rs.destroy();
		} else {
			// fastBlur模糊
			outBitmap = fastBlur.doBlur(src, (int) radius, false);
		}

		return outBitmap;
	}

}
