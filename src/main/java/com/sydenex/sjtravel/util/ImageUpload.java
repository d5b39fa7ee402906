/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection: three text parts from
 * writeField, then the bitmap as a JPEG file part, then the closing boundary. The call blocks
 * until the server answers, and the JSON reply decides between the returned image_id and null.
 */
package com.sydenex.sjtravel.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.sydenex.sjtravelmodel.Common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论图片上传（multipart，同步，在子线程中调用）
 */
public class ImageUpload {

	public static final String image_upload_url = Common.BASE_URL + "image/upload.json";

	private static final String BOUNDARY = "----SjtravelImageUpload";
	private static final String LINE_END = "\r\n";

	/**
	 * 上传图片：表单字段 user_id、token、name，文件字段 image（JPEG）。
	 * 返回服务器的 image_id，失败返回 null。
	 */
	public static String UpLoad(String imgPath, Bitmap bitmap, Context context,
			String name) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The whole JPEG is encoded at quality 90 into memory before the connection opens; imgPath
		// is used only for the filename in the part header.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		HttpURLConnection conn = (HttpURLConnection) new URL(image_upload_url).openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		writeField(out, "user_id", DingdingData.getData("user_id", context));
		writeField(out, "token", DingdingData.getData("token", context));
		writeField(out, "name", name);
		out.writeBytes("--" + BOUNDARY + LINE_END);
		// writeBytes keeps only the low byte of each char, so the filename, which may hold
		// non-ASCII text, is written as UTF-8 bytes instead.
		out.write(("Content-Disposition: form-data; name=\"image\"; filename=\""
				+ new File(imgPath).getName() + "\"" + LINE_END).getBytes("UTF-8"));
		out.writeBytes("Content-Type: image/jpeg" + LINE_END + LINE_END);
		out.write(jpeg.toByteArray());
		out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
		out.flush();
		out.close();

		// Any status other than 200 gives null without reading the body; network failures up to
		// this point reach the caller as IOException.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			response.write(buffer, 0, len);
		}
		in.close();
		conn.disconnect();
		try {
			JSONObject jsonObject = new JSONObject(response.toString("UTF-8"));
			// A non-zero error_code, or a reply without error_code or image_id, also gives null.
			if (jsonObject.getInt("error_code") == 0) {
				return jsonObject.getString("image_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes one text part; key must be ASCII because of writeBytes, while value must not be null
	 * and is sent as UTF-8.
	 */
	private static void writeField(DataOutputStream out, String key, String value)
			throws IOException {
		out.writeBytes("--" + BOUNDARY + LINE_END);
		out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END);
		out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
		out.write(value.getBytes("UTF-8"));
		out.writeBytes(LINE_END);
	}
}
