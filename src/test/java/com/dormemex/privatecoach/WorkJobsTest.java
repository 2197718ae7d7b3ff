/*
 * Drives the coach's daily flow: going online on Main, receiving push broadcasts that open the
 * grab prompt or a paid order, listing today's and all orders, and starting and ending practice.
 * Server answers are set as JSON bodies: order() builds a list row and orderInfo() a detail
 * answer, both for order 9 with coach 7 and a start time of 14:00 today. The helpers chain
 * together: online() goes through main(), grabPrompt() needs an online Main, and details() opens
 * order 9 from the all-orders list, which also makes it BEApplication.order for later screens.
 * Calls to the student are checked both for the re-asked permission and for the dialled number.
 */
package com.dormemex.privatecoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dormemex.privatecoach.activity.AllOrderActivity;
import com.dormemex.privatecoach.activity.EndStudyActiviy;
import com.dormemex.privatecoach.activity.HistoryOrderInfoActivity;
import com.dormemex.privatecoach.activity.MainActivity;
import com.dormemex.privatecoach.activity.PayInfoActivity;
import com.dormemex.privatecoach.activity.ShowOrderInfoActivity;
import com.dormemex.privatecoach.activity.StartStudyActivity;
import com.dormemex.privatecoach.activity.TodayOrderActivity;
import com.dormemex.privatecoach.utils.SPUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The work screens: main, pushes, order lists and details, practice. Quitting is in BuildTest. */
public class WorkJobsTest extends AppTestBase {

	/**
	 * Eleven digits passes the phone check; the ten-digit number used in
	 * orderDetailsShowRunningTimerAndRefuseBadNumber is refused.
	 */
	private static final String STUDENT = "13900000000";
	/**
	 * A push with mark 1 opens the grab prompt, and its date and time fields are shown as sent.
	 */
	private static final String NEW_ORDER = "{\"mark\":1,\"orderid\":\"9\",\"plan_hours\":\"2\","
			+ "\"plan_begin_time\":\"2026-12-16 14:00:00\",\"StartDate\":\"2026-12-16\"}";

	private static long today(int hour) {
		// Gives today's date at the given hour with minutes and seconds zeroed; today(14), for
		// example, is 14:00:00 today in the default time zone, returned as epoch milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static String order(String state) {
		// plan_begin_time is sent as epoch milliseconds, which the list formats to a date.
		return "{\"id\":\"9\",\"studentid\":\"3\",\"private_coachid\":\"7\",\"plan_hours\":\"2\",\"plan_begin_time\":\""
				+ today(14) + "\",\"nickname\":\"李四\",\"plan_subject\":\"2\",\"space\":\"东城驾校\",\"state\":\"" + state
				+ "\",\"begin_time\":\"\",\"end_time\":\"\",\"place_order_time\":\"\",\"private_cartypeid\":\"5\","
				+ "\"voucher_price\":\"0\",\"price\":\"150\",\"ifpj\":\"0\",\"private_truename\":\"张教练\",\"remark\":\"\",\"startDate\":\"\"}";
	}

	private static String orderInfo(String state, String phone) {
		// The detail answer uses capitalised Nickname and Username keys, unlike the list rows.
		return "{\"id\":\"9\",\"plan_hours\":\"2\",\"plan_begin_time\":\"" + today(14) + "\",\"Nickname\":\"李四\",\"Username\":\""
				+ phone + "\",\"state\":\"" + state + "\",\"price\":\"150\",\"begin_time\":\"\"}";
	}

	/** Delivers a push as the push service's broadcast to PushReceiver. */
	private static void push(String payload) {
		// The broadcast carries the payload as bytes plus task and message ids; idling the main
		// looper lets the receiver run before the caller checks what it started.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.privatecoach")
				.putExtra("action", 10001).putExtra("payload", payload.getBytes())
				.putExtra("taskid", "t1").putExtra("messageid", "m1"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity main() {
		// The stored phone is posted as phone when going online; the extras give Main the name to
		// show and an empty avatar url.
		save("userName", "13800000000");
		save("coachID", "7");
		return start(MainActivity.class, new Intent().putExtra("userName", "张教练").putExtra("imgUrl", ""));
	}

	private MainActivity online() throws Exception {
		reply("private_coach_online.action", "1");
		MainActivity main = main();
		// The first tap goes online; the wait ends when the state label changes after the server
		// answers 1.
		main.findViewById(R.id.btn_submit).performClick();
		await(() -> "工作中".equals(text(main, R.id.tv_main_state)));
		return main;
	}

	/** The grab prompt that a new-order push opens, once its countdown lets the coach grab. */
	private ShowOrderInfoActivity grabPrompt(MainActivity main) throws Exception {
		push(NEW_ORDER);
		// The prompt is started from Main, which is why a Main is passed in and then checked for
		// its next intent.
		Intent prompt = nextStarted(main);
		assertEquals(ShowOrderInfoActivity.class.getName(), prompt.getComponent().getClassName());
		return start(ShowOrderInfoActivity.class, prompt);
	}

	/** After the coach once denied calls, a tap on the phone asks for the permission again. */
	private static void assertCallAskedAgainAfterDenial(Activity activity, int phone) {
		// A rationale flag of true is how an earlier denial looks, so the tap must request
		// CALL_PHONE again rather than dial.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		activity.findViewById(phone).performClick();
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	private static ListView list(Activity activity) throws Exception {
		// The adapter appears once the list data has arrived, so waiting for it also waits for the
		// request.
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pullListViev_TodayOrder)).getRefreshableView();
		await(() -> list.getAdapter() != null);
		return list;
	}

	/** Opens the first order of all orders, as a tap on its row does. */
	private ActivityController<HistoryOrderInfoActivity> details(String state, String phone) throws Exception {
		reply("privateCoach_OrderList.action", "[" + order(state) + "]");
		reply("privateCoach_OrderListmess.action", orderInfo(state, phone));
		Activity all = start(AllOrderActivity.class);
		ListView list = list(all);
		// Position 0 holds the pull-to-refresh header, so the first order is at position 1; the
		// click starts the details screen, built here with a controller so tests can restart it.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		return Robolectric.buildActivity(HistoryOrderInfoActivity.class, nextStarted(all)).setup();
	}

	@Test
	public void mainShowsCoachAndGoesOnlineAndOffline() throws Exception {
		MainActivity main = online();
		assertEquals("张教练", text(main, R.id.tv_main_userName));
		assertNotNull(((ImageView) main.findViewById(R.id.iv_main_headImg)).getDrawable());
		Map<String, String> form = form(request("private_coach_online.action"));
		// Going online posts the stored phone, workstate 1 and the push client id, which must not
		// be empty.
		assertEquals("13800000000", form.get("phone"));
		assertEquals("1", form.get("workstate"));
		assertEquals(PushManager.getInstance().getClientid(main), form.get("cid"));
		assertFalse(form.get("cid").isEmpty());
		assertEquals("下线休息", text(main, R.id.btn_submit));

		main.findViewById(R.id.btn_submit).performClick();
		// The second tap posts workstate 2 and flips both labels back.
		assertEquals("2", form(request("private_coach_online.action")).get("workstate"));
		await(() -> "休息中".equals(text(main, R.id.tv_main_state)));
		assertEquals("上线接单", text(main, R.id.btn_submit));

		// An answer of 0 counts as a failure: a toast, and the state label stays as it was.
		reply("private_coach_online.action", "0");
		main.findViewById(R.id.btn_submit).performClick();
		awaitToast("网络错误");
		assertEquals("休息中", text(main, R.id.tv_main_state));
	}

	@Test
	public void newOrderPushOpensGrabPromptAndWonOrderLeadsToAllOrders() throws Exception {
		ShowOrderInfoActivity prompt = grabPrompt(online());
		assertEquals("2026-12-16", text(prompt, R.id.tv_pushorder_date));
		assertEquals("14:00:00", text(prompt, R.id.tv_pushorder_startTime));
		assertEquals("2", text(prompt, R.id.tv_pushorder_hour));
		// The countdown starts at 5, and grabbing is tried only after it has emptied.
		assertEquals("5", text(prompt, R.id.tv_pushOrder_time));
		await(() -> text(prompt, R.id.tv_pushOrder_time).isEmpty());
		reply("private_coach_GrabASingle.action", "{\"Nickname\":\"李四\",\"StartDate\":\"2026-12-16\",\"Username\":\""
				+ STUDENT + "\",\"plan_hours\":\"2\",\"plan_begin_time\":\"" + today(14) + "\"}");
		prompt.findViewById(R.id.btn_pushOrder_GetOrder).performClick();
		Map<String, String> form = form(request("private_coach_GrabASingle.action"));
		assertEquals("9", form.get("orderid"));
		assertEquals("7", form.get("coachid"));
		// A won grab swaps in a layout with the student's name and phone, so the wait is for that
		// view to exist.
		await(() -> prompt.findViewById(R.id.tv_pushorder_student) != null);
		assertEquals("李四", text(prompt, R.id.tv_pushorder_student));
		assertEquals(STUDENT, text(prompt, R.id.tv_pushorder_phone));
		assertEquals("14:00:00", text(prompt, R.id.tv_pushorder_startTime));
		assertCallAskedAgainAfterDenial(prompt, R.id.tv_pushorder_phone);
		// Confirming leads to all orders and closes the prompt.
		prompt.findViewById(R.id.btn_submit).performClick();
		assertEquals(AllOrderActivity.class.getName(), nextStarted(prompt).getComponent().getClassName());
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void lostOrderShowsLostPage() throws Exception {
		ShowOrderInfoActivity prompt = grabPrompt(online());
		await(() -> text(prompt, R.id.tv_pushOrder_time).isEmpty());
		// An answer of 2 is a lost grab: the grab button and student view disappear and a close
		// icon remains.
		reply("private_coach_GrabASingle.action", "2");
		prompt.findViewById(R.id.btn_pushOrder_GetOrder).performClick();
		await(() -> prompt.findViewById(R.id.btn_pushOrder_GetOrder) == null);
		assertNull(prompt.findViewById(R.id.tv_pushorder_student));
		assertNotNull(prompt.findViewById(R.id.iv_pushOrder_close));
	}

	@Test
	public void ungrabbedPromptClosesItselfAndForgedOrOfflinePushOpensNothing() throws Exception {
		MainActivity main = online();
		// A broadcast on Main's own message action with the same payload opens nothing; only the
		// push-service broadcast does.
		main.sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION).putExtra(MainActivity.KEY_MESSAGE, NEW_ORDER));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted(main));
		ShowOrderInfoActivity prompt = grabPrompt(main);
		// Left alone, the prompt closes itself; the longer timeout covers its countdown.
		await(() -> prompt.isFinishing(), 25000);
		main.findViewById(R.id.btn_submit).performClick();
		await(() -> "休息中".equals(text(main, R.id.tv_main_state)));
		// Once Main is offline, the same push opens nothing.
		push(NEW_ORDER);
		assertNull(nextStarted(main));
	}

	@Test
	public void paymentPushOpensPaidOrderAndCallsStudent() throws Exception {
		reply("privateCoach_OrderListmess.action", orderInfo("4", STUDENT));
		Application app = RuntimeEnvironment.getApplication();
		// A push with mark 3 and an order id opens the paid order from the application context
		// rather than from an activity.
		push("{\"mark\":3,\"orderid\":\"9\"}");
		Intent pay = shadowOf(app).getNextStartedActivity();
		assertEquals(PayInfoActivity.class.getName(), pay.getComponent().getClassName());
		Activity info = start(PayInfoActivity.class, pay);
		assertEquals("9", form(request("privateCoach_OrderListmess.action")).get("orderid"));
		// State 4 must show the paid label, and a price of 150 shows as 150元.
		await(() -> "已经付款".equals(text(info, R.id.tv_orderInfo_orderState)));
		assertEquals("150元", text(info, R.id.tv_orderInfo_payMoney));
		assertCallAskedAgainAfterDenial(info, R.id.iv_orderInfo_callPhone);
		// With the permission granted, the tap dials at once with ACTION_CALL to the student's
		// number.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		info.findViewById(R.id.iv_orderInfo_callPhone).performClick();
		Intent call = nextStarted(info);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + STUDENT, call.getDataString());
	}

	@Test
	public void todayOrdersListRowsAndOpenDetails() throws Exception {
		save("coachID", "7");
		// Two rows with states 2 and 7; with the header at position 0 they sit at positions 1 and
		// 2.
		reply("privateCoach_OrderListToDay.action", "[" + order("2") + "," + order("7") + "]");
		Activity today = start(TodayOrderActivity.class);
		assertEquals("7", form(request("privateCoach_OrderListToDay.action")).get("coachid"));
		ListView list = list(today);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("李四", text(row, R.id.tv_username));
		// Only the date part of the epoch start time is shown, formatted yyyy-MM-dd, and a
		// plan_hours of 2 becomes 2小时.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(today(14)), text(row, R.id.tv_yuyueDate));
		assertEquals("2小时", text(row, R.id.tv_yuyueTime));
		assertEquals("正在练车", text(row, R.id.tv_orderState));
		list.performItemClick(row, 2, 2);
		assertEquals(HistoryOrderInfoActivity.class.getName(), nextStarted(today).getComponent().getClassName());
		// Tapping a row makes its order the shared current order, here the one with state 7.
		assertEquals("7", BEApplication.order.state);
	}

	@Test
	public void allOrdersOpenDetailsOrToastWhenNone() throws Exception {
		save("coachID", "7");
		// State 3 must show the practice-ended label.
		ActivityController<HistoryOrderInfoActivity> details = details("3", STUDENT);
		assertEquals("7", form(request("privateCoach_OrderList.action")).get("coachid"));
		await(() -> "练车结束".equals(text(details.get(), R.id.tv_orderInfo_orderState)));
		// An empty list must toast instead of showing rows.
		reply("privateCoach_OrderList.action", "[]");
		start(AllOrderActivity.class);
		awaitToast("暂无订单信息");
	}

	@Test
	public void orderDetailsStartAndEndPractice() throws Exception {
		ActivityController<HistoryOrderInfoActivity> details = details("2", STUDENT);
		HistoryOrderInfoActivity activity = details.get();
		await(() -> "已经接单".equals(text(activity, R.id.tv_orderInfo_orderState)));
		assertCallAskedAgainAfterDenial(activity, R.id.iv_orderInfo_callPhone);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_orderInfo_start).getVisibility());
		// beginDriving answers with the start time, which must be saved as startDate for the
		// practice screen.
		reply("beginDriving.action", "2026-12-15 11:30:00");
		activity.findViewById(R.id.iv_orderInfo_start).performClick();
		confirmDialog();
		assertEquals("9", form(request("beginDriving.action")).get("orderid"));
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(StartStudyActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertEquals("2026-12-15 11:30:00", SPUtils.readString(activity, "startDate"));

		// Bringing the details back reads the order again, which is now shown as in practice.
		details.pause().stop().restart().resume();
		assertEquals("正在练车", text(activity, R.id.tv_orderInfo_orderState));
		reply("endDriving.action", "{\"time\":\"2026-12-15 12:45:00\",\"price\":\"150\"}");
		activity.findViewById(R.id.btn_orderInfo_end).performClick();
		confirmDialog();
		assertEquals("9", form(request("endDriving.action")).get("orderid"));
		await(activity::isFinishing);
		Intent summary = nextStarted(activity);
		assertEquals(EndStudyActiviy.class.getName(), summary.getComponent().getClassName());
		String info = text(start(EndStudyActiviy.class, summary), R.id.tv_endstudy_info);
		// The summary text must include the total minutes and the price.
		assertTrue(info, info.contains("共计76分钟") && info.contains("150元"));
	}

	@Test
	public void orderDetailsShowRunningTimerAndRefuseBadNumber() throws Exception {
		// These three keys describe a timer started 90 seconds ago for order 9: now minus 90000 ms
		// reads 00:01:30, so the running text starts with 00:01:3 for the next ten seconds.
		SPUtils.saveBoolean(RuntimeEnvironment.getApplication(), "IS_SAVE_TAG", true);
		save("save_time_tag", String.valueOf(Calendar.getInstance().getTimeInMillis() - 90000));
		save("SAVE_TIME_ORDERID", "9");
		// The ten-digit phone is one digit short, and the call button must refuse it with a toast.
		HistoryOrderInfoActivity activity = details("7", "1390000000").get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_time).getVisibility());
		await(() -> text(activity, R.id.tv_orderInfo_backTime).startsWith("00:01:3"));
		await(() -> "正在练车".equals(text(activity, R.id.tv_orderInfo_orderState)));
		activity.findViewById(R.id.iv_orderInfo_callPhone).performClick();
		assertEquals("电话格式不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void practiceTimerCountsAndEndOpensSummary() throws Exception {
		// Opening details first makes order 9 the current order, which the practice screen saves
		// as SAVE_TIME_ORDERID.
		details("2", STUDENT);
		save("startDate", "2026-12-15 11:30:00");
		Activity practice = start(StartStudyActivity.class);
		// Waiting for two consecutive ticks shows that the timer keeps counting each second.
		await(() -> "00:00:01".equals(text(practice, R.id.tv_orderinfo_timer)));
		await(() -> "00:00:02".equals(text(practice, R.id.tv_orderinfo_timer)));
		assertEquals("9", SPUtils.readString(practice, "SAVE_TIME_ORDERID"));
		reply("endDriving.action", "{\"time\":\"2026-12-15 12:00:00\",\"price\":\"150\"}");
		practice.findViewById(R.id.btn_end).performClick();
		confirmDialog();
		assertEquals("9", form(request("endDriving.action")).get("orderid"));
		await(() -> shadowOf(practice).peekNextStartedActivity() != null);
		assertEquals(EndStudyActiviy.class.getName(), nextStarted(practice).getComponent().getClassName());
		// Ending practice clears IS_SAVE_TAG, the flag that
		// orderDetailsShowRunningTimerAndRefuseBadNumber sets to get a running timer on the
		// details screen.
		assertFalse(SPUtils.readBoolean(practice, "IS_SAVE_TAG"));
	}

	@Test
	public void summaryCompleteClosesOrderScreensBackToMain() throws Exception {
		// Main, all orders, details and practice are stacked below the summary, as they would be
		// after a full practice.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		reply("privateCoach_OrderList.action", "[" + order("2") + "]");
		ActivityController<AllOrderActivity> all = Robolectric.buildActivity(AllOrderActivity.class).setup();
		ActivityController<HistoryOrderInfoActivity> details = Robolectric.buildActivity(HistoryOrderInfoActivity.class).setup();
		ActivityController<StartStudyActivity> practice = Robolectric.buildActivity(StartStudyActivity.class).setup();
		Activity summary = start(EndStudyActiviy.class);
		// Completing closes the summary itself straight away.
		summary.findViewById(R.id.btn_complate).performClick();
		assertTrue(summary.isFinishing());
		for (ActivityController<?> below : new ActivityController<?>[] { practice, details, all }) {
			// Each screen below is brought back in stack order, top first, and must finish on
			// return, while Main must not.
			below.pause().stop().restart().resume();
			assertTrue(below.get().isFinishing());
		}
		main.pause().stop().restart().resume();
		assertFalse(main.get().isFinishing());
	}
}
