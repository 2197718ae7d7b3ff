/*
 * Exercises the app's plumbing below the screens: OkHttpClientManager's asynchronous POST and GET
 * callbacks, WebServicesThread's one-shot requests, two small formatting helpers, the double-back
 * quit between MainActivity and WelcomeActivity, and CheckVersionTask's update dialog. The network
 * tests set the server's answer with reply, make the call, read back the recorded request, and
 * then await the callback, because answers arrive on other threads. Several checks require the
 * callback thread to be the main looper's, so that results are delivered where views may be
 * touched. Static state such as ActivityStack's list survives between tests in one process, which
 * is why the quit test clears it first.
 */
package com.dormemex.privatecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dormemex.privatecoach.activity.MainActivity;
import com.dormemex.privatecoach.activity.WelcomeActivity;
import com.dormemex.privatecoach.net.CheckVersionTask;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.WebServicesListener;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.ActivityStack;
import com.dormemex.privatecoach.utils.SPUtils;
import com.dormemex.privatecoach.utils.SystemUtils;
import com.dormemex.privatecoach.utils.TimeUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BuildTest extends AppTestBase {

	@Test
	public void postSendsFormAndRepliesAndFailuresReachMainThread() throws Exception {
		reply("echo.action", "好");
		AtomicReference<Object> result = new AtomicReference<>();
		AtomicReference<Thread> thread = new AtomicReference<>();
		OkHttpClientManager.ResultCallback<String> callback = new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				thread.set(Thread.currentThread());
				result.set(e);
			}

			@Override
			public void onResponse(String response) {
				thread.set(Thread.currentThread());
				result.set(response);
			}
		};
		// The parameters carry a space, non-ASCII text and an ampersand, so the decoded form only
		// matches if the body is URL-encoded; an unencoded a&b, for example, would split into two
		// fields.
		OkHttpClientManager.postAsyn(BEConstants.ADDRESS_HEADER + "echo.action", callback,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("name", "张 三"),
						new OkHttpClientManager.Param("code", "a&b") });
		RecordedRequest request = request("echo.action");
		assertEquals("POST", request.getMethod());
		Map<String, String> form = form(request);
		assertEquals("张 三", form.get("name"));
		assertEquals("a&b", form.get("code"));
		// The callback runs later on another path, so the test polls until a result is set rather
		// than reading it at once.
		await(() -> result.get() != null);
		assertEquals("好", result.get());
		// Both callbacks must land on the main looper's thread; a callback run on the HTTP worker
		// would fail here.
		assertSame(Looper.getMainLooper().getThread(), thread.get());

		// Clearing the holder makes the next await wait for the GET's own outcome instead of
		// seeing the old reply.
		result.set(null);
		// No reply is set for missing.action, and the test expects onError with an Exception,
		// delivered on the main thread as well.
		OkHttpClientManager.getAsyn(BEConstants.ADDRESS_HEADER + "missing.action", callback);
		assertEquals("GET", request("missing.action").getMethod());
		await(() -> result.get() != null);
		assertTrue(result.get() instanceof Exception);
		assertSame(Looper.getMainLooper().getThread(), thread.get());
	}

	@Test
	public void requestThreadAnswersOnceGoesToGivenAddressAndEnds() throws Exception {
		reply("echo.action", "好");
		List<String> answers = new CopyOnWriteArrayList<>();
		WebServicesListener listener = new WebServicesListener() {
			@Override
			public void doResponse(byte command, String response) {
				// A byte added to a String prints as its number, so command 1 with 好 yields 1好;
				// the expected list depends on this.
				answers.add(command + response);
			}

			@Override
			public void doError(byte command, String error) {
				answers.add(command + "错");
			}

			@Override
			public void init() {
			}
		};
		// Swapping the project segment gives a base address the default never uses, so a request
		// recorded under /other/ proves that the third thread took the given address.
		String elsewhere = BEConstants.ADDRESS_HEADER.replace("/Lealproject/", "/other/");
		// No start() is called, so the answers can only arrive if constructing a WebServicesThread
		// also sets it running. Thread 2 targets a path with no reply and must answer through
		// doError.
		WebServicesThread[] threads = { new WebServicesThread((byte) 1, "echo.action", null, listener, 1),
				new WebServicesThread((byte) 2, "missing.action", listener, 0),
				new WebServicesThread((byte) 3, elsewhere, "echo.action", null, listener, false, 0) };
		await(() -> answers.containsAll(List.of("1好", "2错", "3好")));
		// Exactly three entries means no thread answered twice, for example once with a response
		// and once with an error.
		assertEquals(3, answers.size());
		assertEquals("GET", request("/other/echo.action").getMethod());
		// Each thread must have ended within five seconds of answering, so none keeps waiting
		// after its single request.
		for (WebServicesThread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void timeSlotGivesStartAndEndHours() {
		// The two slot arguments must produce exactly this start-end string.
		assertEquals("12:30-15:00", TimeUtil.gethours("8", "10"));
	}

	@Test
	public void fullAddressUrlKeepsAbsoluteAndCompletesRelative() {
		// Null and empty both give an empty string, absolute http addresses pass through
		// unchanged, and relative paths get BEConstants.ADDRESS_HEADER in front.
		assertEquals("", SystemUtils.getFullAddressUrl(null));
		assertEquals("", SystemUtils.getFullAddressUrl(""));
		assertEquals("http://img.example/a.png", SystemUtils.getFullAddressUrl("http://img.example/a.png"));
		assertEquals(BEConstants.ADDRESS_HEADER + "upload/a.png", SystemUtils.getFullAddressUrl("upload/a.png"));
	}

	@Test
	public void backTwiceOnMainClosesMainThenWelcomeAndNextLaunchShowsWelcome() {
		// Screens of earlier tests in this process are still registered: start from a fresh launch.
		((List<?>) ReflectionHelpers.getStaticField(ActivityStack.class, "activities")).clear();
		// Welcome is set up and then paused and stopped, as it is when Main opens over it.
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		welcome.pause().stop();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("userName", "张教练")).setup();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed with a toast and leaves Main open; only a second press
		// soon after finishes it.
		assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.get().isFinishing());
		main.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		// Welcome does nothing while stopped; it closes itself only when restarted after Main
		// quit.
		assertFalse(welcome.get().isFinishing());
		welcome.restart();
		assertTrue(welcome.get().isFinishing());
		// The isclose flag is false again afterwards, so a fresh Welcome launch stays open instead
		// of closing at once.
		assertFalse(SPUtils.readBoolean(welcome.get(), "isclose"));
		WelcomeActivity relaunched = start(WelcomeActivity.class);
		assertFalse(relaunched.isFinishing());
		ShadowToast.reset();
		// Toasts are reset so the next assertion sees a toast from this new Main, which proves the
		// press count starts over with a new instance.
		MainActivity next = start(MainActivity.class, new Intent().putExtra("userName", "张教练"));
		assertTrue(next.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(next.isFinishing());
		assertFalse(relaunched.isFinishing());
		ShadowToast.reset();
		// Three seconds pass on the main looper's clock before the next press, so it counts as a
		// first press again: a toast and no finish.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		next.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(next.isFinishing());
	}

	@Test
	public void versionCheckOffersUpdateOnlyForNewerVersion() throws Exception {
		Activity activity = start(WelcomeActivity.class);
		reply("checkVersion.action", "{\"versionCode\":1,\"url\":\"http://127.0.0.1/app.apk\"}");
		// run() is called on the test thread; a versionCode of 1 must not count as newer than the
		// installed version, and 2 must.
		new CheckVersionTask(activity, 0).run();
		request("checkVersion.action");
		// A dialog that should never appear gives no event to await, so the test sleeps briefly
		// and drains the main looper before checking that none exists.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		reply("checkVersion.action", "{\"versionCode\":2,\"url\":\"http://127.0.0.1/app.apk\"}");
		new CheckVersionTask(activity, 0).run();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Confirming the dialog must open the apk url with ACTION_VIEW.
		confirmDialog();
		Intent download = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/app.apk", download.getDataString());
	}
}
