/*
 * Holds one booking's date, hours, start time and order id, all starting as empty strings rather
 * than null.
 */
package com.dormemex.privatecoach.model;

/**
 * 预约订单
 */
public class PrivateOrder {
	public String startDate = "";
	public String plan_hours = "";
	public String plan_begin_time = "";
	public String orderid = "";
}
