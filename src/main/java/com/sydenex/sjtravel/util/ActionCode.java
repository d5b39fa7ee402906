/*
 * Defines integer codes for UI actions, login providers, and user, error, bind, edit and list
 * events, with the first group numbered from 10001 and the rest from 30001.
 */
package com.sydenex.sjtravel.util;

public class ActionCode {

	/**
	 * 返回键
	 */
	public static int ACTION_BACK = 10001;
	public static int ACTION_CHOOSE_CITY = 10010;
	public static int ACTION_USER_LOGIN = 10020;
	/**
	 * 消息接收
	 */
	public static int ACTION_MSSAGE_ACCEPT = 10021;
	/**
	 * 消息取消
	 */
	public static int ACTION_MSSAGE_CANCEL = 10022;
	
	public static int LOGIN_TYPE_WB = 10023;
	public static int LOGIN_TYPE_QQ = 10024;
	public static int LOGIN_TYPE_WX = 10025;
	
	/**
	 * User-state, error and bind-result codes run in order from 30001 to 30013.
	 */
	public static int USER_IS_REGISTER = 30001;
	/**
	 * 用户已经登陆
	 */
	public static int USER_IS_LOGIN = 30002;
	/**
	 * 用户已经登出
	 */
	public static int USER_IS_LOGOUT = 30003;
	
	public static int USER_IS_BIND = 30004;
	
	public static int CHECK_IS_ERROR = 30005;
	
	public static int REGISTER_IS_ERROR = 30006;
	
	public static int LOGIN_IS_ERROR = 30007;
	
	public static int BIND_IS_ERROR = 30008;
	
	public static int BIND_IS_CANCEL = 30009;
	
	public static int BIND_IS_SUCCESS = 30010;
	
	public static int CHECK_REQUEST_ERROR = 30011;
	
	public static int LOGIN_REQUEST_ERROR = 30012;

	public static int REGISTER_REQUEST_ERROR = 30013;
	
	
	public static int USER_ADDRESS_MODIFY = 30020;
	
	public static int USER_NICKNAME_MODIFY = 30021;
	
	/**
	 * Shares 30020 with USER_ADDRESS_MODIFY, and COMMENT_IS_EDITER below shares 30021 with
	 * USER_NICKNAME_MODIFY, so comparing values cannot tell those pairs apart.
	 */
	public static int COMMENT_IS_DELETE = 30020;
	
	public static int COMMENT_IS_EDITER = 30021;
	
	public static int COUPON_DETAIL = 30031;
	
	public static int FRIEND_LIST = 30041;
	
	public static int COUPON_LIST = 30051;
}
