/*
 * Stand-in for the push SDK's JPushInterface, which no registry here serves. onResume and onPause
 * only feed the SDK's usage statistics, so they do nothing here.
 */
package cn.jpush.android.api;

import android.content.Context;

/**
 * Both hooks ignore their Context.
 */
public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
