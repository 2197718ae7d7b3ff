package com.dormemex.privatecoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app in Robolectric against a MockWebServer that answers by path. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The app reads the server address once, so every test serves on the same port. */
	static final int PORT;

	static {
		String address = System.getProperty("privatecoach.server");
		if (address == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				address = "http://127.0.0.1:" + socket.getLocalPort() + "/Lealproject/";
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("privatecoach.server", address);
		}
		PORT = Integer.parseInt(address.replaceAll(".*:(\\d+)/.*", "$1"));
	}

	protected MockWebServer server = new MockWebServer();
	/** Replies by path suffix ("login.action" -> body); unknown paths answer 404. */
	protected final Map<String, String> replies = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				for (Map.Entry<String, String> e : replies.entrySet()) {
					if (request.getPath().endsWith(e.getKey())) {
						return new MockResponse().setBody(e.getValue());
					}
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start(PORT);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/** The next request whose path ends with the suffix; earlier ones (such as the version check) are skipped. */
	protected RecordedRequest request(String pathSuffix) throws Exception {
		for (int i = 0; i < 20; i++) {
			RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
			if (r == null) {
				break;
			}
			if (r.getPath().endsWith(pathSuffix)) {
				return r;
			}
		}
		throw new AssertionError("no request to " + pathSuffix);
	}

	protected static Map<String, String> form(RecordedRequest request) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : request.getBody().readUtf8().split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return form;
	}

	/** Runs the main looper until the condition holds, as replies arrive from other threads. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met");
	}

	protected static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void save(String key, String value) {
		com.dormemex.privatecoach.utils.SPUtils.saveString(RuntimeEnvironment.getApplication(), key, value);
	}
}
