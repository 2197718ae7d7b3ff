/*
 * Carries a coach's profile as filled by Response.parseUserInfoResult. isResult is true only when
 * every field was read without error.
 */
package com.dormemex.privatecoach.bean;

public class UserBean {

	public boolean isResult;

	public String userName;

	public String headUrl;

	public String Sex;

	public String phoneNum;

	public String IDcard;

	public String carType;

	public String carNum;

	public String space;

}
