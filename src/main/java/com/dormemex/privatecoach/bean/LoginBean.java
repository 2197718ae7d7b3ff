/*
 * Holds the result of parsing a login response: a numeric status and a coach id.
 */
package com.dormemex.privatecoach.bean;

public class LoginBean {
	public int STATUE; // 登录状态

	public String id; // 教练id
}
