/*
 * Keeps a per-user chat store as JSON arrays in app-private files: one history file per
 * conversation partner, a conversation list with unread counters, and a fans file. Each public
 * method reads a whole file through ReadMessageFile, parses it, changes it and writes it all back
 * through WriteMessageFile. Incoming messages are appended to a history file and then passed to
 * UpdateMessageList, which merges their summary into the list. MessageList always puts the "fans"
 * and "sjtravel" summaries at positions 0 and 1. JSON and IO errors are printed and the operation
 * is skipped, so callers never see an exception.
 */
package com.sydenex.sjtravel.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	private static String MESSAGE_PATH = "";
	/**
	 * Joined after "<own user id>." to form the conversation-list file name, so each logged-in
	 * account has its own list.
	 */
	private static String MESSAGE_LIST_PATH = "message_list.json";
	private static String IMAGE_THUMB = "";
	/**
	 * Joined after "<user id>." to form the file holding that account's fan notifications.
	 */
	private static String FANS = "fans.json";
	private static boolean New = false;

	/**
	 * Shortens a "yyyy-MM-dd HH:mm:ss" stamp by its age: up to one day gives "HH:mm", up to seven
	 * days gives the weekday name plus "HH:mm", older gives "yyyy-MM-dd HH:mm". A stamp from three
	 * days ago yields the weekday name and its time. Returns "" when the input is empty or cannot
	 * be parsed.
	 */
	public static String DateTimeTransform(String datetime) {
		if (datetime.equals(""))
			return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date r_date = format.parse(datetime);
			Date now_date = new Date();
			long diff = now_date.getTime() - r_date.getTime();

			// Milliseconds become seconds here, so the thresholds below are 86400 s (one day) and
			// 604800 s (seven days).
			diff /= 1000;

			SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
			if (diff <= 86400) {
				datetime = datetime.substring(11, 16);
			} else if (diff <= 604800) {
				String week = sdf.format(r_date);
				datetime = week + " " + datetime.substring(11, 16);
			} else {
				datetime = datetime.substring(0, 16);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		return datetime;
	}

	/**
	 * Creates both directories under the app files directory if they do not exist yet.
	 */
	private static void FileCheck(Context context) {
		File file = new File(context.getFilesDir() + MESSAGE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(context.getFilesDir() + IMAGE_THUMB);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Joins the file's lines with no separator and returns "[]" when the file is missing,
	 * unreadable or empty. Callers can therefore always parse the result as a JSON array.
	 */
	private static String ReadMessageFile(Context context, String file) {
		String result = "[]";
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream f = context.openFileInput(file);
			if (f == null)
				return result;
			BufferedReader bf = new BufferedReader(new InputStreamReader(f));
			String line = "";
			while ((line = bf.readLine()) != null) {
				sb.append(line);
			}
			bf.close();
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		return sb.toString().isEmpty() ? "[]" : sb.toString();
	}

	/**
	 * Replaces the whole file with msg, using the platform default charset; failures are only
	 * printed.
	 */
	private static void WriteMessageFile(Context context, String path,
			String msg) {
		try {
			FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);
			try {
				fos.write(msg.getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pages through a conversation newest first: it skips nToSkip entries from the end and then
	 * takes up to nToReturn going backwards. With 10 stored messages, skip 0 and return 3, start
	 * is 9 and end is 7, giving indexes 9, 8 and 7.
	 */
	public static JSONArray GetMessage(Context context, String user_id,
			int nToSkip, int nToReturn) {
		JSONArray msg = new JSONArray();
		String mine_id = DingdingData.getData("user_id", context);
		String file_path = mine_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, file_path);
		try {
			JSONArray messages = new JSONArray(data);
			int start = messages.length() - nToSkip - 1;
			int end = messages.length() - nToReturn - nToSkip;
			for (int i = start; i >= 0; --i) {
				if (i < end)
					break;
				msg.put(messages.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * A logged-in user has news if any list entry is marked new; a logged-out user counts only the
	 * "sjtravel" entry. Calling MessageList may also write default entries to the list file.
	 */
	public static boolean HasNewMessage(Context context, Activity activity) {
		boolean is_login = DingdingData.getData("isLogin", activity).equals(
				"true");
		ArrayList<JSONObject> msgs = MessageList(context);
		for (int i = 0; i < msgs.size(); i++) {
			JSONObject msg = msgs.get(i);
			try {
				if (msg.getBoolean("new") && is_login)
					return true;
				if (msg.getString("id").equals("sjtravel") && !is_login
						&& msg.getBoolean("new"))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Empties the fans file and then resets the "fans" entry's counter and new flag.
	 */
	public static void FansClear(Context context) {
		JSONArray msg = new JSONArray();
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + FANS;
		WriteMessageFile(context, path, msg.toString());
		MessageListLookOver(context, "fans");
	}

	/**
	 * Returns fan user ids oldest first. end is clamped at 0, and start caps the range, so 10 fans
	 * with skip 2 and return 3 give indexes 5 to 7.
	 */
	public static ArrayList<String> GetFansList(Context context, int nToSkip,
			int nToReturn) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + FANS;
		String data = ReadMessageFile(context, path);
		ArrayList<String> ids = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(data);
			int start = array.length() - nToSkip - 1;
			int end = array.length() - nToSkip - nToReturn;
			if (end < 0)
				end = 0;
			for (int i = end; i < array.length() && i <= start; i++) {
				ids.add(array.getJSONObject(i).getJSONObject("user_info")
						.getString("user_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * Appends the fan record to the file of the receiver named inside the message, not of the
	 * stored own id. It then adds a summary of one new item to the shared "fans" list entry.
	 */
	public static void NewFans(Context context, JSONObject msg) {
		String receiver_id = "";
		try {
			receiver_id = msg.getJSONObject("user_info")
					.getString("receiver_id");
		} catch(JSONException e1) {
			e1.printStackTrace();
		}
		String path = receiver_id + "." + FANS;
		String data = ReadMessageFile(context, path);
		try {
			Log.e("new fans  receiver_id",
					msg.getJSONObject("user_info").getString("receiver_id"));
			JSONArray fans = new JSONArray(data);
			fans.put(msg);
			WriteMessageFile(context, path, fans.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject info_msg = new JSONObject();
		try {
			info_msg.put("id", "fans");
			info_msg.put("datetime", msg.getString("datetime"));
			info_msg.put("count", 1);
			info_msg.put("new", true);
			JSONObject detail = new JSONObject();
			detail.put("user_id", msg.getJSONObject("user_info").getString(
					"user_id"));
			detail.put("user_name", msg.getJSONObject("user_info").getString(
					"user_name"));
			detail.put("head_image", msg.getJSONObject("user_info").getString(
					"user_id"));
			detail.put("content",
					msg.getJSONObject("message").getString("content"));
			info_msg.put("message", detail);
			// Merging adds this count of 1 to the existing "fans" counter.
			UpdateMessageList(context, info_msg.getString("id"), info_msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a pushed message under its sender's id in the own user's files and raises that
	 * sender's list entry by one.
	 */
	public static void NewPush(Context context, JSONObject msg) {
		String user_id = "";
		try {
			user_id = msg.getJSONObject("user_info").getString("user_id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, path);
		try {
			JSONArray msgs = new JSONArray(data);
			msgs.put(msg);
			WriteMessageFile(context, path, msgs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject info_msg = new JSONObject();
		try {
			info_msg.put("id",
					msg.getJSONObject("user_info").getString("user_id"));
			info_msg.put("datetime", msg.getString("datetime"));
			info_msg.put("count", 1);
			info_msg.put("new", true);
			JSONObject detail = new JSONObject();
			detail.put("user_id", msg.getJSONObject("user_info").getString(
					"user_id"));
			detail.put("user_name", msg.getJSONObject("user_info").getString(
					"user_name"));
			detail.put("head_image", msg.getJSONObject("user_info").getString(
					"head_image"));
			detail.put("content",
					msg.getJSONObject("message").getString("content"));
			info_msg.put("message", detail);
			UpdateMessageList(context, info_msg.getString("id"), info_msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as NewPush, except the history file is named from the message's receiver_id
	 * instead of the stored own id.
	 */
	public static void NewMessage(Context context, JSONObject msg) {
		String user_id = "";
		String receiver_id = "";
		try {
			user_id = msg.getJSONObject("user_info").getString("user_id");
			receiver_id = msg.getJSONObject("user_info")
					.getString("receiver_id");
			Log.e("new fans  receiver_id",
					msg.getJSONObject("user_info").getString("receiver_id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String path = receiver_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, path);
		try {
			JSONArray msgs = new JSONArray(data);
			msgs.put(msg);
			WriteMessageFile(context, path, msgs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject info_msg = new JSONObject();
		try {
			info_msg.put("id",
					msg.getJSONObject("user_info").getString("user_id"));
			info_msg.put("datetime", msg.getString("datetime"));
			info_msg.put("count", 1);
			info_msg.put("new", true);
			JSONObject detail = new JSONObject();
			detail.put("user_id", msg.getJSONObject("user_info").getString(
					"user_id"));
			detail.put("user_name", msg.getJSONObject("user_info").getString(
					"user_name"));
			detail.put("head_image", msg.getJSONObject("user_info").getString(
					"head_image"));
			detail.put("content",
					msg.getJSONObject("message").getString("content"));
			info_msg.put("message", detail);
			UpdateMessageList(context, info_msg.getString("id"), info_msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps in msg for the first stored entry with the same message_id; the file is rewritten even
	 * when nothing matched.
	 */
	public static void ChatMessageUpdate(Context context, String user_id,
			JSONObject msg) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, path);
		try {
			JSONArray msgs = new JSONArray(data);
			for (int i = 0; i < msgs.length(); i++) {
				if (msgs.getJSONObject(i).getString("message_id")
						.equals(msg.getString("message_id"))) {
					msgs.put(i, msg);
					break;
				}
			}
			WriteMessageFile(context, path, msgs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends an outgoing message to the history only; the conversation list is left unchanged.
	 */
	public static void NewSendMessage(Context context, String user_id,
			JSONObject msg) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, path);
		try {
			JSONArray msgs = new JSONArray(data);
			msgs.put(msg);
			WriteMessageFile(context, path, msgs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every list entry whose id matches, keeping the order of the rest.
	 */
	public static void RemoveMessageList(Context context, String id) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + MESSAGE_LIST_PATH;
		String data = ReadMessageFile(context, path);
		try {
			JSONArray array = new JSONArray(data);
			JSONArray new_array = new JSONArray();
			int i = 0;

			for (; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(id))
					continue;
				new_array.put(obj);
			}
			WriteMessageFile(context, path, new_array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An existing entry with this id is replaced by msg in place, and msg's count becomes the sum
	 * of both counts. For example, a stored count of 2 and an incoming 1 give 3, unless msg has
	 * new=false, which resets the count to 0. Without a match, msg is appended at the end. msg
	 * itself is changed.
	 */
	public static void UpdateMessageList(Context context, String id,
			JSONObject msg) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + MESSAGE_LIST_PATH;
		String data = ReadMessageFile(context, path);
		try {
			JSONArray array = new JSONArray(data);
			JSONArray tmp_array = new JSONArray();
			boolean exist = false;
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(id)) {
					int count = msg.getInt("count") + obj.getInt("count");
					msg.put("count", count);
					if (!msg.getBoolean("new")) {
						msg.put("count", 0);
					}
					obj = msg;
					exist = true;
				}
				tmp_array.put(obj);
			}
			if (!exist) {
				tmp_array.put(msg);
			}
			Log.e("update message list", tmp_array.toString());
			WriteMessageFile(context, path, tmp_array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the first entry with this id as read by zeroing its count and clearing new.
	 */
	public static void MessageListLookOver(Context context, String id) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + MESSAGE_LIST_PATH;
		String data = ReadMessageFile(context, path);
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(id)) {
					obj.put("count", 0);
					obj.put("new", false);
					array.put(i, obj);
					break;
				}
			}
			WriteMessageFile(context, path, array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same slice as GetFansList, returning whole message objects oldest first, which suits
	 * appending to a chat view.
	 */
	public static ArrayList<JSONObject> ChatMessageList(Context context,
			String user_id, int nToSkip, int nToReturn) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + user_id + ".json";
		String data = ReadMessageFile(context, path);
		ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
		try {
			JSONArray array = new JSONArray(data);
			int start = array.length() - nToSkip - 1;
			int end = array.length() - nToReturn - nToSkip;
			if (end < 0)
				end = 0;
			Log.e("length", "" + array.length());
			Log.e("start :  end ", start + " : " + end);
			for (int i = end; i < array.length() && i <= start; i++) {
				messages.add(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Adds a blank, read entry for the user if the list lacks one; user must carry "id" plus a
	 * "message" object with "user_name" and "head_image".
	 */
	public static void MessageListCheck(Context context, JSONObject user) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + MESSAGE_LIST_PATH;
		String data = ReadMessageFile(context, path);
		try {
			Log.e("user id ", user.getString("id"));
			JSONArray array = new JSONArray(data);
			boolean exist = false;
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getString("id").equals(user.getString("id"))) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				JSONObject obj = new JSONObject();
				obj.put("id", user.getString("id"));
				obj.put("datetime", "");
				obj.put("count", 0);
				obj.put("new", false);
				JSONObject msg = new JSONObject();
				msg.put("user_id", user.getString("id"));
				msg.put("user_name", user.getJSONObject("message").getString(
						"user_name"));
				msg.put("head_image", user.getJSONObject("message").getString(
						"head_image"));
				msg.put("content", "");
				obj.put("message", msg);
				array.put(obj);
				WriteMessageFile(context, path, array.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the list with the "fans" entry first, "sjtravel" second and every other non-empty
	 * entry after them in file order.
	 */
	public static ArrayList<JSONObject> MessageList(Context context) {
		String mine_id = DingdingData.getData("user_id", context);
		String path = mine_id + "." + MESSAGE_LIST_PATH;
		String data = ReadMessageFile(context, path);
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		boolean fans_list = false;
		boolean push_list = false;
		JSONObject fans = new JSONObject();
		JSONObject push = new JSONObject();
		// Placeholders reserve slots 0 and 1, which are filled with the found or default entries
		// after parsing.
		list.add(fans);
		list.add(push);
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.length() == 0)
					continue;
				if (obj.getString("id").equals("fans")) {
					fans = obj;
					fans_list = true;
				} else if (obj.getString("id").equals("sjtravel")) {
					push = obj;
					push_list = true;
				} else if(obj.length() != 0) {
					list.add(obj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The default entry is written into the placeholder object that already sits in the list.
		if (!fans_list) {
			try {
				fans.put("id", "fans");
				fans.put("datetime", "");
				fans.put("count", 0);
				fans.put("new", false);
				JSONObject obj = new JSONObject();
				obj.put("user_id", "");
				obj.put("user_name", "粉丝助手");
				obj.put("head_image", "");
				obj.put("content", "");
				fans.put("message", obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!push_list) {
			try {
				push.put("id", "sjtravel");
				push.put("datetime", "");
				push.put("count", 0);
				push.put("new", false);
				JSONObject obj = new JSONObject();
				obj.put("user_id", "");
				obj.put("user_name", "舌尖旅行");
				obj.put("head_image", "");
				obj.put("content", "");
				push.put("message", obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		list.set(0, fans);
		list.set(1, push);
		// Saving only when a default was created means the file gains both pseudo-entries once,
		// already in the reordered layout.
		if (!push_list || !fans_list) {
			WriteMessageFile(context, path, new JSONArray(list).toString());
		}
		return list;
	}
}
