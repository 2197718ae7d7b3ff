/*
 * Converts dp to pixels and turns server image paths into full URLs.
 */
package com.dormemex.privatecoach.utils;

import android.content.Context;

import com.dormemex.privatecoach.BEConstants;

public class SystemUtils {

	public static int Dp2Px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 服务器给出的相对路径补全为完整地址，完整地址原样返回 */
	public static String getFullAddressUrl(String url) {
		// A null or empty path gives an empty string; a relative "img/a.jpg" becomes
		// ADDRESS_HEADER followed by "img/a.jpg".
		if (url == null || url.length() == 0) {
			return "";
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return BEConstants.ADDRESS_HEADER + url;
	}
}
