/*
 * Collects server endpoint URLs under Common.BASE_URL and static builders that turn method
 * arguments into request bodies for them; nothing here sends a request. Most builders fill a
 * JSONObject and add client fields read from MainActivity statics (terminal, device_id,
 * app_version, channel_name). They then wrap the JSON text either as a StringEntity or as UTF-8
 * bytes in a ByteArrayEntity. edit_headimage instead returns multipart RequestParams. Errors are
 * printed rather than thrown, so a caller can receive a partial body or null.
 */
package com.sydenex.sjtravelmodel;

import com.sydenex.sjtravel.MainActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
      /**
       * Endpoint paths; the builders below produce the matching bodies, which carry no URL
       * themselves.
       */
      public static final String check_user=Common.BASE_URL + "user/check.json";
      public static final String edit_pass=Common.BASE_URL + "user/password/modify.json";
      public static final String login_url=Common.BASE_URL + "user/login.json";
      public static final String register_url=Common.BASE_URL + "user/regist.json";
      public static final String user_detail=Common.BASE_URL + "user/detail/info.json";
      public static final String user_modify=Common.BASE_URL + "user/info/modify.json";//修改用户信息
      public static final String USER_BASE_INFO_URL = Common.BASE_URL + "user/base/info.json";
      public static final String USER_WANT_EAT_LIST = Common.BASE_URL + "eat/wanteat/list.json";
      public static final String USER_COMMENT_LIST = Common.BASE_URL+"user/comment/list.json";//查询某人评论列表
      
      public static final String USER_V2_REGISTER_URL = Common.BASE_URL+"user/v2/regist.json";
      public static final String USER_COUPON_LIST = Common.BASE_URL +"user/coupon/list.json";   
      /**
       * Sends the requested ids as a JSON array, so ids a and b become user_ids ["a","b"]; unlike
       * the other builders it adds no client fields.
       */
      public static StringEntity user_baseinfo_list(String token,String user_id,ArrayList<String> ids){
    	  JSONObject  obj = new JSONObject();
      		try {
				obj.put("user_id", user_id);
				obj.put("token", token);
				obj.put("user_ids", new JSONArray(ids));
			} catch (JSONException e) {
				e.printStackTrace();
			}
      		// StringEntity(String) encodes with HttpClient's default ISO-8859-1 charset, while the
      		// builders that carry free text use UTF-8 bytes instead; on an encoding error the
      		// method returns null.
      		StringEntity entity = null;
      		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
      		return entity;
      }
      //登录
      public static StringEntity login_data(String user_id,String pass){
    	// The password is placed as passed in; no hashing is done here.
    	JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("password", pass);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  		StringEntity entity = null;
  		try {
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
		}
		return entity;
      }

      //注册（手机号、QQ或微博）

      public static ByteArrayEntity register_phone(String user_id,String user_pass,String user_name,String regist_type,JSONObject jsonObject){
    	JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("password", user_pass);
			obj.put("regist_type", regist_type);
			// regist_type picks where jsonObject goes: qq puts it under key qq, weibo under key
			// weibo, and any other type drops it; regist_type must not be null.
			if (regist_type.equals("qq")) {
				obj.put("qq", jsonObject);
			}
			if (regist_type.equals("weibo")) {
				obj.put("weibo", jsonObject);
			}
			obj.put("user_name", user_name);
			// Location, head image and country start empty at registration.
			obj.put("user_from", "");//用户所在地
			obj.put("head_image", "");//用户头像
			obj.put("country", "");//国家+上区号
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			// Unlike the other builders, a JSON error here returns null instead of a partial body.
			return null;
		}
      	ByteArrayEntity entity = null;
		try {
			// UTF-8 bytes keep non-Latin user names intact in the body.
			entity = new ByteArrayEntity(obj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return entity;
      }

      //检查注册的账号是否存在
      public static StringEntity check_user(String user_id,String mine_id){
    	  JSONObject  obj = new JSONObject();
      		try {
				obj.put("user_id", user_id);
				// mine_id accompanies the account to check; no token is sent.
				obj.put("mine_id", mine_id);
				obj.put("terminal", "android");
				obj.put("device_id",MainActivity.DeviceId);
				obj.put("app_version",MainActivity.Version);
				obj.put("channel_name", MainActivity.ChannelName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
      		StringEntity entity = null;
      		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
      		return entity;
      }


      //获取会员信息
      public static StringEntity user_detail(String user_id,String token){
    	// Same shape as check_user, but with the token in place of mine_id.
    	JSONObject  obj = new JSONObject();
    		try {
				obj.put("user_id", user_id);
				obj.put("token", token);
				obj.put("terminal", "android");
				obj.put("device_id",MainActivity.DeviceId);
				obj.put("app_version",MainActivity.Version);
				obj.put("channel_name", MainActivity.ChannelName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		StringEntity entity = null;
    		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return entity;
      }
      //修改密码
      public static StringEntity edit_pass(String user_id,String old_password,String new_password,String token){
    	  JSONObject  obj = new JSONObject();
    		try {
				obj.put("user_id", user_id);
				obj.put("token", token);
				// Old and new passwords go as passed in, next to the token that authorizes the
				// change.
				obj.put("old_password", old_password);
				obj.put("new_password", new_password);
				obj.put("terminal", "android");
				obj.put("device_id",MainActivity.DeviceId);
				obj.put("app_version",MainActivity.Version);
				obj.put("channel_name", MainActivity.ChannelName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		StringEntity entity = null;
    	
    		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return entity;
      }
    //修改头像
      public static RequestParams edit_headimage(String user_id,File imagefile,String token){

    	  // Multipart parameters instead of JSON, so the image file can be uploaded as a part.
    	  RequestParams  params = new RequestParams();
    		try {
    			// The file goes in first, so a missing file throws before any other field is put
    			// and the returned params are empty.
    			params.put("head_image",imagefile);
    			params.put("user_id",user_id);
    			params.put("token",token);
				params.put("terminal", "android");
				params.put("device_id", MainActivity.DeviceId);
				params.put("app_version", MainActivity.Version);
				params.put("channel_name", MainActivity.ChannelName);
   			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
         	return params;
      }

      //修改昵称
      public static ByteArrayEntity edit_nickname(String user_id,String new_nickname,String token){
    	JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("token", token);
			// The new nickname is sent under user_name, the same key registration uses.
			obj.put("user_name", new_nickname);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(obj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
		}
		return entity;
      }

      //我想吃列表获取
      public static StringEntity getWantEat(String user_id,int nToSkip,int nReturn){
    	  JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			// Paging: nToSkip rows are skipped and nReturn is sent as nToReturn, so skip 20 with
			// 10 returned asks for the third page of ten; this list sends no token.
			obj.put("nToSkip", nToSkip);
			obj.put("nToReturn", nReturn);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	  StringEntity entity = null;
    		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return entity;
      }
      
      //获取优惠券列表
      public static StringEntity getCoupon(String user_id,String token,int nToSkip,int nToReturn){
    	  JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("token", token);
			// Same paging as getWantEat, plus the token.
			obj.put("nToSkip", nToSkip);
			obj.put("nToReturn", nToReturn);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	  StringEntity entity = null;
    		try {
				entity = new StringEntity(obj.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return entity;

      }
      //修改所在地
      public static ByteArrayEntity edit_address(String user_id,String new_address,String token){
    	  
    	JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("token", token);
			// The new location goes under user_from, the key registration leaves empty.
			obj.put("user_from", new_address);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(obj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
		}
		return entity;
      }
      //修改性别
      public static ByteArrayEntity edit_usersex(String user_id,String new_usersex,String token){
    	  
    	JSONObject  obj = new JSONObject();
  		try {
			obj.put("user_id", user_id);
			obj.put("token", token);
			// The sex value is sent as the given string, with no check.
			obj.put("sex", new_usersex);
			obj.put("terminal", "android");
			obj.put("device_id",MainActivity.DeviceId);
			obj.put("app_version",MainActivity.Version);
			obj.put("channel_name", MainActivity.ChannelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(obj.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
		}
		return entity;
      }
      

}
