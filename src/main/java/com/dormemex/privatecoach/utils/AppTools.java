/*
 * Shows dialogs for any screen: one shared progress dialog that the Show and Cancel calls replace
 * and close, and a message dialog with a single confirm button.
 */
package com.dormemex.privatecoach.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 公共对话框：共用一个进度框，以及带确定按钮的提示框
 */
public class AppTools {

	private static ProgressDialog progressDialog;

	public static void ShowProgressDialog(Context context, String title, String message) {
		// Closes any dialog still open first, so at most one progress dialog is ever tracked.
		CancelProgressDialog();
		progressDialog = ProgressDialog.show(context, title, message);
	}

	public static void CancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the dialog was already hidden, so the next Show starts from nothing.
		progressDialog = null;
	}

	public static void ShowDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
