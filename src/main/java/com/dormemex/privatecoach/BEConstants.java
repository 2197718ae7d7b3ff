/*
 * Gathers the shared-preference keys, the storage folder name and the server base address in one
 * place, so code that writes a setting and code that reads it use the same key. The key strings
 * are fixed constants. The base address is read from the privatecoach.server system property and
 * falls back to a built-in default when that property is unset.
 */
package com.dormemex.privatecoach;

public interface BEConstants { 

	// 是否启动标识
	public static final String IS_CLOSE = "isclose";
	public static final String IS_START = "isstart";
	// 是否认证
	public static final String ISAUTHERTICATION = "isauthertication";
	public static final String IS_PAY = "ispay";
	// 存储用户登陆状态
	public static final String SAVES_USER_STATE = "state";
	// 存储用户登陆操作状态
	public static final String SAVE_NAME_AUTOLOGIN = "autoLogin";
	// 存储登陆用户名字
	public static final String SAVE_NAME_USERNAME = "userName";
	public static final String SAVE_NAME_PASSWORD = "password";
	/**
	 * Stores the logged-in coach's ID; AllOrderActivity reads it under this key to fill the
	 * coachid request parameter.
	 */
	public static final String SAVE_ID_COACHID = "coachID";
	public static final String SUBJECT_FILTER = "subjectFilter";
	public static final String SAVE_START_STUDYDATE = "startDate";
	// 引导页标记
	public static final String ACTIVITY_GUIDE = "guideActivity";
	// 收款信息##################################
	public static final String BANK_CARD_NUM = "bank_card_num";
	/**
	 * Key stored next to BANK_CARD_NUM for the payee details.
	 */
	public static final String IS_BIND_CARD = "is_bind_card";
	// 订单是否完成的标记
	public static final String IS_ORDERCOMPLETE = "is_ordercomplete";
	// 保存时间标记
	public static final String SAVE_TIME_TAG = "save_time_tag";
	public static final String IS_SAVE_TAG = "IS_SAVE_TAG";
	
	// 保存一个已点开状态的订单
	public static final String SAVE_TIME_ORDERID = "SAVE_TIME_ORDERID";
	
	public static final String SP_NAME = "PRIVATECOACHSHARED";
	// 文件保存路径
	public static final String FOLDER = "/leeanlian/";
	// 访问地址，可由系统属性 privatecoach.server 指定
	public static final String ADDRESS_HEADER = System.getProperty("privatecoach.server", "http://203.0.113.10:8099/Lealproject/");
}
