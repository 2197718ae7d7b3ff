/*
 * Loads bitmaps from URLs, with an in-memory cache for each loader instance. A cache hit is
 * returned at once. On a miss, loadBitmap returns null, downloads on a new thread, caches the
 * decoded bitmap and then calls the callback on the main thread.
 */
package com.dormemex.privatecoach.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片异步加载：有缓存直接返回，否则后台下载，缓存后在主线程回调
 */
public class AsyncImageLoader {

	/**
	 * Concurrent because download threads write to it while the caller's thread reads it; entries
	 * are never removed.
	 */
	private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<String, Bitmap>();

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		Bitmap cached = imageCache.get(imageUrl);
		// On a hit the callback is not called; the caller uses the returned bitmap instead.
		if (cached != null) {
			return cached;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		// Two calls for the same url made before the first download ends both download, and the
		// later result overwrites the cache entry.
		new Thread() {
			@Override
			public void run() {
				try (InputStream in = new URL(imageUrl).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// An undecodable stream or a failed download gives no callback at all, so the
					// caller keeps whatever it showed before.
					if (bitmap != null) {
						imageCache.put(imageUrl, bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(bitmap, imageUrl);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return null;
	}
}
