/*
 * Picture helpers for screens that handle photos: a rounded copy, a centred square crop scaled to
 * a size, Base64 JPEG text for sending in a form, and decoding a picked image from its content
 * Uri.
 */
package com.dormemex.privatecoach.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/** 圆角（圆形）头像 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		// Draws into a fresh ARGB_8888 bitmap so the area outside the rounded shape stays
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is half the shorter side: a square becomes a circle, and a 100×60 image gets
		// radius 30, giving fully rounded ends.
		float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// The rounded rectangle is painted first as a mask, then SRC_IN keeps source pixels only
		// where the mask was drawn; swapping the two steps loses the shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** 取中间的正方形并缩放为 edge × edge */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edge) {
		// For 120×80 the side is 80 and the crop starts at x 20, y 0; an odd difference rounds
		// down, so 121×80 also starts at x 20.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, edge, edge, true);
	}

	/** JPEG 压缩后转 Base64 */
	public static String getBase64Str(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Always JPEG at quality 80, whatever the source format; NO_WRAP leaves out line breaks,
		// so the text fits into a form field whole.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** 相册返回的图片 */
	public static Bitmap getBitmapFromUri(ContentResolver resolver, Intent data) throws IOException {
		// The picked image's Uri is the result Intent's data. decodeStream gives null for data it
		// cannot decode, and the stream is closed either way.
		try (InputStream in = resolver.openInputStream(data.getData())) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
