/*
 * Runs one HTTP request per thread instance. The constructor starts the thread at once. run builds
 * the URL, hands the request to OkHttpClientManager with a callback, and keeps the thread alive on
 * a Looper until that callback quits it. Results reach the WebServicesListener tagged with the
 * command byte.
 */
package com.dormemex.privatecoach.net;

import android.os.Looper;

import com.dormemex.privatecoach.BEConstants;
import com.squareup.okhttp.Request;

public class WebServicesThread extends Thread {

	private WebServicesListener listener;

	private OkHttpClientManager.Param[] param;

	private String methodName;

	public byte command;

	/**
	 * A public, non-final default base address, used when no explicit url is passed.
	 */
	public String NAME_SPACE = BEConstants.ADDRESS_HEADER;

	private static final String TAG = "WebServicesThread";

	private static final int GET = 0;

	private static final int POST = 1;

	/** 请求类型 0:GET 1:POST */
	private int reqType = GET;

	public boolean isResponse;

	public boolean isAbandonData;

	private String myUrl = "";

	public WebServicesThread(byte command, String methodName,
			WebServicesListener listener, int reqType) {
		this(command, methodName, null, listener, false, reqType);
	}

	public WebServicesThread(byte command, String methodName,
			OkHttpClientManager.Param[] param, WebServicesListener listener,
			int reqType) {
		this(command, methodName, param, listener, false, reqType);
	}

	public WebServicesThread(byte command, String methodName,
			OkHttpClientManager.Param[] param, WebServicesListener listener,
			boolean isShowProgress, int reqType) {
		this(command, null, methodName, param, listener, isShowProgress,
				reqType);
	}

	/**
	 * Construction alone sends the request, because start() is called here. Callers must not call
	 * start again.
	 */
	public WebServicesThread(byte command, String url, String methodName,
			OkHttpClientManager.Param[] param, WebServicesListener listener,
			boolean isShowProgress, int reqType) {
		this.command = command;
		this.myUrl = url;
		this.methodName = methodName;
		this.param = param;
		this.listener = listener;
		this.reqType = reqType;

		// init runs on the constructing thread, before the request starts. It needs a non-null
		// listener.
		if (isShowProgress) {
			listener.init();
		}

		start();
	}

	@Override
	public void run() {
		// A Looper lets this thread keep running after the asynchronous call returns, until a
		// callback or the catch block quits it.
		Looper.prepare();
		// 回调后退出本线程的消息循环，线程随之结束
		final Looper looper = Looper.myLooper();
		// 指定了地址时请求发往该地址，否则发往默认服务器
		String mUrl = (myUrl == null || myUrl.length() == 0 ? NAME_SPACE : myUrl) + methodName;
		try {
			// Only 0 and 1 are handled, matching RequestCommand.typeGet and typePost.
			if (reqType == GET) {
				OkHttpClientManager.getAsyn(mUrl, new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						// The quit comes before the listener call. The loop ends after the current
						// message, and the thread then finishes.
						looper.quit();
						listener.doError(command, e.toString());
					}
					@Override
					public void onResponse(String response) {
						looper.quit();
						listener.doResponse(command, response);

					}
				});
			} else if (reqType == POST) {
				OkHttpClientManager.postAsyn(mUrl, new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						looper.quit();
						listener.doError(command, e.toString());
					}
					@Override
					public void onResponse(String response) {
						looper.quit();
						listener.doResponse(command, response);

					}
				}, param);
			}
		} catch (Exception e) {
			// Synchronous failures while issuing the request are reported with a fixed message
			// instead of the exception text.
			looper.quit();
			listener.doError(command, "网络错误，请重试!");
		} finally {

			// This runs after either branch. If quit was already called in the catch, the loop
			// returns immediately.
			Looper.loop();
			Looper.myLooper().quit();
			System.gc();
		}
	}
}
