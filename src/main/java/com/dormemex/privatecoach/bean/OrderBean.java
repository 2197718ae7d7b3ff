/*
 * A flat record for one training order, filled field by field from the server's JSON by Response.
 * Every field except the constants is a String, including prices, hours and the state.
 */
package com.dormemex.privatecoach.bean;

public class OrderBean {
	/**
	 * The codes 1 to 7 are int constants, but state below is a String. Any comparison between them
	 * must convert one side first.
	 */
	public static final int NOONERECEVING = 1;
	public static final int COACHRECEVING = 2;
	public static final int HAVINGEND = 3;
	public static final int ZHIFUBAO = 4;
	public static final int WEIXIN = 5;
	public static final int HAVINGCLOSE = 6;
	public static final int STUDTYING = 7;

	public String id; // 订单id

	public String studentid; // 学员编号

	public String privateCoachid; // 教练编号

	public String plan_hours; // 学车时长

	public String plan_begin_time; // 预约开始时间

	public String nickname; // 昵称

	public String username; // 手机号码

	public String plan_subject; // 科目

	public String space; // 场地

	public String state; // 订单状态

	public String begin_time; // 学车开始时间

	public String end_time; // 结束时间

	public String place_order_time; // 下订单时间

	public String ifpj; // 是否评价，0表示未评价，1表示已评价

	public String price; // 订单价格

	public String private_truename; // 教练姓名

	public String voucher_price; // 优惠券金额

	public String private_cartypeid; // 车型

	public String startDate; // 预约日期

	public String remark; // 订单备注以及投诉内容
}
