/*
 * Starts the system camera or the gallery picker for an activity. The picture comes back in that
 * activity's onActivityResult, under request code 0 for the camera and 1 for the gallery.
 */
package com.dormemex.privatecoach.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dormemex.privatecoach.BEConstants;

import java.io.File;

/**
 * 拍照（请求码 0）与相册选图（请求码 1）
 */
public class PhotoUtils {

	/**
	 * A single fixed file that the camera writes to, so each new photo replaces the last; the path
	 * is computed once, when the class loads.
	 */
	public static final String TAKE_PHOTO_FILE_PATH = Environment.getExternalStorageDirectory()
			+ BEConstants.FOLDER + "photo.jpg";

	public static void takePhoto(Activity activity) {
		File file = new File(TAKE_PHOTO_FILE_PATH);
		// The parent folders are made first because the camera writes to this path, given as
		// EXTRA_OUTPUT, instead of returning the picture in the result.
		file.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, 0);
	}

	public static void requestGalleryPhoto(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The result Intent's data is the chosen image's content Uri, which
		// ImageUtils.getBitmapFromUri can read.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, 1);
	}
}
