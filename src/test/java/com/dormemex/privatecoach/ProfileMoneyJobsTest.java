/*
 * Drives the profile, account, bind-card and withdraw screens with a logged-in coach, checking
 * both the form fields each screen posts and what it shows for each server answer. Before every
 * test the coach's phone and id are stored in preferences, and the screens send them back as
 * private_username and privatecoachid. Helpers type into fields, open the profile from Main's
 * avatar for a result, and sample an ImageView's centre pixel so images can be compared by colour.
 * Several tests rely on preference keys that one screen writes and another reads, such as
 * is_bind_card and bank_card_num.
 */
package com.dormemex.privatecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dormemex.privatecoach.activity.BindCardActivity;
import com.dormemex.privatecoach.activity.LoginActivity;
import com.dormemex.privatecoach.activity.MainActivity;
import com.dormemex.privatecoach.activity.MyAccountActivity;
import com.dormemex.privatecoach.activity.PersonInfoActivity;
import com.dormemex.privatecoach.activity.TixianAcivity;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile and money screens: profile and avatar, logout, my account, bind card, withdraw. */
public class ProfileMoneyJobsTest extends AppTestBase {

	/**
	 * Eleven digits for the phone and sixteen for the card; CARD without its first digit, fifteen
	 * digits, is the invalid card case.
	 */
	private static final String PHONE = "13800000000";
	private static final String CARD = "6222000011112222";

	@Before
	public void loggedIn() {
		// These keys are what the screens read as the current coach: userName is posted as
		// private_username and coachID as privatecoachid.
		save("userName", PHONE);
		save("coachID", "7");
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Main's avatar opens the profile, as the coach taps it. */
	private static ShadowActivity.IntentForResult openProfile(MainActivity main) {
		// The profile is opened for a result, so the returned IntentForResult both starts the
		// profile and later routes its result back to Main.
		main.findViewById(R.id.iv_main_headImg).performClick();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static int centre(ImageView view) {
		// The cast assumes the view holds a BitmapDrawable; the middle pixel avoids the edges, so
		// a 100 by 80 bitmap, for example, is sampled at (50, 40).
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void profileShowsInfoDownloadsAvatarAndUploadsNewOne() throws Exception {
		// A private_sex of 2 must display as 女; the other fields are shown as sent.
		reply("queryPrivate_coach_users.action", "{\"private_truename\":\"张三\",\"private_sex\":\"2\",\"private_username\":\""
				+ PHONE + "\",\"private_identification\":\"110101199001011234\",\"private_cartype\":\"捷达\","
				+ "\"private_carno\":\"京A12345\",\"space\":\"东城驾校\",\"private_logourl\":\"upload/logo7.jpg\"}");
		// The logo path is relative, so the profile must complete it against the server address
		// before downloading it.
		reply("upload/logo7.jpg", image(Color.RED, Bitmap.CompressFormat.JPEG));
		reply("modifyprivatecoachlogo.action", "1");
		MainActivity main = start(MainActivity.class);
		Activity profile = start(PersonInfoActivity.class, openProfile(main).intent);
		assertEquals(PHONE, form(request("queryPrivate_coach_users.action")).get("private_username"));
		await(() -> "张三".equals(text(profile, R.id.tv_personInfo_username)));
		assertEquals("女", text(profile, R.id.tv_personInfo_usersex));
		assertEquals(PHONE, text(profile, R.id.tv_personInfo_userPhone));
		assertEquals("110101199001011234", text(profile, R.id.tv_personInfo_userIDcard));
		assertEquals("捷达", text(profile, R.id.tv_personInfo_carType));
		assertEquals("京A12345", text(profile, R.id.tv_personInfo_carNum));
		assertEquals("东城驾校", text(profile, R.id.tv_personInfo_space));
		ImageView avatar = profile.findViewById(R.id.iv_personInfo_headUrl);
		assertEquals("GET", request("upload/logo7.jpg").getMethod());
		// The avatar is a JPEG, which is lossy, so the check accepts a strongly red centre rather
		// than an exact colour.
		await(() -> Color.red(centre(avatar)) > 200 && Color.blue(centre(avatar)) < 50);

		avatar.performClick();
		// Picking a blue image must upload it as a JPEG in privatecoachlogo together with the
		// coach's phone, and then toast success.
		pickFromAlbum(profile, Color.BLUE);
		Map<String, String> form = form(request("modifyprivatecoachlogo.action"));
		assertTrue(isJpeg(form.get("privatecoachlogo")));
		assertEquals(PHONE, form.get("private_username"));
		awaitToast("上传头像成功");
		// Main's shared avatar view must show the new picture too; comparing hex strings gives a
		// readable failure.
		assertEquals(Integer.toHexString(Color.BLUE), Integer.toHexString(centre(MainActivity.iv_headUrl)));
	}

	@Test
	public void unreadableProfileToastsAndLogoutClosesMain() throws Exception {
		// A body of 0 cannot be read as a profile, so the screen must toast and stay usable.
		reply("queryPrivate_coach_users.action", "0");
		MainActivity main = start(MainActivity.class);
		ShadowActivity.IntentForResult forResult = openProfile(main);
		Activity profile = start(PersonInfoActivity.class, forResult.intent);
		awaitToast("获取信息失败请重试!");
		profile.findViewById(R.id.btn_logout).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
		assertTrue(profile.isFinishing());
		// Handing the profile's result code and intent back to Main is what closes Main, so logout
		// leaves only the login screen.
		shadowOf(main).receiveResult(forResult.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void myAccountShowsMoneyAndWithdrawNeedsBoundCard() throws Exception {
		reply("getMonkeySomething.action", "{\"totalrevenue\":\"300\",\"withdrawCash\":\"100\",\"balance\":\"200\"}");
		reply("getprivatecoachBankMessage.action", "[{\"bank_number\":\"" + CARD + "\",\"name\":\"张三\"}]");
		// The screen is built with a controller so the test can later stop and restart the same
		// account screen.
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
		Activity account = controller.get();
		assertEquals("7", form(request("getMonkeySomething.action")).get("privatecoachid"));
		assertEquals("7", form(request("getprivatecoachBankMessage.action")).get("privatecoachid"));
		// The two requests can answer in either order, so the wait covers both the balance text
		// and the bound-card flag that the bank answer writes to preferences.
		await(() -> "200".equals(text(account, R.id.tv_account_Balance)) && SPUtils.readBoolean(account, "is_bind_card"));
		assertEquals("300", text(account, R.id.tv_account_totalrevenue));
		assertEquals("100", text(account, R.id.tv_account_withdrawCash));
		assertEquals(CARD, SPUtils.readString(account, "bank_card_num"));
		account.findViewById(R.id.btn_account_Tixian).performClick();
		assertEquals(TixianAcivity.class.getName(), nextStarted(account).getComponent().getClassName());

		reply("getprivatecoachBankMessage.action", "[]");
		// Coming back to the screen fetches the bank data again; an empty array must clear
		// is_bind_card.
		controller.pause().stop().restart().resume();
		await(() -> !SPUtils.readBoolean(account, "is_bind_card"));
		account.findViewById(R.id.btn_account_Tixian).performClick();
		// Without a bound card, the withdraw button only toasts and opens nothing.
		assertEquals("您还未绑定银行卡，请先绑定银行卡再使用提现功能！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindCardListsBanksChecksAndSubmits() throws Exception {
		reply("bankOfDeposit.action", "[{\"id\":\"1\",\"value\":\"icbc\",\"ps\":\"工商银行\"},{\"id\":\"2\",\"value\":\"abc\",\"ps\":\"农业银行\"}]");
		reply("bankCardBoundPrivateCoach.action", "1");
		Activity bind = start(BindCardActivity.class);
		assertEquals("GET", request("bankOfDeposit.action").getMethod());
		Spinner banks = bind.findViewById(R.id.spinner_bindBankCard_showBankName);
		await(() -> banks.getAdapter() != null);
		// Three items: a prompt in slot 0 followed by the two banks, so selection 1 is the first
		// bank.
		assertEquals(3, banks.getAdapter().getCount());
		assertEquals("请选择开户行", banks.getAdapter().getItem(0));
		type(bind, R.id.edit_bindCard_CardNumber, CARD);
		type(bind, R.id.edit_bindCard_cardName, "张三");
		// Validation runs in order: bank, then card format, then holder name; each failure toasts
		// and stops there.
		bind.findViewById(R.id.btn_bindCard_submitCardInfo).performClick();
		assertEquals("请选择开户行", ShadowToast.getTextOfLatestToast());
		banks.setSelection(1);
		// Idling lets the spinner's selection listener run before the next submit.
		shadowOf(Looper.getMainLooper()).idle();
		type(bind, R.id.edit_bindCard_CardNumber, CARD.substring(1));
		bind.findViewById(R.id.btn_bindCard_submitCardInfo).performClick();
		assertEquals("银行卡格式不正确", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.edit_bindCard_CardNumber, CARD);
		type(bind, R.id.edit_bindCard_cardName, "");
		bind.findViewById(R.id.btn_bindCard_submitCardInfo).performClick();
		assertEquals("请输入持卡人姓名", ShadowToast.getTextOfLatestToast());
		// Only the bank list request has reached the server, so none of the rejected submissions
		// was sent.
		assertEquals(1, server.getRequestCount());

		type(bind, R.id.edit_bindCard_cardName, "张三");
		bind.findViewById(R.id.btn_bindCard_submitCardInfo).performClick();
		Map<String, String> form = form(request("bankCardBoundPrivateCoach.action"));
		assertEquals("7", form.get("privatecoachid"));
		assertEquals("张三", form.get("name"));
		// The bank is sent by its ps text, not by its id or value.
		assertEquals("工商银行", form.get("bank_of_deposit"));
		assertEquals(CARD, form.get("bank_number"));
		await(bind::isFinishing);

		// With a bound card, the screen shows the saved number instead of the form, and its
		// complete button just closes it.
		SPUtils.saveBoolean(bind, "is_bind_card", true);
		save("bank_card_num", CARD);
		Activity bound = start(BindCardActivity.class);
		assertEquals("卡号：" + CARD, text(bound, R.id.tv_bindCard_showHavebind));
		bound.findViewById(R.id.btn_bindCard_complete).performClick();
		assertTrue(bound.isFinishing());
	}

	@Test
	public void withdrawChecksAmountAndShowsResults() throws Exception {
		save("bank_card_num", CARD);
		Activity withdraw = start(TixianAcivity.class);
		assertEquals(CARD, text(withdraw, R.id.tv_tixian_cardNum));
		// Empty and non-numeric amounts are each refused with a toast, and no request is made.
		withdraw.findViewById(R.id.btn_account_Tixian).performClick();
		assertEquals("请输入提现金额!", ShadowToast.getTextOfLatestToast());
		type(withdraw, R.id.edit_tixian_Moeney, "abc");
		withdraw.findViewById(R.id.btn_account_Tixian).performClick();
		assertEquals("请输入合法的金额!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());

		type(withdraw, R.id.edit_tixian_Moeney, "50");
		// Server codes 1, 2 and 3 each map to their own dialog message.
		String[][] results = { { "1", "提现成功！工作人员将会在2个工作日内汇至你的银行卡中！" },
				{ "2", "提现失败！未到规定的提现日期！" }, { "3", "提现失败！您的账户余额不足！" } };
		for (String[] result : results) {
			reply("withdrawDeposit.action", result[0]);
			withdraw.findViewById(R.id.btn_account_Tixian).performClick();
			Map<String, String> form = form(request("withdrawDeposit.action"));
			assertEquals("7", form.get("privatecoachid"));
			assertEquals("50", form.get("price"));
			assertEquals(CARD, form.get("bank_card"));
			// A dialog from the previous round stays the latest until a new one appears, so the
			// wait matches the message and not just the presence of a dialog.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& result[1].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		}
		// Whatever the result, the withdraw screen stays open.
		assertFalse(withdraw.isFinishing());
	}
}
