/*
 * Stores collected restaurants in the Collection table of the private sjtravel.db and mirrors
 * changes to the server. Every method opens and closes its own connection, so initDB must have
 * created the table before the others run. isUpload holds the sync state: insert stores its i
 * argument, deleteCollection sets 2 as a soft delete, select and selectCache hide 2, and
 * getUploadData reports 0 as an addition and any other value except 1 as a deletion. insert and
 * deleteCollection then update the application's id cache, a count label and adapters held in
 * static fields of other screens, and post the change through sysEatData.
 */
package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.TextView;

import com.sydenex.sjtravel.DataApplication;
import com.sydenex.sjtravel.EatFragment;
import com.sydenex.sjtravel.MerchantListActivity;
import com.sydenex.sjtravel.R;
import com.sydenex.sjtravelmodel.Wanteat;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHandler {

	/**
	 * IF NOT EXISTS makes repeated calls harmless; these column names must stay identical,
	 * spelling included, to the column list in insert's SQL.
	 */
	public static void initDB(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);

		String createTableSql = "CREATE TABLE IF NOT EXISTS Collection (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " address TEXT ,"
				+ "business_hours TEXT ,"
				+ "comment_count INTEGER,"
				+ " latitude TEXT,"
				+ " longtiude TEXT,"
				+ " description TEXT,"
				+ " image_url TEXT,"
				+ "image_count INTEGER,"
				+ " kind_label TEXT,"
				+ " locality TEXT,"
				+ " mark INTEGER,"
				+ " name TEXT,"
				+ " name_dst TEXT,"
				+ "phone TEXT,"
				+ " price TEXT,"
				+ " recommend_dish TEXT,"
				+ "region TEXT,"
				+ " score TEXT,"
				+ " wanteat_count INTEGER,"
				+ "rid TEXT,"
				+ "isUpload INTEGER)";

		db.execSQL(createTableSql);

		db.close();
	}

	/**
	 * Maps the rid of each row that is not soft-deleted to "1", giving a set-like lookup; a
	 * repeated rid collapses into one key.
	 */
	public static HashMap<String, String> selectCache(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT rid FROM Collection where isUpload != 2 order by id desc", null);
		HashMap<String,String> hashMap = new HashMap<String, String>();
		while (c.moveToNext()) {
			hashMap.put(c.getString(c.getColumnIndex("rid")), "1");
		}
		c.close();
		db.close();
		return hashMap;
	}

	/**
	 * Sets isUpload to 2 instead of deleting the row, so getUploadData can still report its rid in
	 * del_ids; the row stays until insert re-adds that rid or deleteAll runs.
	 */
	public static void deleteCollection(String id, Activity context) {
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		ContentValues cv = new ContentValues();
		cv.put("isUpload", 2);
		String[] args = {String.valueOf(id)};
		db.update("Collection", cv, "rid=?", args);
		db.close();

		// The cast requires the application class to be DataApplication; removing the id first
		// makes the label count reflect the deletion, so 3 cached ids show as 2.
		DataApplication dataApplication = (DataApplication) context.getApplication();
		dataApplication.getCacheMap().remove(id);
		// EatFragment.view must be non-null here, or findViewById throws a NullPointerException.
		TextView textView = ((TextView) EatFragment.view.findViewById(R.id.label1));
		textView.setText("我想吃("
				+ dataApplication.getCacheMap().size() + ")");
		if (EatFragment.eatAdapter2 != null) {
			EatFragment.eatAdapter2.notifyDataSetChanged();
		}
		if (EatFragment.eatAdapter1 != null) {
			EatFragment.refreshData();
		}
		if (MerchantListActivity.eatAdapter != null) {
			MerchantListActivity.eatAdapter.notifyDataSetChanged();
		}
		
		// The server call goes out whether or not the user is logged in; sysEatData adds user_id
		// and token only when they are.
		sysEatData(context, id, "del");
	}
	
	/**
	 * Reads every row except isUpload 1, newest id first: 0 goes to add_ids and anything else to
	 * del_ids, and both keys are always present, possibly as empty arrays. Rows (a,0), (b,1),
	 * (c,2) give add_ids [a] and del_ids [c].
	 */
	public static HashMap<String,JSONArray> getUploadData(Context context){
		HashMap<String,JSONArray> hashMap = new HashMap<String, JSONArray>();
		JSONArray addIds = new JSONArray();
		JSONArray delIds = new JSONArray();
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT rid,isUpload FROM Collection where isUpload != 1 order by id desc", null);
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("isUpload")) == 0) {
				addIds.put(c.getString(c.getColumnIndex("rid")));
			}else {
				delIds.put(c.getString(c.getColumnIndex("rid")));
			}
		}
		c.close();
		db.close();
		hashMap.put("add_ids", addIds);
		hashMap.put("del_ids", delIds);
		return hashMap;
	}

	/**
	 * Builds one map per row that is not soft-deleted, newest first; labels come back as one
	 * joined string under label and the description under desc, and address, phone, hours and
	 * coordinates are not returned.
	 */
	public static ArrayList<HashMap<String, Object>> select(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT * FROM Collection where isUpload != 2 order by id desc", null);
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		while (c.moveToNext()) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("item_id", c.getString(c.getColumnIndex("rid")));
			hashMap.put("item_name",
					c.getString(c.getColumnIndex("name")));
			hashMap.put(
					"item_name_dst",
					c.getString(c
							.getColumnIndex("name_dst")));
			hashMap.put(
					"item_score",
					c.getString(c
							.getColumnIndex("score")));
			// Integer columns are turned into strings, so each value in the map is a String or
			// null.
			hashMap.put(
					"item_comment_count",
					c.getInt(c
							.getColumnIndex("comment_count")) + "");
			hashMap.put(
					"wanteat_count",
					c.getInt(c
							.getColumnIndex("wanteat_count")) + "");
			hashMap.put("price",
					c.getString(c.getColumnIndex("price")));
			hashMap.put("label", c.getString(c.getColumnIndex("kind_label")));
			hashMap.put("desc", c.getString(c.getColumnIndex("description")));
			hashMap.put("item_imgurl", c.getString(c.getColumnIndex("image_url")));
			hashMap.put("locality", c.getString(c.getColumnIndex("locality")));
			hashMap.put("region", c.getString(c.getColumnIndex("region")));
			arrayList.add(hashMap);
		}
		c.close();
		db.close();
		return arrayList;

	}

	/**
	 * i is stored as isUpload: 1 records the item without posting it, while any other value also
	 * posts an add.
	 */
	public static void insert(Activity context,
			HashMap<String, Object> favorite, int i) {
		// open(or create) database
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		db.beginTransaction();
		// Each label gets four trailing spaces, so ["a","b"] becomes "a    b    "; an element that
		// fails to read is skipped.
		String lableString = "";
		JSONArray item_lable = (JSONArray) favorite.get("item_label");
		for (int j = 0; j < item_lable.length(); j++) {
			try {
				lableString += item_lable.getString(j) + "    ";
			} catch (JSONException e) {
			}
		}
		// Stays 0 when the count is not numeric text, for example "" or "12a".
		int commentCount = 0;
		try {
			commentCount = Integer.valueOf(favorite
					.get("item_comment_count").toString());
		} catch (NumberFormatException e) {

		}

		try {
			// Parses the coordinate from its string form, so either a JSONObject or JSON text
			// works; longitude comes from the longtiude key when present, otherwise from
			// longitude.
			JSONObject coorObject = new JSONObject(favorite.get("coordinate")
					.toString());
			String longtiude = "";
			if (coorObject.has("longtiude")) {
				longtiude = coorObject.get("longtiude").toString();
			} else {
				longtiude = coorObject.get("longitude").toString();
			}
			// The 21 values must follow the column order of the insert below; mark is fixed at 0
			// and recommend_dish at a constant string.
			Object[] object = new Object[] { favorite.get("item_address")
					.toString(),
					favorite.get("item_business_hours").toString(),
					commentCount,

					coorObject.get("latitude").toString(),
					longtiude,
					favorite.get("description").toString(),
					favorite.get("item_imgurl").toString(),
					Integer.parseInt(favorite.get("item_image_count")
							.toString()),
					lableString,
					favorite.get("locality").toString(),
					0,
					favorite.get("item_name").toString(),
					favorite.get("item_name_dst").toString(),
					favorite.get("item_phone").toString(),
					favorite.get("price").toString(),
					" | | | ",
					favorite.get("region").toString(),
					favorite.get("item_score").toString(),
					Integer.parseInt(favorite.get("wanteat_count")
							.toString()),
					favorite.get("item_id").toString(), i
					};
			//进行数据同步
			if (i != 1) {
				// The post is asynchronous and starts before the row is written, so it is sent
				// whether or not the insert succeeds.
				sysEatData(context, favorite.get("item_id").toString(), "add");
			}
			// A soft-deleted row of the same id is dropped, so a re-added id is not also sent in del_ids.
			db.delete("Collection", "rid=? and isUpload=2", new String[] { favorite.get("item_id").toString() });
			db.execSQL(
					"insert into Collection(address,business_hours,comment_count,latitude,longtiude,description,image_url,image_count,kind_label,locality,mark,name,name_dst,phone,price,recommend_dish,region,score,wanteat_count,rid,isUpload) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					object);
			db.setTransactionSuccessful();
			db.endTransaction();
			// close
			db.close();
		} catch (JSONException e) {
			// A JSONException from the coordinate leaves no row written and nothing posted.
			db.close();
		}
		// This runs even after the catch above, so the id is cached and the label recounted
		// without a stored row; EatFragment.view must be non-null.
		DataApplication dataApplication = (DataApplication) context.getApplication();
		dataApplication.addCache(favorite.get("item_id").toString());
		Log.e("cacheMap", dataApplication.getCacheMap().toString());
		TextView textView = ((TextView) EatFragment.view.findViewById(R.id.label1));
		textView.setText("我想吃("
				+ dataApplication.getCacheMap().size() + ")");
		if (EatFragment.eatAdapter2 != null) {
			EatFragment.eatAdapter2.notifyDataSetChanged();
		}
		if (MerchantListActivity.eatAdapter != null) {
			MerchantListActivity.eatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes every row, soft-deleted ones included, so rids waiting to be reported in del_ids are
	 * dropped and nothing is sent to the server.
	 */
	public static void deleteAll(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("sjtravel.db",
				Context.MODE_PRIVATE, null);
		db.beginTransaction();
		db.execSQL("delete from Collection");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Posts {"restaurant_ids":[id]}, adding user_id and token when logged in; type "add" picks the
	 * add URL and any other value picks the delete URL. The response never changes the local
	 * isUpload value.
	 */
	public static void sysEatData(final Activity context,String restaurant_id,String type){
		JSONArray ids = new JSONArray();
		ids.put(restaurant_id);
		JSONObject json = new JSONObject();
		try {
			json.put("restaurant_ids", ids);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (DingdingData.isLogin(context)) {
			try {
				json.put("user_id", DingdingData.getData("user_id", context));
				json.put("token", DingdingData.getData("token", context));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String url ;
		if (type.equals("add")) {
			url = Wanteat.add_want_eat_total_url;
		}else {
			url = Wanteat.del_want_eat_total_url;
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		AsyncHttp.post(context, url, entity, "application/json", new BaseJsonHttpResponseHandler<Object>() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,String rawJsonData, Object errorResponse) {
				// Rethrows only so the catch can print the stack trace; failures are not retried
				// or reported further.
				try {
					throw throwable;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
				Log.e("error", rawJsonResponse);
			}
			@Override
			protected Object parseResponse(java.lang.String rawJsonData,
					boolean isFailure) throws java.lang.Throwable {
				
				// Returning null makes the parsed response handed to onSuccess and onFailure
				// always null.
				return null;
			}
		});
	};
}
