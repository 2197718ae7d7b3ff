/*
 * Drives the account screens end to end in Robolectric. Each test registers canned replies by path
 * suffix, types into fields and clicks, then checks the form the screen posted, the toast it
 * showed, and which screen it closed or started. request() matches sent requests in arrival order.
 * await runs the main looper until a reply handled on an OkHttp thread has reached the screen.
 * Tests that expect nothing to be sent check the server's request count, which rises only when a
 * request arrives.
 */
package com.dormemex.privatecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dormemex.privatecoach.activity.AuthenticationActivity;
import com.dormemex.privatecoach.activity.LoginActivity;
import com.dormemex.privatecoach.activity.MainActivity;
import com.dormemex.privatecoach.activity.ResetPasswordActivity;
import com.dormemex.privatecoach.activity.UserRegisterActivity;
import com.dormemex.privatecoach.activity.WaitAuthenticationActivity;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account screens: register, log in, reset password, accreditation, waiting screen. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * The account phone number that every test types or saves.
	 */
	private static final String PHONE = "13800000000";

	/**
	 * Sets the EditText's text as if typed; the cast fails if the id names another kind of view.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the view's click listener at once on the test thread.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Registering takes a code request and two register attempts: the first fails against the
	 * server and the second succeeds.
	 */
	@Test
	public void registerGetsCodeThenRegistersAndCloses() throws Exception {
		reply("privatecoach_getCode.action", "0");
		Activity activity = start(UserRegisterActivity.class);
		type(activity, R.id.register_phone, PHONE);
		click(activity, R.id.get_checkcode_button);
		assertEquals(PHONE, form(request("privatecoach_getCode.action")).get("phone"));
		type(activity, R.id.checkCodeTextview, "123456");
		type(activity, R.id.input_password_edittext, "abc123");
		View register = activity.findViewById(R.id.user_register_button);
		register.performClick();
		assertFalse(register.isEnabled());
		// No reply is registered for the register action yet, so the server answers 404; the
		// button must stay disabled while that request is out and come back on after the failure.
		request("Privatecoachreg.action");
		await(register::isEnabled);
		// Only now does a reply of "1" exist, so the second click must post phone, password and
		// code, close the screen and show the success toast.
		reply("Privatecoachreg.action", "1");
		register.performClick();
		Map<String, String> form = form(request("Privatecoachreg.action"));
		assertEquals(PHONE, form.get("phone"));
		assertEquals("abc123", form.get("password"));
		assertEquals("123456", form.get("code"));
		await(activity::isFinishing);
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each click has exactly one field wrong, so each toast shows which check fires: a five-digit
	 * code, a five-character password, a password with "!", and the agreement box unticked. A
	 * server count of 0 proves that no check lets a request through.
	 */
	@Test
	public void registerChecksToastAndSendNothing() {
		Activity activity = start(UserRegisterActivity.class);
		type(activity, R.id.register_phone, PHONE);
		type(activity, R.id.checkCodeTextview, "12345");
		type(activity, R.id.input_password_edittext, "abc123");
		click(activity, R.id.user_register_button);
		assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.checkCodeTextview, "123456");
		type(activity, R.id.input_password_edittext, "abc12");
		click(activity, R.id.user_register_button);
		assertEquals("请输入大于6位的密码！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.input_password_edittext, "abc12!");
		click(activity, R.id.user_register_button);
		assertEquals("密码不能包含特殊字符！", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.input_password_edittext, "abc123");
		((CheckBox) activity.findViewById(R.id.readAndAgreeSomething_checkbox)).setChecked(false);
		click(activity, R.id.user_register_button);
		assertEquals("没有同意协议", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());
	}

	/**
	 * The login reply is a JSON object. The test checks that the fields go out as username and
	 * password, that coachid is saved under "coachID", and that MainActivity, started with the
	 * very Intent the login screen sent, shows the name from the reply.
	 */
	@Test
	public void loginOpensMainWithNameAndSavesCoachId() throws Exception {
		reply("privatecoach_login.action", "{\"coachid\":\"7\",\"logourl\":\"\",\"name\":\"张教练\"}");
		Activity activity = start(LoginActivity.class);
		type(activity, R.id.phone_input, PHONE);
		type(activity, R.id.password, "abc123");
		click(activity, R.id.phone_sign_in_button);
		Map<String, String> form = form(request("privatecoach_login.action"));
		assertEquals(PHONE, form.get("username"));
		assertEquals("abc123", form.get("password"));
		await(activity::isFinishing);
		assertEquals("7", SPUtils.readString(activity, "coachID"));
		Intent main = nextStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("张教练", text(start(MainActivity.class, main), R.id.tv_main_userName));
	}

	/**
	 * The static isFirst flag, saved credentials and autoLogin "true" together make LoginActivity
	 * post the login by itself on start, with no click.
	 */
	@Test
	public void firstLaunchWithAutoLoginLogsInWithSavedAccount() throws Exception {
		save("userName", PHONE);
		save("password", "abc123");
		save("autoLogin", "true");
		LoginActivity.isFirst = true;
		start(LoginActivity.class);
		Map<String, String> form = form(request("privatecoach_login.action"));
		assertEquals(PHONE, form.get("username"));
		assertEquals("abc123", form.get("password"));
	}

	/**
	 * An empty phone gives a toast and no request, and the eye flips between plain and masked text
	 * on each click, starting masked. Each reply then replaces the last one for the same suffix
	 * before the next click.
	 */
	@Test
	public void loginRepliesChecksAndPasswordEye() throws Exception {
		Activity activity = start(LoginActivity.class);
		click(activity, R.id.phone_sign_in_button);
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());

		EditText password = activity.findViewById(R.id.password);
		click(activity, R.id.eyeImageView);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(activity, R.id.eyeImageView);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(activity, R.id.eyeImageView);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		type(activity, R.id.phone_input, PHONE);
		type(activity, R.id.password, "abc123");
		reply("privatecoach_login.action", "5");
		click(activity, R.id.phone_sign_in_button);
		// Reply "5" shows the wrong-password toast, reply "2" opens AuthenticationActivity, and
		// reply "3" closes the screen and opens WaitAuthenticationActivity.
		awaitToast("密码错误，请重试！");
		reply("privatecoach_login.action", "2");
		click(activity, R.id.phone_sign_in_button);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(AuthenticationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		reply("privatecoach_login.action", "3");
		click(activity, R.id.phone_sign_in_button);
		await(activity::isFinishing);
		assertEquals(WaitAuthenticationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	/**
	 * A count of 1 after the mismatch proves that only the code request went out, so the mismatch
	 * is caught before any post; matching passwords then post phone, code and password, and the
	 * screen closes.
	 */
	@Test
	public void resetPasswordGetsCodeChecksAndCloses() throws Exception {
		reply("privatecoach_getCodeforgetpass.action", "1");
		reply("forgetpassword.action", "1");
		Activity activity = start(ResetPasswordActivity.class);
		type(activity, R.id.register_phone, PHONE);
		click(activity, R.id.get_checkcode_button);
		assertEquals(PHONE, form(request("privatecoach_getCodeforgetpass.action")).get("phone"));
		type(activity, R.id.checkCodeTextview, "123456");
		type(activity, R.id.input_password_edittext, "abc123");
		type(activity, R.id.input_password_edittext_double, "abc124");
		click(activity, R.id.user_register_button);
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.getRequestCount());
		type(activity, R.id.input_password_edittext_double, "abc123");
		click(activity, R.id.user_register_button);
		Map<String, String> form = form(request("forgetpassword.action"));
		assertEquals(PHONE, form.get("phone"));
		assertEquals("123456", form.get("code"));
		assertEquals("abc123", form.get("password"));
		await(activity::isFinishing);
	}

	/**
	 * Two spaces and one car type are served. The first save, with no photos, stops at the front
	 * ID photo check.
	 */
	@Test
	public void accreditationLoadsListsTakesPhotosAndSubmits() throws Exception {
		save("userName", PHONE);
		reply("getallspace.action", "[{\"id\":\"1\",\"space\":\"东城驾校\"},{\"id\":\"2\",\"space\":\"西城驾校\"}]");
		String carTypes = "[{\"id\":\"5\",\"private_cartype\":\"捷达\",\"private_car_subject\":\"2\",\"private_car_price\":\"100\"}]";
		reply("getprivate_cartypebysubject.action", carTypes);
		reply("accreditation.action", "1");
		Activity activity = start(AuthenticationActivity.class);
		Spinner space = activity.findViewById(R.id.spinner_authentication_checkSpace);
		Spinner carType = activity.findViewById(R.id.spinner_authentication_checkCarType);
		await(() -> space.getAdapter() != null);
		assertEquals("西城驾校", space.getAdapter().getItem(1));

		type(activity, R.id.et_authentication_username, "张三");
		type(activity, R.id.et_authentication_IDcard, "110101199001011234");
		click(activity, R.id.tv_app_save);
		assertEquals("身份证正面照不能为空", ShadowToast.getTextOfLatestToast());
		// Three album picks fill the first page's photo slots; choosing the woman option is what
		// later makes the form carry sex "2".
		int[] firstPage = { R.id.iv_authentication_IDcardFace, R.id.iv_authentication_takeIDcard, R.id.iv_authentication_driverCard };
		for (int slot : firstPage) {
			click(activity, slot);
			pickFromAlbum(activity, Color.RED);
		}
		click(activity, R.id.linear_authentication_sex_woman);
		click(activity, R.id.tv_app_save);
		// The second save reveals the car section, which asks for car types of subject "2".
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linar_main_carInfo).getVisibility());
		await(() -> carType.getAdapter() != null);
		assertEquals("捷达", carType.getAdapter().getItem(0));
		assertEquals("2", form(request("getprivate_cartypebysubject.action")).get("subject"));
		Spinner subject = activity.findViewById(R.id.spinner_authentication_subject);
		// The empty list is registered before the selection changes, so choosing the second
		// subject asks for "3" and empties the car-type spinner; going back reloads the one type.
		reply("getprivate_cartypebysubject.action", "[]");
		subject.setSelection(1);
		assertEquals("3", form(request("getprivate_cartypebysubject.action")).get("subject"));
		await(() -> carType.getAdapter().getCount() == 0);
		reply("getprivate_cartypebysubject.action", carTypes);
		subject.setSelection(0);
		await(() -> carType.getAdapter().getCount() == 1);
		type(activity, R.id.et_authentication_carNum, "京A12345");
		click(activity, R.id.iv_authentication_vehicleLicence);
		pickFromAlbum(activity, Color.GREEN);
		click(activity, R.id.iv_authentication_reconstruct);
		pickFromAlbum(activity, Color.BLUE);
		click(activity, R.id.tv_app_save);

		// The space id is "1" because its spinner stays on the first entry. Every photo must
		// arrive as Base64 JPEG even though PNG files were picked.
		Map<String, String> form = form(request("accreditation.action"));
		assertEquals(PHONE, form.get("private_username"));
		assertEquals("张三", form.get("private_truename"));
		assertEquals("110101199001011234", form.get("private_identification"));
		assertEquals("2", form.get("private_sex"));
		assertEquals("5", form.get("private_carid"));
		assertEquals("京A12345", form.get("private_carno"));
		assertEquals("1", form.get("private_space"));
		for (String photo : new String[] { "private_identification_url", "private_user_photo_url",
				"private_Driving_license_url", "private_Vehicle_license_url", "private_Reconstruct_url" }) {
			assertTrue(photo, isJpeg(form.get(photo)));
		}
		await(activity::isFinishing);
		assertEquals(WaitAuthenticationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	/**
	 * The camera path fills the front ID slot and must leave the popupTakePhoto field null
	 * afterwards. A cancelled album pick for the back ID leaves that slot empty, so save stops at
	 * the back-photo toast and the car section stays hidden.
	 */
	@Test
	public void accreditationCameraFillsSlotAndCancelledPickLeavesSlotEmpty() throws Exception {
		reply("getallspace.action", "[{\"id\":\"1\",\"space\":\"东城驾校\"}]");
		Activity activity = start(AuthenticationActivity.class);
		type(activity, R.id.et_authentication_username, "张三");
		type(activity, R.id.et_authentication_IDcard, "110101199001011234");
		click(activity, R.id.iv_authentication_IDcardFace);
		takePhoto(activity, Color.RED);
		assertNull(ReflectionHelpers.getField(activity, "popupTakePhoto"));
		click(activity, R.id.iv_authentication_takeIDcard);
		ShadowActivity.IntentForResult pick = choosePhoto(activity, R.id.buttonPhotoAlbum);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		click(activity, R.id.tv_app_save);
		assertEquals("身份证反面照不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.linar_main_carInfo).getVisibility());
	}

	/**
	 * The waiting screen's text must contain the saved phone, and its button must close the screen
	 * at once, with no looper run.
	 */
	@Test
	public void waitingScreenShowsPhoneAndCloses() {
		save("userName", PHONE);
		Activity activity = start(WaitAuthenticationActivity.class);
		assertTrue(text(activity, R.id.textView).contains(PHONE));
		click(activity, R.id.phone_sign_in_button);
		assertTrue(activity.isFinishing());
	}
}
