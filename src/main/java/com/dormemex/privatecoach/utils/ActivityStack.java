/*
 * Keeps a process-wide list of open activities in the order they were added, so the app can close
 * them together. Entries come and go through addActivity and removeActivity, and finishProgram
 * finishes every entry except the first.
 */
package com.dormemex.privatecoach.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面栈：SuperActivity 创建时加入、销毁时移除，退出程序时关闭第一个界面之上的全部界面
 */
public class ActivityStack {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 第一个界面（欢迎页）由 isclose 标记在 onRestart 中自行关闭 */
	public static void finishProgram() {
		// Walks from the newest entry down to index 1 and never touches index 0: with three
		// entries it finishes those at 2 and 1, and with one or none it does nothing. The list
		// itself is not changed here.
		for (int i = activities.size() - 1; i > 0; i--) {
			activities.get(i).finish();
		}
	}
}
