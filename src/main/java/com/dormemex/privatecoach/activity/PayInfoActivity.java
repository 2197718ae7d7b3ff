/*
 * Loads one order by the id passed in the launching intent and shows its details, its status and,
 * for some states, the amount and a way to call the student. onCreate stores a new OrderBean
 * holding only that id in the shared BEApplication.order. initUI then binds the views and posts
 * the ORDERINFO request, and doResponse replaces BEApplication.order with the parsed reply before
 * initData fills the views from it. The call icon reads the phone number from that same shared
 * order, so until the reply arrives the order holds only the id. On API 23 and above, dialing
 * first passes through a runtime CALL_PHONE check.
 */
package com.dormemex.privatecoach.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PayInfoActivity extends SuperActivity {

	private TextView tv_orderid;// 订单号
	private TextView tv_planStartTime;// 计划开始时间
	private TextView tv_hours;// 计划时长
	private TextView tv_studentName;// 用户昵称
	private TextView tv_userPhone;// 手机号码
	private TextView tv_orderState;// 订单状态
	private ImageView iv_callPhone;// 打电话
	private FrameLayout frameLayout;// 号码显示
	private TextView tv_payMoney;// 支付金额
	private LinearLayout linear_payMoney;// 支付

	/**
	 * Keeps this activity as the Activity argument for the permission check and request calls in
	 * checkPermission.
	 */
	private Activity context = this;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * with any other request code are ignored there.
	 */
	private final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderinfo);
		// The id must be in BEApplication.order before initUI runs, because getOrderinfo reads the
		// request parameter from there.
		BEApplication.order = new OrderBean();
		BEApplication.order.id = getIntent().getStringExtra("orderid");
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
		iv_callPhone.setOnClickListener(this);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout_call);
		tv_payMoney = (TextView) findViewById(R.id.tv_orderInfo_payMoney);
		linear_payMoney = (LinearLayout) findViewById(R.id.linear_payMoney);

		// The request is sent last, so every view field is already bound when doResponse calls
		// initData.
		getOrderinfo();
	}

	private void initData() {
		Calendar calendar = Calendar.getInstance();
		// plan_begin_time is read as epoch milliseconds in a string; if it is not a number,
		// Long.valueOf throws, doResponse's catch absorbs it, and none of the views below get
		// filled.
		calendar.setTimeInMillis(Long.valueOf(BEApplication.order.plan_begin_time));
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		tv_orderid.setText(BEApplication.order.id);
		tv_planStartTime.setText(sf.format(calendar.getTime()));
		tv_hours.setText(BEApplication.order.plan_hours + "小时");
		tv_studentName.setText(BEApplication.order.nickname);
		tv_userPhone.setText(BEApplication.order.username);

		// Status-dependent text and visibility are applied after the common fields.
		showOrderStatue();
	}

	private void getOrderinfo() {
		AppTools.ShowProgressDialog(PayInfoActivity.this, "提示", "正在加载中...");

		// The reply arrives through doResponse with cmdId ORDERINFO, or through doError; both
		// dismiss the dialog shown above.
		netThread = new WebServicesThread(RequestCommand.ORDERINFO, RequestMethodName.ORDERINFO,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("orderid", BEApplication.order.id) }, this, RequestCommand.typePost);
	}

	@Override
	public void doResponse(byte cmdId, String result) {
		super.doResponse(cmdId, result);
		// The dialog is closed before the switch, so it goes away for every command and even when
		// parsing fails.
		AppTools.CancelProgressDialog();
		switch (cmdId) {
		case RequestCommand.ORDERINFO:
			try {
				// Replies of five characters or fewer count as failures, e.g. a one-character
				// status such as "0"; longer text is parsed as the order.
				if (result.length() > 5) {
					// Replaces the shared bean rather than updating it, so initData and later
					// clicks use the server's fields, including its id.
					BEApplication.order = Response.parseOrderInfo(result);
					initData();
				} else {
					showToast("网络异常");
				}
			} catch (Exception e) {
				// Parse errors, and number errors thrown by initData or showOrderStatue, end here
				// with only a stack trace, leaving the views as they were.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void doError(byte cmdId, String errorStr) {
		super.doError(cmdId, errorStr);
		// Only dismisses the dialog; this class shows no message on a failed request.
		AppTools.CancelProgressDialog();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_orderInfo_callPhone:
			// The number comes from the order's username field and must be exactly 11 characters;
			// otherwise a format toast is shown and no call starts.
			if (BEApplication.order.username.length() == 11) {
				if (Build.VERSION.SDK_INT >= 23) {
					// 6.0权限申请打电话
					checkPermission();
				} else {
					callPhone();
				}
			} else {
				showToast("电话格式不正确");
			}
			break;
		}
	}

	private void showOrderStatue() {
		// state must parse as an int. Every branch shows the call icon, but the number frame
		// appears only for COACHRECEVING and STUDTYING. The payment row appears only for
		// HAVINGEND, ZHIFUBAO and WEIXIN, which also write the price followed by 元. A state
		// matching no case leaves the text and visibility unchanged.
		switch (Integer.parseInt(BEApplication.order.state)) {
		case OrderBean.NOONERECEVING:
			tv_orderState.setText("无人接单");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.COACHRECEVING:
			tv_orderState.setText("已经接单");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		case OrderBean.HAVINGEND:
			tv_orderState.setText("练车结束");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(BEApplication.order.price + "元");
			break;
		case OrderBean.ZHIFUBAO:
			tv_orderState.setText("已经付款");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(BEApplication.order.price + "元");
			break;
		case OrderBean.WEIXIN:
			tv_orderState.setText("已经付款");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			linear_payMoney.setVisibility(View.VISIBLE);
			tv_payMoney.setText(BEApplication.order.price + "元");
			break;
		case OrderBean.HAVINGCLOSE:
			tv_orderState.setText("已超期");
			iv_callPhone.setVisibility(View.VISIBLE);
			linear_payMoney.setVisibility(View.GONE);
			frameLayout.setVisibility(View.GONE);
			break;
		case OrderBean.STUDTYING:
			tv_orderState.setText("正在练车");
			iv_callPhone.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			linear_payMoney.setVisibility(View.GONE);
			break;
		}
	}

	private void checkPermission() {
		// When the permission is already granted, the call starts at once; otherwise the system
		// prompt is shown and the call is made from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			// 曾被拒绝过：先提示，再请求权限
			if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE)) {
				showToast("拨打学员电话需要电话权限");
			}
			// The prompt is requested whether or not the rationale toast was shown.
			ActivityCompat.requestPermissions(context, new String[] { Manifest.permission.CALL_PHONE }, MY_PERMISSIONS_REQUEST_CALL_PHONE);
		} else {
			callPhone();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CALL_PHONE:
			// Only the first result is checked, matching the single permission requested; a
			// denial, or an empty array from a cancelled prompt, does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			}
			break;
		}
	}

	private void callPhone() {
		Uri uri = Uri.parse("tel:" + BEApplication.order.username);
		// ACTION_CALL dials directly without the dialer's confirmation screen, which is why
		// CALL_PHONE is needed.
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		startActivity(intent);
	}

}
