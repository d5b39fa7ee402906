/*
 * Static helpers used across the app: unit conversion, hashing, a network check, image download
 * and disk cache, and an update check. checkUpdate chains several of them. It tests the network,
 * fetches the update JSON through AsyncHttp, compares the server version with the installed
 * versionName through compareVersion, and reports through the Handler's message codes. The image
 * cache names each file by the MD5 of its URL.
 */
package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sydenex.sjtravelmodel.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.Header;
import org.json.JSONObject;

public class DingdingUtil {

	// dp 转 px
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px,
		// where plain truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	// sp 转 px
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	// MD5，32位小写十六进制（UTF-8）
	public static String MD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff",
				// and %02x keeps the leading zero, giving 32 characters for 16 bytes.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 网络是否可用
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when getActiveNetworkInfo returns null, and then this returns
		// false.
		return info != null && info.isConnected();
	}

	// 同步下载图片，失败返回 null（在子线程中调用）
	public static Bitmap returnBitMap(String url) {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, which the caller sees just as
			// it sees a failed download.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 把图片存到 Sjtravel/Cache/MD5(url)，MapActivity 离线时读取
	public static void cacheImage(Context context, Bitmap bitmap, String url) {
		if (bitmap == null) {
			return;
		}
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "Sjtravel/Cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		try {
			// The same URL always maps to the same file name, so caching it again overwrites the
			// old file.
			FileOutputStream fos = new FileOutputStream(new File(cacheDir, MD5(url)));
			// JPEG has no alpha channel, so transparent parts of the bitmap are not kept in the
			// file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 当前版本号（versionName），失败返回 ""
	public static String checkVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 检查更新：what=1 有新版本（data: version, description, url），0 已是最新，-1 无网络，-2 无法获取版本信息
	 */
	public static void checkUpdate(final Activity activity, final Handler handler) {
		// With no network no request is made, and only code -1 is sent.
		if (!isNetworkAvailable(activity)) {
			handler.sendEmptyMessage(-1);
			return;
		}
		AsyncHttp.get(Common.UPDATE_URL, new BaseJsonHttpResponseHandler<Object>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, Object response) {
				try {
					JSONObject jsonObject = new JSONObject(rawJsonResponse);
					String version = jsonObject.getString("version");
					// Code 1 is sent only for a strictly newer server version; an equal or older
					// one sends 0.
					if (compareVersion(version, checkVersion(activity)) > 0) {
						Bundle bundle = new Bundle();
						bundle.putString("version", version);
						bundle.putString("description", jsonObject.optString("description"));
						bundle.putString("url", jsonObject.optString("url"));
						Message msg = new Message();
						msg.what = 1;
						msg.setData(bundle);
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Malformed JSON or a missing "version" key sends -2, the same code as a
					// failed request.
					handler.sendEmptyMessage(-2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData, Object errorResponse) {
				handler.sendEmptyMessage(-2);
			}

			@Override
			protected Object parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				return null;
			}
		});
	}

	// 按 "." 分段逐段比较数字，非数字段按 0 处理
	private static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare as
			// numbers, not text: for "1.10" against "1.9", 10 > 9 gives 1.
			int x = i < a.length ? toInt(a[i]) : 0;
			int y = i < b.length ? toInt(b[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
