/*
 * Shows a newly pushed order from app.porder with an alert sound, then runs two one-second timers
 * that post to doActionHandler: one counts down TIME and then enables the grab button, and one
 * closes the screen after CLOSETIME ticks. Tapping grab cancels the close timer and posts a
 * GETORDER request. doResponse then swaps the content view for a success layout (student details
 * parsed from JSON) or a fail layout, playing a matching sound. From the success layout the coach
 * can dial the student, after a runtime CALL_PHONE check on API 23 and above.
 */
package com.dormemex.privatecoach.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ShowOrderInfoActivity extends SuperActivity {


	/**
	 * Seconds before grabbing is allowed, also shown on screen; ticks start after 1 s, so it goes
	 * 5→4→…→0 on the fifth tick, about 5 s in.
	 */
	private int TIME = 5;
	/**
	 * The finish happens on the tick that finds it already 0, so 15 ticks bring it to 0 and the
	 * 16th closes the screen, about 16 s after onCreate unless a grab cancels closeTimer.
	 */
	private int CLOSETIME = 15;
	private Timer mTimer;
	private Timer closeTimer;
	private TextView tv_pushOrder_time;
	private Button btn_pushOrder_getOrder;
	private MediaPlayer mp;
	/**
	 * Replaced by "Username" from the success response; the default "0" fails the 11-character
	 * check in onClick.
	 */
	private String phoneNum = "0";
	private Activity context=this;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加载音频
		mp = MediaPlayer.create(ShowOrderInfoActivity.this, R.raw.haveorder);
		// Each later sound releases this player before creating the next, and onDestroy releases
		// whichever is current.
		mp.start();

		// 加载界面
		setContentView(R.layout.activity_pushorder);

		// Must follow setContentView, because it looks up views in that layout.
		initUi();

		// 设置定时器
		mTimer = new Timer();
		setTimerTask();

		// 设置超时关闭
		closeTimer = new Timer();
		setTimerCloseTask();

	}

	private void setTimerTask() {
		// TimerTask runs on the timer's own thread, so it only posts what=1 to the handler, which
		// updates views on the main thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				doActionHandler.sendMessage(message);
			}
		}, 1000, 1000);
	}

	private void setTimerCloseTask() {
		// A separate Timer sends what=2, so grabbing can cancel the auto-close without touching
		// the countdown.
		closeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				doActionHandler.sendMessage(message);
			}
		}, 1000, 1000);
	}

	private void initUi() {
		TextView tv_date = (TextView) findViewById(R.id.tv_pushorder_date);
		TextView tv_startTime = (TextView) findViewById(R.id.tv_pushorder_startTime);
		TextView tv_hours = (TextView) findViewById(R.id.tv_pushorder_hour);
		tv_date.setText(app.porder.startDate);
		// Drops the first 11 characters; a value shorter than 11 throws
		// StringIndexOutOfBoundsException during onCreate.
		String startTime = app.porder.plan_begin_time.substring(11,
				app.porder.plan_begin_time.length());
		tv_startTime.setText(startTime);
		tv_hours.setText(app.porder.plan_hours);
		tv_pushOrder_time = (TextView) findViewById(R.id.tv_pushOrder_time);
		tv_pushOrder_time.setText(TIME + "");
		btn_pushOrder_getOrder = (Button) findViewById(R.id.btn_pushOrder_GetOrder);
		ImageView iv_close = (ImageView) findViewById(R.id.iv_pushOrder_close);
		// The grab button gets no listener here, so taps do nothing until canOrderClick attaches
		// one.
		iv_close.setOnClickListener(this);
	}

	/**
	 * 5秒过后可以抢单
	 */
	private void canOrderClick() {
		// Stops the countdown ticks; a cancelled Timer cannot be rescheduled.
		mTimer.cancel();
		btn_pushOrder_getOrder.setBackgroundResource(R.drawable.bg_button_canuse);
		btn_pushOrder_getOrder.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// btn_submit exists only in the success layout.
		case R.id.btn_submit:
			startActivity(new Intent(ShowOrderInfoActivity.this,AllOrderActivity.class));
			finish();
			break;

		case R.id.iv_pushOrder_close:
			finish();
			break;
		case R.id.btn_pushOrder_GetOrder:
			getOrder();
			// Keeps the result screen from being closed by the 16-second timer; it is not
			// restarted if the request fails.
			closeTimer.cancel();
			break;
		case R.id.tv_pushorder_phone:
			if (phoneNum.length()==11) {
				// From API 23, CALL_PHONE must be granted at runtime before ACTION_CALL can start.
				if (Build.VERSION.SDK_INT>=23){
					checkPermission();
				}else{
					callPhone();
				}

			}else{
				showToast("电话格式不正确");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both timers are cancelled here even if cancelled earlier; Timer.cancel on a cancelled
		// timer has no further effect.
		mTimer.cancel();
		closeTimer.cancel();
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * 抢单
	 */
	private void getOrder() {
		AppTools.ShowProgressDialog(this, "提示", "努力拼抢中");

		// The activity is passed as the callback; its doResponse and doError below each cancel the
		// progress dialog shown above.
		netThread = new WebServicesThread(
				RequestCommand.GETORDER,
				RequestMethodName.GETORDER,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("orderid",app.porder.orderid),
						new OkHttpClientManager.Param("coachid", SPUtils.readString(this, "coachID")) },
				this, RequestCommand.typePost);
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		AppTools.CancelProgressDialog();
		showToast("网络异常");
	}

	private void getOrderSucess(String response) {
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(ShowOrderInfoActivity.this,
				R.raw.getordercomplete);
		mp.start();
		LayoutInflater inflater = LayoutInflater.from(ShowOrderInfoActivity.this);
		// Inflated with no parent and installed only at the end by setContentView, so listeners
		// are attached through pushSucess rather than the activity's findViewById.
		View pushSucess = inflater.inflate(R.layout.activity_pushorder_sucess,
				null);
		ImageView iv_close = (ImageView) pushSucess	.findViewById(R.id.iv_pushOrder_close);
		iv_close.setOnClickListener(this);
		TextView tv_date = (TextView) pushSucess.findViewById(R.id.tv_pushorder_date);
		TextView tv_startTime = (TextView) pushSucess.findViewById(R.id.tv_pushorder_startTime);
		TextView tv_hours = (TextView) pushSucess	.findViewById(R.id.tv_pushorder_hour);
		TextView tv_studentName = (TextView) pushSucess	.findViewById(R.id.tv_pushorder_student);
		TextView tv_phone = (TextView) pushSucess .findViewById(R.id.tv_pushorder_phone);
		tv_phone.setOnClickListener(this);
		Button btn_submit = (Button) pushSucess .findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		// 更新UI
		JSONObject jObj;
		try {
			jObj = new JSONObject(response);
			tv_studentName.setText(jObj.getString("Nickname"));
			tv_date.setText(jObj.getString("StartDate"));
			phoneNum=jObj.getString("Username");
			tv_phone.setText(phoneNum);
			tv_hours.setText(jObj.getString("plan_hours"));
			// Only the hour comes from the time; the zeros are literal, so a local time of
			// 14:37:12 shows "14:00:00". plan_begin_time must be decimal epoch milliseconds.
			SimpleDateFormat sf=new SimpleDateFormat("HH:00:00");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Long.valueOf(jObj.getString("plan_begin_time")));
			String planBeginTime = sf.format(calendar.getTime());
			tv_startTime.setText(planBeginTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ShowOrderInfoActivity.this.setContentView(pushSucess);
	}

	private void getOrderFail() {
		if (mp != null) {
			mp.release();
		}
		mp = MediaPlayer.create(ShowOrderInfoActivity.this, R.raw.failorder);
		mp.start();
		LayoutInflater inflater = LayoutInflater.from(ShowOrderInfoActivity.this);
		View pushFail = inflater.inflate(R.layout.activity_pushorder_fail, null);
		ImageView iv_close = (ImageView) pushFail.findViewById(R.id.iv_pushOrder_close);
		iv_close.setOnClickListener(this);
		ShowOrderInfoActivity.this.setContentView(pushFail);
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.GETORDER:
			// More than 5 characters is taken as success JSON, exactly "2" as a lost grab;
			// anything else only shows a toast, leaving the grab button active.
			if (response.length() > 5) {
				getOrderSucess(response);
			} else if ("2".equals(response)) {
				getOrderFail();
			}else {
				showToast("网络错误!");
			}
			break;
		default:
			break;
		}

	}



	/**
	 * Created without a Looper, so it binds to the thread constructing the activity, the main
	 * thread, where view updates are allowed.
	 */
	private Handler doActionHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				TIME--;
				// On the fifth tick TIME reaches 0, the number is cleared and the grab button is
				// enabled.
				if (TIME != 0) {
					tv_pushOrder_time.setText(TIME + "");
				} else {
					tv_pushOrder_time.setText("");
					canOrderClick();
				}

				break;

			case 2:
				if (CLOSETIME != 0) {
					CLOSETIME--;
				} else {
					finish();
				}
				break;

			}

		};
	};

	private void checkPermission() {

		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {

			// 需要显示说明时先提示，再请求权限
			if (ActivityCompat.shouldShowRequestPermissionRationale(context,
					Manifest.permission.CALL_PHONE)) {
				showToast("拨打学员电话需要电话权限");
			}

			// The result arrives asynchronously in onRequestPermissionsResult with request code
			// 200.
			ActivityCompat.requestPermissions(context,
					new String[]{Manifest.permission.CALL_PHONE},
					MY_PERMISSIONS_REQUEST_CALL_PHONE);

			// 结果在 onRequestPermissionsResult 中返回
		} else {
			callPhone();
		}

	}

	private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 200;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CALL_PHONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			}
			return;
		}

	}

	private void callPhone() {
		// ACTION_CALL places the call directly rather than opening the dialer, which is why
		// CALL_PHONE is needed.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNum));
		startActivity(intent);
	}




}
