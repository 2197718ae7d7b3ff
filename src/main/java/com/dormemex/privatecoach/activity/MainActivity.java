/*
 * Home screen for a logged-in coach: it shows the name and avatar passed in the login intent,
 * switches on-duty state with the server and, while on duty, listens for pushed order messages.
 * The submit button sends privateCoachOnLine or privateCoachOffLine depending on isWork. Only a
 * reply of exactly "1" in doResponse switches the screen through startWork or endWork. startWork
 * registers a MessageReceiver with LocalBroadcastManager and endWork removes it, so order pushes
 * are handled only between a successful online reply and a successful offline reply. The push
 * client id read in onCreate is sent with both requests.
 */
package com.dormemex.privatecoach.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.model.PrivateOrder;
import com.dormemex.privatecoach.net.CheckVersionTask;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.AsyncImageLoader;
import com.dormemex.privatecoach.utils.ImageUtils;
import com.dormemex.privatecoach.utils.SPUtils;
import com.dormemex.privatecoach.utils.SystemUtils;

import org.json.JSONObject;

public class MainActivity extends SuperActivity {

	private TextView tv_state;
	private Button button;
	/**
	 * Changes only after the server confirms with "1", so a failed request leaves the button and
	 * label as they were.
	 */
	public boolean isWork = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.dormemex.privatecoach.Receiver.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	/**
	 * Static flag that other code can read. It is true from onResume or startWork until onPause,
	 * endWork or onDestroy.
	 */
	public static boolean isForeground = false;
	/**
	 * Used both as the request code for PersonInfoActivity and as the result code that
	 * onActivityResult expects.
	 */
	public static int EXIT = 999;
	public static String RESULCLOSE = "RESULCLOSE";
	private MessageReceiver mMessageReceiver;
	private static boolean isExit = false;
	private String CID = "";
	/**
	 * Static so that the asynchronous image callback in initData can reach the view; onDestroy
	 * sets it to null.
	 */
	public static ImageView iv_headUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The push SDK is set up before the client id is read further down, so CID holds whatever
		// getClientid returns at that moment, possibly an empty or null id if registration is not
		// yet done.
		PushManager mpushManager = PushManager.getInstance();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mpushManager.initialize(this);
		setContentView(R.layout.activity_main);
		LinearLayout todayOrder = (LinearLayout) findViewById(R.id.linear_main_TodayOrder);
		LinearLayout allOrder = (LinearLayout) findViewById(R.id.linear_main_allOrder);
		button = (Button) findViewById(R.id.btn_submit);
		iv_headUrl = (ImageView) findViewById(R.id.iv_main_headImg);
		iv_headUrl.setOnClickListener(this);
		tv_state = (TextView) findViewById(R.id.tv_main_state);
		tv_state.setText("休息中");
		todayOrder.setOnClickListener(this);
		allOrder.setOnClickListener(this);
		button.setOnClickListener(this);
		checkUpdate();
		CID = mpushManager.getClientid(this);
		// Resets this preference each time the home screen is created.
		SPUtils.saveBoolean(this, "is_ordercomplete", false);
		initData();
	}

	private void initData() {
		String userName = getIntent().getStringExtra("userName");
		String imgUrl = getIntent().getStringExtra("imgUrl");
		TextView tv_username = (TextView) findViewById(R.id.tv_main_userName);
		tv_username.setText(userName);
		// The default avatar is decoded up front so that every path that has no loaded bitmap
		// still shows a rounded placeholder.
		Bitmap bitmapDefault = BitmapFactory.decodeResource(res, R.drawable.userhead);
		String url = SystemUtils.getFullAddressUrl(imgUrl);
		if (url.length() > 0) {
			// loadBitmap may return a bitmap at once, or return null and call imageLoaded later.
			// Both paths apply the same round-corner treatment, so the view first shows the
			// placeholder and is replaced when the download finishes.
			Bitmap b = BEApplication.loader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					iv_headUrl.setImageBitmap(ImageUtils.toRoundCorner(bitmap));
				}
			});
			if (b != null) {
				iv_headUrl.setImageBitmap(ImageUtils.toRoundCorner(b));
			} else {
				iv_headUrl.setImageBitmap(ImageUtils.toRoundCorner(bitmapDefault));
			}
		} else {
			iv_headUrl.setImageBitmap(ImageUtils.toRoundCorner(bitmapDefault));
		}
	}

	@Override
	public void onClick(View v) {
		// Cases are matched by view id, and the base onClick still runs after the switch for every
		// click.
		switch (v.getId()) {

		case R.id.iv_main_headImg:
			Intent intent = new Intent(this, PersonInfoActivity.class);

			// Started for a result so that the profile screen can ask this screen to close; see
			// onActivityResult.
			startActivityForResult(intent, EXIT, null);
			break;
		case R.id.linear_main_TodayOrder:
			changeActivity(TodayOrderActivity.class);
			break;
		case R.id.linear_main_allOrder:
			changeActivity(AllOrderActivity.class);
			break;
		case R.id.btn_submit:
			// The button sends the opposite of the current state: online ("1") when resting,
			// offline ("2") when working.
			if (!isWork) {
				privateCoachOnLine();

			} else {
				privateCoachOffLine();

			}
			break;
		}

		super.onClick(v);
	}

	/**
	 * Called only after a "1" reply to COACHONLINE. Each call builds a new receiver, so the
	 * matching endWork must unregister it before the next startWork.
	 */
	private void startWork() {
		tv_state.setTextColor(Color.RED);
		tv_state.setText("工作中");
		showToast("上线成功！");
		isWork = true;
		isForeground = true;
		registerMessageReceiver();
		button.setText(getString(R.string.startWork));
		button.setBackgroundResource(R.drawable.bg_mian_startwork);
	}

	private void endWork() {
		tv_state.setTextColor(Color.WHITE);
		tv_state.setText("休息中");
		button.setText(getString(R.string.endWork)); 
		button.setBackgroundResource(R.drawable.bg_mian_endwork);
		isWork = false;
		isForeground = false;
		try {
			// Errors are ignored because the receiver may be null or already unregistered, for
			// example if offline succeeds before online ever did.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
		}
	}

	public void registerMessageReceiver() {
		// Only intents with MESSAGE_RECEIVED_ACTION reach onReceive; the message body is read from
		// the KEY_MESSAGE extra.
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		// 只接收本应用 PushReceiver 发出的应用内广播，其他应用发不进来
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				setCostomMsg(intent.getStringExtra(KEY_MESSAGE));

			}
		}
	}

	/**
	 * Expects a JSON string with a "mark" field. Only mark 1 is acted on: the order fields are
	 * copied into a PrivateOrder, ShowOrderInfoActivity is opened and the order is put on
	 * app.porder. Bad JSON, a missing key or a non-numeric mark is caught and only logged.
	 */
	private void setCostomMsg(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			if (Integer.parseInt(jsonObject.getString("mark")) == 1) {
				PrivateOrder pOder = new PrivateOrder();
				pOder.orderid = jsonObject.getString("orderid");
				pOder.plan_hours = jsonObject.getString("plan_hours");
				pOder.plan_begin_time = jsonObject.getString("plan_begin_time");
				pOder.startDate = jsonObject.getString("StartDate");
				changeActivity(ShowOrderInfoActivity.class);
				this.app.porder = pOder;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (null != mMessageReceiver) {
			// the receiver may already have been unregistered in endWork()
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			} catch (Exception e) {
			}
		}
		// 静态头像控件不再持有已销毁的界面
		iv_headUrl = null;
		// Resets the duty flags because the receiver that fed on-duty work is being unregistered
		// just above.
		isWork=false;
		isForeground = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
	}

	private void privateCoachOnLine() {
		AppTools.ShowProgressDialog(this, "提示", "上线中...");
		// Posts phone (the saved login name), workstate "1" and the push client id; the offline
		// call sends the same fields with workstate "2".
		OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[] {
				new OkHttpClientManager.Param("phone", SPUtils.readString(this, "userName")),
				new OkHttpClientManager.Param("workstate", "1"), new OkHttpClientManager.Param("cid", CID) };
		// Online and offline share one server method but use different command bytes, which is how
		// doResponse tells the replies apart.
		netThread = new WebServicesThread(RequestCommand.COACHONLINE,
				RequestMethodName.COACHONANDOFFLINE, params,
				MainActivity.this, RequestCommand.typePost);
	}

	private void privateCoachOffLine() {
		AppTools.ShowProgressDialog(this, "提示", "下线中...");
		OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[] {
				new OkHttpClientManager.Param("phone", SPUtils.readString(this, "userName")),
				new OkHttpClientManager.Param("workstate", "2"), new OkHttpClientManager.Param("cid", CID) };
		netThread = new WebServicesThread(RequestCommand.COACHOFFLINE,
				RequestMethodName.COACHONANDOFFLINE, params,
				MainActivity.this, RequestCommand.typePost);
	}

	private void checkUpdate() {
		// Runs the version check on a plain background thread so that onCreate does not wait for
		// the network.
		new Thread(new CheckVersionTask(this, 0)).start();
	}



	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.COACHONLINE:
			// Success is the literal string "1"; any other body, including whitespace around it,
			// is reported as a network error and the state does not change.
			if ("1".equals(response)) {
				startWork();
			} else {
				showToast("网络错误");
			}
			break;
		case RequestCommand.COACHOFFLINE:
			if ("1".equals(response)) {
				endWork();
			} else {
				showToast("网络错误");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		AppTools.CancelProgressDialog();
		showToast("网络错误");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Double-back-to-exit: the first press sets isExit and shows a hint; a second press
			// within 2000 ms marks "isclose" in preferences and quits the app.
			if (!isExit) {
				isExit = true;
				Toast.makeText(MainActivity.this, R.string.quitInfo,
						Toast.LENGTH_SHORT).show();
				// 提示消失后（2 秒）再按返回键重新计为第一次
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isExit = false;
					}
				}, 2000);

			} else {
				SPUtils.saveBoolean(MainActivity.this, "isclose", true);
				isExit = false;
				quitApp();
			}

			// Back is always consumed here; other keys return false without being passed to the
			// superclass.
			result = true;
		}
		return result;
	};

	@Override
	// 回调
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen only when PersonInfoActivity returned result code EXIT (999) with
		// extra "result" equal to RESULCLOSE; any other result is ignored.
		if (resultCode == EXIT && data.getStringExtra("result").equals(RESULCLOSE)) {
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If the "isstart" preference is set when the user comes back, the screen is switched to
		// resting and the flag is cleared, so this happens once per setting.
		if (SPUtils.readBoolean(MainActivity.this, "isstart")) {
			endWork();
			SPUtils.saveBoolean(MainActivity.this, "isstart", false);
		}
	}
}
