/*
 * Shows the order held in app.order, reloads it from the server, and lets the coach call the
 * student and start or end a practice session. onCreate builds the views and posts an ORDERINFO
 * request; replies arrive in doResponse by command byte, where a fresh order replaces app.order
 * and initData and showOrderStatue redraw the screen. A running session is restored from three
 * SPUtils keys (IS_SAVE_TAG, save_time_tag, SAVE_TIME_ORDERID): a Timer adds one second per tick
 * and a Handler turns the count into a clock. Ending a session cancels the timer, clears those
 * keys and moves on to EndStudyActiviy.
 */
package com.dormemex.privatecoach.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.bean.OrderBean;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.Response;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HistoryOrderInfoActivity extends SuperActivity {
	/**
	 * Typed reference to this activity, passed as the context argument of every WebServicesThread
	 * and permission call.
	 */
	private HistoryOrderInfoActivity context = this;
	private TextView tv_orderid, tv_planStartTime, tv_hours, tv_studentName,
			tv_userPhone, tv_orderState, tv_payMoney;
	private ImageView iv_callPhone, iv_start;
	private Button btn_end;
	private FrameLayout frameLayout;
	private LinearLayout linear_payMoney, linear_time;

	private TextView tv_timer;
	private Timer timer;
	/**
	 * Elapsed seconds of the running session; null until showTimeCount finds a saved start time,
	 * raised by the Timer thread and read by the Handler.
	 */
	private Long haveStudy;

	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderinfo);
		initUI();
	}

	private void initUI() {
		initBackButton();
		initTitle("详细信息");

		tv_orderid = (TextView) findViewById(R.id.tv_orderInfo_orderid);
		tv_planStartTime = (TextView) findViewById(R.id.tv_orderInfo_planStartDate);
		tv_hours = (TextView) findViewById(R.id.tv_orderInfo_hours);
		tv_studentName = (TextView) findViewById(R.id.tv_orderInfo_studentName);
		tv_userPhone = (TextView) findViewById(R.id.tv_orderInfo_userPhone);
		tv_orderState = (TextView) findViewById(R.id.tv_orderInfo_orderState);

		iv_callPhone = (ImageView) findViewById(R.id.iv_orderInfo_callPhone);
		iv_start = (ImageView) findViewById(R.id.iv_orderInfo_start);
		btn_end = (Button) findViewById(R.id.btn_orderInfo_end);

		// Runs before getOrderinfo, so it compares the saved order id with the app.order set
		// before this screen opened.
		showTimeCount();

		iv_callPhone.setOnClickListener(this);
		iv_start.setOnClickListener(this);
		btn_end.setOnClickListener(this);

		frameLayout = (FrameLayout) findViewById(R.id.frameLayout_call);

		tv_payMoney = (TextView) findViewById(R.id.tv_orderInfo_payMoney);
		linear_payMoney = (LinearLayout) findViewById(R.id.linear_payMoney);

		getOrderinfo();
	}

	private void showTimeCount() {
		linear_time = (LinearLayout) findViewById(R.id.linear_time);
		// The clock shows only when a session was saved and it belongs to this order; an empty
		// saved time leaves linear_time as the layout or an earlier call left it.
		if (SPUtils.readBoolean(HistoryOrderInfoActivity.this, "IS_SAVE_TAG") == true) {
			String time = SPUtils.readString(HistoryOrderInfoActivity.this, "save_time_tag");
			if (!"".equals(time)) {
				if (app.order.id.equals(SPUtils.readString(HistoryOrderInfoActivity.this, "SAVE_TIME_ORDERID"))) {
					linear_time.setVisibility(View.VISIBLE);
					tv_timer = (TextView) findViewById(R.id.tv_orderInfo_backTime);

					Calendar calendar = Calendar.getInstance();
					Long nowTime = calendar.getTimeInMillis();
					Long saveTime = Long.valueOf(time);

					// Integer division drops the milliseconds: saved 1,000,000 and now 1,065,500
					// give 65 seconds.
					haveStudy = (nowTime - saveTime) / 1000/*
															 * 转化成秒
															 */;

					// onRestart calls this method again; without cancelling, two timers would each
					// add a second per tick.
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();// 实例化Timer类
					// Zero delay means the first tick fires at once, so a count of 65 is first
					// shown as 66.
					timer.schedule(new TimerTask() {
						public void run() {
							synchronized (this) {
								haveStudy++;
								handler.sendEmptyMessage(0);
							}

						};
					}, 0, 1000);// 每秒刷新一次
				} else {
					linear_time.setVisibility(View.GONE);
				}
			}
		} else {
			linear_time.setVisibility(View.GONE);
		}
	}

	/**
	 * Built on the main thread as a field initializer, so handleMessage runs there and may touch
	 * tv_timer. Example: 3725 seconds gives h=1, m=2, s=5 and shows "01:02:05"; past 99 hours the
	 * hour part just grows wider.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Long h = haveStudy / 3600;
			Long m = (haveStudy % 3600) / 60;
			Long s = haveStudy % 60;
			String hh = h < 10 ? "0" + h : String.valueOf(h);
			String mm = m < 10 ? "0" + m : String.valueOf(m);
			String ss = s < 10 ? "0" + s : String.valueOf(s);
			tv_timer.setText(hh + ":" + mm + ":" + ss);
		};
	};

	private void initData() {
		Calendar calendar = Calendar.getInstance();
		// plan_begin_time is epoch milliseconds held as a string; a non-numeric value throws here,
		// and the catch in doResponse swallows it before any field is set.
		calendar.setTimeInMillis(Long.valueOf(app.order.plan_begin_time));
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

		tv_orderid.setText(app.order.id);
		tv_planStartTime.setText(sf.format(calendar.getTime()));
		tv_hours.setText(app.order.plan_hours + "小时");
		tv_studentName.setText(app.order.nickname);
		tv_userPhone.setText(app.order.username);

		showOrderStatue();
	}

	/***
	 * 根据状态值显示不同的界面
	 */
	private void showOrderStatue() {
		// state is parsed as an int; a value matching no case leaves every view as it was.
		switch (Integer.parseInt(app.order.state)) {
		case OrderBean.NOONERECEVING:
			tv_orderState.setText("无人接单");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.COACHRECEVING:
			tv_orderState.setText("已经接单");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			iv_start.setVisibility(View.VISIBLE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.HAVINGCLOSE:
			tv_orderState.setText("交易关闭");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.STUDTYING:
			tv_orderState.setText("正在练车");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.VISIBLE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.HAVINGEND:
			tv_orderState.setText("练车结束");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(app.order.price + "元");
			break;
		case OrderBean.ZHIFUBAO:
			tv_orderState.setText("已经付款");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(app.order.price + "元");
			break;
		case OrderBean.WEIXIN:
			tv_orderState.setText("已经付款");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			iv_start.setVisibility(View.GONE);
			btn_end.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(app.order.price + "元");
			break;
		default:
			break;
		}
	}

	/**
	 * 获取订单详细信息
	 */
	private void getOrderinfo() {
		AppTools.ShowProgressDialog(this, "提示", "正在加载中...");
		// The dialog opened above is closed in doResponse or doError.
		netThread = new WebServicesThread(RequestCommand.ORDERINFO,
				RequestMethodName.ORDERINFO,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("orderid",
						app.order.id) }, context, RequestCommand.typePost);
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		try {
			switch (command) {
			case RequestCommand.ORDERINFO:// 接收订单详细信息
				// Replies of five characters or fewer are treated as a failed load.
				if (response.length() > 5) {
					app.order = Response.parseOrderInfo(response);
					initData();
				} else {
					showToast("网络异常");
				}
				break;
			case RequestCommand.STARTSTUDY://开始练车
				// A reply of "0" means failure; any other reply of one or two characters is
				// ignored without a message.
				if(("0").equals(response)){
					showToast("网络异常");
				}else{
					if(response.length()>2){
						// The state is set locally so onResume shows the end button when the user
						// comes back from StartStudyActivity.
						app.order.state = String.valueOf(OrderBean.STUDTYING);
						app.CHANGECODE = 1;
						SPUtils.saveString(context, "startDate", response);
						changeActivity(StartStudyActivity.class);
					}
				}
				break;
			case RequestCommand.ENDSTUDY://结束练车
				// Clearing the three keys hides the clock in showTimeCount and lets the start
				// dialog begin a new session.
				if(response.length()>2){
					if (timer != null) {
						timer.cancel();
					}
					SPUtils.saveBoolean(HistoryOrderInfoActivity.this, "IS_SAVE_TAG",false);
					SPUtils.saveString(HistoryOrderInfoActivity.this, "save_time_tag","");
					SPUtils.saveString(HistoryOrderInfoActivity.this, "SAVE_TIME_ORDERID","");
					
					app.CHANGECODE = 1;
					app.order.state = String.valueOf(OrderBean.HAVINGEND);
					// The reply must be JSON with "time" and "price"; if not, the exception
					// reaches the catch below after the keys are cleared and the state is changed,
					// and the screen stays open.
					JSONObject obj = new JSONObject(response);
					app.order.end_time = obj.getString("time");
					app.order.price = obj.getString("price");
					finish();
					changeActivity(EndStudyActiviy.class);
				}else{
					showToast("网络错误,请稍后重试");
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		AppTools.CancelProgressDialog();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_orderInfo_callPhone:// 点击拨打电话按钮
			// Only a username of exactly 11 characters is dialled; from API 23 the CALL_PHONE
			// permission is checked at run time first.
			if (app.order.username.length() == 11) {
				if (Build.VERSION.SDK_INT >= 23) {
					checkPermission();
				} else {
					callPhone();
				}
			} else {
				showToast("电话格式不正确");
			}
			break;
		case R.id.iv_orderInfo_start:// 点击开始练车按钮
			// Tag 1 asks to start a session and tag 2 asks to end it; alertAlertDialog branches on
			// this value.
			alertAlertDialog("是否开始训练？",1);
			break;
		case R.id.btn_orderInfo_end:// 点击结束练车按钮
			alertAlertDialog("是否结束训练？",2);
			break;
		default:
			break;
		}
	}
	
	// 开始练车按钮
	private void startStudy() {
		// The "isstart" flag is stored before the request is sent, whatever the reply turns out to
		// be.
		SPUtils.saveBoolean(this, "isstart", true);
		netThread = new WebServicesThread(RequestCommand.STARTSTUDY,
				RequestMethodName.STARTSTUDY,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("orderid",
						app.order.id) }, context, RequestCommand.typePost);
	}
	//结束练车按钮
	private void endStudy(){
		AppTools.ShowProgressDialog(this, "提示", "正在加载中");
		netThread = new WebServicesThread(RequestCommand.ENDSTUDY,
				RequestMethodName.ENDSTUDY,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("orderid",
						app.order.id) }, context, RequestCommand.typePost);
	}

	/**
	 * 监听 activity 回到此页的时候onResume()又运行一次就不会存在问题了
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Other screens can change app.order.state while this one is hidden, so the buttons are
		// redrawn each time it comes to the front.
		showOrderStatue();
	}

	private void checkPermission() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a toast explains the call before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(context,
					Manifest.permission.CALL_PHONE)) {
				showToast("拨打学员电话需要电话权限");
			}
			ActivityCompat
					.requestPermissions(
							context,
							new String[] { Manifest.permission.CALL_PHONE },
							MY_PERMISSIONS_REQUEST_CALL_PHONE);
		} else {
			callPhone();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
			// The results array is empty when the request is interrupted; a denial does nothing
			// and shows no message.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			}
			return;
		}
		}
	}

	/**
	 * 打电话
	 */
	private void callPhone() {
		Uri uri = Uri.parse("tel:" + app.order.username);
		// ACTION_CALL dials at once rather than opening the dialler, which is why CALL_PHONE is
		// needed.
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		startActivity(intent);
	}

	/**
	 * 从后台返回时：订单已完成则关闭页面，并重新显示练车计时
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("---->", "onRestart");
		// finish() does not return from this method, so showTimeCount below still runs on a
		// closing screen.
		if (true == SPUtils.readBoolean(this, "is_ordercomplete")) {
			HistoryOrderInfoActivity.this.finish();
		}
		showTimeCount();
	}

	private void alertAlertDialog(String message, int tag) {
		// Copied to a final local so the anonymous listener can read it.
		final int com_tag = tag;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (com_tag == 1) {
							// IS_SAVE_TAG stays true while any session is running, even one for
							// another order, so only one can be started at a time.
							if (SPUtils.readBoolean(HistoryOrderInfoActivity.this, "IS_SAVE_TAG") == false) {
								startStudy();
							} else {
								dialog.cancel();
								showToast("您有一个正在练车的订单,请练车结束后再开始！");
							}
						}else if(com_tag==2){
							endStudy();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the Timer thread so it no longer posts ticks once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

}
