/*
 * Sends GET and form-encoded POST requests on one shared OkHttpClient and hands every outcome to a
 * ResultCallback on the main thread. getAsyn and postAsyn only build the Request. deliverResult
 * enqueues it, turns non-2xx replies into errors and posts either the body or the error through a
 * main-looper Handler, so callbacks may touch views.
 */
package com.dormemex.privatecoach.net;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 网络请求封装：GET 与表单 POST，结果在主线程回调
 */
public class OkHttpClientManager {

	/**
	 * One client serves every request, so all calls share its connection pool and dispatcher.
	 */
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();

	/** 表单参数 */
	public static class Param {
		String key;
		String value;

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/** 请求回调，均在主线程执行 */
	public static abstract class ResultCallback<T> {
		public abstract void onError(Request request, Exception e);

		public abstract void onResponse(T response);
	}

	public static void getAsyn(String url, ResultCallback<String> callback) {
		deliverResult(new Request.Builder().url(url).build(), callback);
	}

	public static void postAsyn(String url, ResultCallback<String> callback, Param[] params) {
		FormEncodingBuilder builder = new FormEncodingBuilder();
		// A null params array sends an empty form body; Params are added in array order, and a
		// repeated key is sent as a repeated field.
		if (params != null) {
			for (Param param : params) {
				builder.add(param.key, param.value);
			}
		}
		deliverResult(new Request.Builder().url(url).post(builder.build()).build(), callback);
	}

	private static void deliverResult(final Request request, final ResultCallback<String> callback) {
		// OkHttp runs its callbacks on worker threads, so results are posted back through this
		// main-looper Handler.
		final Handler mDelivery = new Handler(Looper.getMainLooper());
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				mDelivery.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) {
				try {
					// A reply such as 404 is not passed on as a body: it becomes an IOException
					// carrying the code and takes the same onError path as a network failure.
					if (!response.isSuccessful()) {
						throw new IOException("服务器返回 " + response.code());
					}
					// The body is read here on the worker thread, before posting, because reading
					// it may still wait on the network.
					final String body = response.body().string();
					mDelivery.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(body);
						}
					});
				} catch (IOException e) {
					// Reuses this callback's own onFailure so the error reaches the main thread
					// like any other failure.
					onFailure(request, e);
				}
			}
		});
	}
}
