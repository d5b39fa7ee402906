/*
 * Click listener that opens MerchantListActivity with a search key, label or jd_str chosen by a
 * type code, logging an analytics event for most codes. Codes 3 to 10 are folded into the base
 * codes 0, 1 and 2 before the code is sent. Both constructors route the key: 0, 3, 4, 8 to
 * search_key; 1, 5, 6, 10 to search_label; 2, 7, 9 to jd_str; any other code leaves all three
 * empty.
 */
package com.sydenex.sjtravel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sydenex.sjtravel.MerchantListActivity;
import com.umeng.analytics.MobclickAgent;

public class TSClick implements View.OnClickListener{
	private int type;
	private String search_key = "";
	private String jd_str= "";
	private String search_label= "";
	private Activity activity;
	private int index;
	/**
	 * -1 starts the list with startActivity; any other value is used as the request code for
	 * startActivityForResult.
	 */
	private int ret_code = -1;
	
	public TSClick(int _index,int _type,Activity _activity, String _key){
		index = _index;
		type = _type;
		activity = _activity;
		if(_type == 0|| _type==3||_type ==4|| _type==8){
			search_key = _key;
		}else if(_type == 1||_type ==10||_type ==5 || _type ==6){
			search_label = _key;
		}else if(_type == 2 ||_type ==7 || _type ==9){
			jd_str = _key;
		}
	}
	/**
	 * Same routing as the constructor above, plus a request code.
	 */
	public TSClick(int _index,int _type,Activity _activity, String _key,int _ret_code){
		index = _index;
		type = _type;
		activity = _activity;
		if(_type == 0|| _type==3||_type ==4|| _type==8){
			search_key = _key;
		}else if(_type == 1||_type ==10|| _type ==5|| _type ==6){
			search_label = _key;
		}else if(_type == 2 ||_type ==7 || _type ==9){
			jd_str = _key;
		}
		ret_code = _ret_code;		
	}
	@Override
	public void onClick(View v) {

		if(type ==0){
			MobclickAgent.onEvent(activity, "IndexNearBy");
		}else if(type ==1){
			
		}else if(type ==2){
			MobclickAgent.onEvent(activity, "TsFoodJDNearby");
		}else if(type ==3){
			MobclickAgent.onEvent(activity, "SearchHotLabel");
			// The field itself is overwritten, so a later click on this listener takes the type 0
			// branch: a code 3 listener logs SearchHotLabel on its first click and IndexNearBy
			// after that.
			type=0;
		}else if(type ==4){
			type=0;
		}else if(type ==5){
			MobclickAgent.onEvent(activity, "SearchRecommend");
			type=1;
		}else if(type ==6){
			MobclickAgent.onEvent(activity, "TsFoodIcon");
			type=1;
		}else if(type ==7){
			MobclickAgent.onEvent(activity, "TsFoodJDNearby");
			type=2;
		}else if(type ==8){
			MobclickAgent.onEvent(activity, "SearchForm");
			type=0;
		}else if(type ==9){
			type=2;
		}else if(type ==10){
			MobclickAgent.onEvent(activity, "TsFoodPic");
			type=1;
		}
		Intent intent = new Intent(activity,MerchantListActivity.class); 
		intent.putExtra("search_key", search_key); 
		intent.putExtra("jd_str",jd_str); 
		intent.putExtra("search_label",search_label);
		// Only final type 0, i.e. codes 0, 3, 4 and 8, adds entrance_code 1.
		if(type==0)
			intent.putExtra("entrance_code",1);
		
		intent.putExtra("type",type);
		intent.putExtra("index",index); 
		if(ret_code ==-1)
			activity.startActivity(intent);  
		else
			activity.startActivityForResult(intent,ret_code);
		
	}

}
