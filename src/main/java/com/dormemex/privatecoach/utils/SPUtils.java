/*
 * Static helpers over three private SharedPreferences files: is_coach, user_info, and a general
 * one named by NAME. Every write uses commit, so it is written synchronously, and its boolean
 * result is ignored. Reads default to false or "" when a key is absent. The guided helpers keep a
 * "|"-separated list of class names under a caller-chosen key.
 */
package com.dormemex.privatecoach.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
	/**
	 * Each constant is a separate preferences file. Keys stored in one are invisible to reads from
	 * another.
	 */
	private static final String IS_COACH = "is_coach";
	private static final String USER_INFO = "user_info";
	private static final String NAME = "leeanlian";

	/**
	 * Writes go to the is_coach file, not to NAME, so clearAll leaves them untouched.
	 */
	public static void saveIsCoach(Context con, String key, boolean b) {
		SharedPreferences sp = con
				.getSharedPreferences(IS_COACH, con.MODE_PRIVATE);
		sp.edit().putBoolean(key, b).commit();
	}

	public static boolean readIsCoach(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(IS_COACH,
				context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	/**
	 * Stored in the user_info file, which clearAll does not clear either.
	 */
	public static void saveUserInfo(Context context, String key, String b) {
		SharedPreferences sp = context.getSharedPreferences(USER_INFO,
				context.MODE_PRIVATE);
		sp.edit().putString(key, b).commit();
	}

	public static String readUserInfo(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(USER_INFO,
				context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void saveString(Context context, String key, String b) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				context.MODE_PRIVATE);
		sp.edit().putString(key, b).commit();
	}
	public static String readString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	public static void saveBoolean(Context con, String key, boolean b) {
		SharedPreferences sp = con
				.getSharedPreferences(NAME, con.MODE_PRIVATE);
		sp.edit().putBoolean(key, b).commit();
	}

	public static boolean readBoolean(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}
    
	/**
	 * 清除所有数据
	 * @param context
	 */
	public static void clearAll(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}
	
	/**
	 * Splits the stored list on "|" and matches case-insensitively. For example, stored
	 * "|Main|Login" splits into "", "Main" and "Login", so "login" returns true. A null context or
	 * an empty class name returns false.
	 */
	public static boolean activityIsGuided(Context context,String KEY, String className) {
		boolean flag = false;
		if (context == null || className == null
				|| "".equalsIgnoreCase(className))
			return flag;
		SharedPreferences spf = context.getSharedPreferences(NAME,Context.MODE_PRIVATE);
		String access = spf.getString(KEY, "");
		String[] accessArry = access.split("\\|");

		for (String string : accessArry) {
			if (className.equalsIgnoreCase(string)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Appends "|" plus the name on every call without checking for duplicates. The first call
	 * therefore leaves a leading empty entry, which activityIsGuided tolerates.
	 */
	public static void setIsGuided(Context context,String KEY, String className) {
		if (context == null || className == null
				|| "".equalsIgnoreCase(className))
			return;
		SharedPreferences nSharedPreferences = context.getSharedPreferences(
				NAME, Context.MODE_WORLD_READABLE);
		String nameString = nSharedPreferences.getString(KEY, "");

		StringBuilder nStringBuilder = new StringBuilder(nameString).append("|").append(className);
		context.getSharedPreferences(NAME, Context.MODE_WORLD_READABLE)
				.edit()
				.putString(KEY, nStringBuilder.toString())
				.commit();
	}
}
