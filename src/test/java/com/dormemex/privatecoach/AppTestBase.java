/*
 * Base for the screen tests. Before each test it starts a MockWebServer on a fixed port that
 * answers each request from the reply registered for a matching path suffix. Tests register
 * replies with reply, read what the app sent with request and form, play the camera and gallery
 * through the screen's photo popup, and use await to run the main looper while OkHttp callbacks
 * arrive from worker threads.
 */
package com.dormemex.privatecoach;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormemex.privatecoach.utils.PhotoUtils;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okio.Buffer;

/** Runs the app in Robolectric against a MockWebServer that answers by path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	/** The app reads the server address once, so every test serves on the same port. */
	static final int PORT;

	static {
		// A preset privatecoach.server property is kept. Otherwise a free port is found by opening
		// and closing a socket on port 0, and the address is stored in the property for the app to
		// read.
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

	/**
	 * Each test instance gets a new server, which startServer starts and stopServer shuts down.
	 */
	protected MockWebServer server = new MockWebServer();
	/** Replies by path suffix ("login.action" -> reply); unknown paths answer 404. */
	private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
	/**
	 * Static, so every picked image across all tests gets its own content Uri.
	 */
	private static int picked;

	@Before
	public void startServer() throws Exception {
		// Gives every media source an empty MediaInfo, so a MediaPlayer that a screen sets up does
		// not fail on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The first matching suffix wins and the map's order is not defined, so suffixes
				// where one ends the other, such as "action" and "login.action", can answer either
				// way.
				for (Map.Entry<String, MockResponse> e : replies.entrySet()) {
					if (request.getPath().endsWith(e.getKey())) {
						return e.getValue();
					}
				}
				// With no registered reply the app gets a 404, which OkHttpClientManager sends to
				// onError rather than handing over a body.
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start(PORT);
	}

	/**
	 * A later call for the same suffix replaces the earlier reply, so a test can change the answer
	 * between clicks.
	 */
	protected void reply(String pathSuffix, String body) {
		replies.put(pathSuffix, new MockResponse().setBody(body));
	}

	/**
	 * For binary bodies such as images, which a String body would not carry byte for byte.
	 */
	protected void reply(String pathSuffix, byte[] body) {
		replies.put(pathSuffix, new MockResponse().setBody(new Buffer().write(body)));
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/** Requests taken from the server that no check has asked for yet. */
	private final List<RecordedRequest> unread = new ArrayList<>();

	/** The first unread request whose path ends with the suffix, in the order they came. */
	protected RecordedRequest request(String pathSuffix) throws Exception {
		// Searches the requests already taken first, then pulls up to 20 more from the server,
		// waiting at most 5 seconds for each; requests for other suffixes stay in unread for later
		// calls. The check fails when the server is quiet for 5 seconds or when 20 pulls bring no
		// match.
		for (int i = 0; i < 20; i++) {
			for (RecordedRequest r : unread) {
				if (r.getPath().endsWith(pathSuffix)) {
					// Returning right after the removal keeps the loop from going on over the
					// changed list.
					unread.remove(r);
					return r;
				}
			}
			RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
			if (r == null) {
				break;
			}
			unread.add(r);
		}
		throw new AssertionError("no request to " + pathSuffix);
	}

	/** A picture of one colour, as a camera or a server would give it. */
	protected static byte[] image(int color, Bitmap.CompressFormat format) {
		// A 40×30 bitmap filled with the colour, compressed at quality 100 in the given format.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	/** Taps a choice on the screen's open photo popup and returns the request it started. */
	protected static ShadowActivity.IntentForResult choosePhoto(Activity activity, int button) {
		// Reads the screen's private popupTakePhoto field, so the popup must be open; it then
		// clicks the chosen button and returns the startActivityForResult that the click caused.
		PopupWindow popup = ReflectionHelpers.getField(activity, "popupTakePhoto");
		popup.getContentView().findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Opens the screen's photo popup choice "album" and hands back a picked image, as the picker would. */
	protected static void pickFromAlbum(Activity activity, int color) {
		ShadowActivity.IntentForResult pick = choosePhoto(activity, R.id.buttonPhotoAlbum);
		// 1 is the gallery request code that PhotoUtils uses.
		assertEquals(1, pick.requestCode);
		// The counter makes each pick's Uri distinct, so a later pick never gets an earlier pick's
		// stream.
		Uri uri = Uri.parse("content://media/external/images/media/" + (++picked));
		byte[] bytes = image(color, Bitmap.CompressFormat.PNG);
		// The shadow resolver serves this Uri from the PNG bytes, so the screen's openInputStream
		// reads them.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Opens the screen's photo popup choice "camera" and plays the camera: a picture at the output path, then RESULT_OK. */
	protected static void takePhoto(Activity activity, int color) throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A target below 30 has Android ask the media store to scan the file:// output; this store
		// scans nothing, so the output stays the file.
		ContentProvider store = new ContentProvider() {
			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				return new Bundle();
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		// Attaches the empty store under the media authority and registers it, so the scan request
		// reaches it instead of failing.
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		store.attachInfo(activity, info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		ShadowActivity.IntentForResult capture = choosePhoto(activity, R.id.buttonTakePhoto);
		// 0 is the camera request code that PhotoUtils uses.
		assertEquals(0, capture.requestCode);
		// The JPEG is written where PhotoUtils told the camera to write, and before the result,
		// because the result carries no data and the screen must find the picture in that file.
		Files.write(Paths.get(PhotoUtils.TAKE_PHOTO_FILE_PATH), image(color, Bitmap.CompressFormat.JPEG));
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	/** True when the Base64 text is a JPEG picture. */
	protected static boolean isJpeg(String base64) {
		// JPEG data starts with the bytes FF D8; a decode that yields fewer than two bytes throws
		// instead of answering false.
		byte[] bytes = Base64.getDecoder().decode(base64);
		return (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
	}

	/**
	 * Splits a url-encoded form body into a map: "phone=1&code=" gives phone "1" and code "". A
	 * repeated key keeps its last value, and reading consumes the body, so a request's form can be
	 * read only once.
	 */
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
		await(condition, 10000);
	}

	protected static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		// millis times 1000000 gives the deadline in nanoseconds. Each round runs the queued
		// main-looper tasks, tests the condition, then sleeps 10 ms so worker threads can post
		// more; a condition that is already true passes on the first round.
		for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met");
	}

	protected static void awaitToast(String text) throws InterruptedException {
		// Compares with the latest toast only; an earlier toast that a later one replaced is never
		// seen.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * setup takes the screen through create, start, resume and visible, like a normal launch.
	 */
	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Takes the next started Intent from the queue, so a second call returns the one after it, or
	 * null.
	 */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Answers the latest dialog's confirm button. */
	protected static void confirmDialog() {
		// After the click the main looper is idled, so work posted by the button runs before the
		// next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Writes into the app's preferences through SPUtils before a screen starts, as an earlier
	 * session would have.
	 */
	protected static void save(String key, String value) {
		com.dormemex.privatecoach.utils.SPUtils.saveString(RuntimeEnvironment.getApplication(), key, value);
	}
}
