/*
 * Turns raw server response strings into bean objects. Login results are read as a bare status
 * digit, while profile and order data are read from JSON objects and arrays with org.json. The
 * methods differ in how they report bad input: one flags it on the bean, one returns a partial
 * list, and others throw.
 */
package com.dormemex.privatecoach.net;

import android.util.Log;

import com.dormemex.privatecoach.bean.LoginBean;
import com.dormemex.privatecoach.bean.OrderBean;
import com.dormemex.privatecoach.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
	/**
	 * Collapses doubled ";;" into ";" and drops one trailing ";". For example, "a;;b;" becomes
	 * "a;b". Null or empty input yields "".
	 */
	private static String trimSchoolHeaderUrl(String headUrl) {
		String rel = "";
		if (headUrl != null && headUrl.length() != 0) {
			rel = headUrl.replace(";;", ";");
			if (rel != null) {
				if (rel.endsWith(";")) {
					rel = rel.substring(0, rel.length() - 1);
				}
			}
		}
		return rel;
	}

	/**
	 * A one-character response is parsed as the status digit. Anything longer is mapped to status
	 * 6. An empty string reaches parseInt and throws NumberFormatException. The id field is never
	 * set here.
	 */
	public static LoginBean parseLoginResult(String response) throws Exception {
		LoginBean resultBean = new LoginBean();
		if (response.length() > 1) {
			resultBean.STATUE = 6;
		} else {
			resultBean.STATUE = Integer.parseInt(response);
		}
		return resultBean;
	}

	/** 解析用户信息 */
	public static UserBean parseUserInfoResult(String response) {
		UserBean bean = new UserBean();
		try {
			// getString throws on a missing key. The first absent field therefore sets isResult to
			// false, and fields read before it stay filled.
			JSONObject obj = new JSONObject(response);
			bean.userName = obj.getString("private_truename");
			bean.Sex = obj.getString("private_sex");
			bean.phoneNum = obj.getString("private_username");
			bean.IDcard = obj.getString("private_identification");
			bean.carType = obj.getString("private_cartype");
			bean.carNum = obj.getString("private_carno");
			bean.space = obj.getString("space");
			bean.headUrl = obj.getString("private_logourl");
			bean.isResult = true;
		} catch (Exception e) {
			bean.isResult = false;
		}
		return bean;
	}

	/** 今日订单及全部订单 */
	public static List<OrderBean> parseTodayOrderInfo(String response) {
		List<OrderBean> datas = new ArrayList<OrderBean>();
		try {
			// One bad element ends the loop. Orders parsed before it are still returned, and a
			// wholly invalid response yields an empty list. username is not read from these items.
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				OrderBean orderBean = new OrderBean();
				JSONObject jObj = array.getJSONObject(i);
				orderBean.id = jObj.getString("id");
				orderBean.studentid = jObj.getString("studentid");
				orderBean.privateCoachid = jObj.getString("private_coachid");
				orderBean.plan_hours = jObj.getString("plan_hours");
				orderBean.plan_begin_time = jObj.getString("plan_begin_time");
				orderBean.nickname = jObj.getString("nickname");
				orderBean.plan_subject = jObj.getString("plan_subject");
				orderBean.space = jObj.getString("space");
				orderBean.state = jObj.getString("state");
				orderBean.begin_time = jObj.getString("begin_time");
				orderBean.end_time = jObj.getString("end_time");
				orderBean.place_order_time = jObj.getString("place_order_time");
				orderBean.private_cartypeid = jObj.getString("private_cartypeid");
				orderBean.voucher_price = jObj.getString("voucher_price");
				orderBean.price = jObj.getString("price");
				orderBean.ifpj = jObj.getString("ifpj");
				orderBean.private_truename = jObj.getString("private_truename");
				orderBean.remark = jObj.getString("remark");
				orderBean.startDate = jObj.getString("startDate");
				datas.add(orderBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}

	/** 订单信息，解析失败时抛出异常，调用方保留原订单 */
	public static OrderBean parseOrderInfo(String response) throws Exception {
		Log.e("---->", response);
		OrderBean bean = new OrderBean();
		try {
			JSONObject jObj = new JSONObject(response);
			bean.id = jObj.getString("id");
			bean.plan_hours = jObj.getString("plan_hours");
			bean.plan_begin_time = jObj.getString("plan_begin_time");
			// The keys for nickname and username are capitalised here, unlike in the order list.
			bean.nickname = jObj.getString("Nickname");
			bean.username = jObj.getString("Username");
			bean.state = jObj.getString("state");
			bean.price = jObj.getString("price");
			// begin_time is read only when present and not JSON null. Otherwise it stays Java
			// null.
			if (!jObj.isNull("begin_time")) {
				bean.begin_time = jObj.getString("begin_time");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown, so callers receive no bean at all on failure.
			throw e;
		}
		return bean;
	}
}
