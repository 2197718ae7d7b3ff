/*
 * Fetches the server's latest version record and, when its versionCode is higher than the
 * installed one, offers to open its download url. run sends a GET through OkHttpClientManager,
 * whose reply arrives on the main thread, where onResponse compares the codes and showUpdateDialog
 * builds the dialog. The stored Context serves the package lookup, the dialog and the browser
 * start, so it must be one that can show a dialog, such as an Activity.
 */
package com.dormemex.privatecoach.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dormemex.privatecoach.BEConstants;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

/**
 * 检查新版本：服务器返回 {"versionCode":n,"url":"下载地址"}，比已安装的版本新时提示更新
 */
public class CheckVersionTask implements Runnable {

	/** 版本信息地址 */
	public static final String CHECK_VERSION = "privatecoach/checkVersion.action";

	private Context context;

	/** type：检查方式，0 为启动时自动检查（无新版本时不提示） */
	public CheckVersionTask(Context context, int type) {
		this.context = context;
	}

	/**
	 * Only enqueues the request and returns at once; a failed request shows nothing, since onError
	 * is empty.
	 */
	@Override
	public void run() {
		OkHttpClientManager.getAsyn(BEConstants.ADDRESS_HEADER + CHECK_VERSION,
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
					}

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							int installed = context.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).versionCode;
							// Strictly greater: a server code of 5 against an installed 5 shows
							// nothing, while 6 shows the dialog.
							if (obj.getInt("versionCode") > installed) {
								showUpdateDialog(obj.getString("url"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void showUpdateDialog(final String url) {
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(context).setTitle("版本更新").setMessage("发现新版本，是否下载更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
