/*
 * Lists every order of the logged-in coach in a pull-to-refresh list. onCreate sets up the title
 * bar and the list view, then initListData shows a progress dialog and posts the coach ID from
 * preferences as an ALLORDER request. doResponse and doError both close that dialog, and then
 * either fill the list or show a toast. Tapping a row stores that order in BEApplication.order and
 * its state in preferences, then opens the history detail screen. When the screen restarts, it
 * either closes, if an order was completed elsewhere, or reloads, if CHANGECODE was set.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.BEConstants;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.adapter.TodayOrderAdapter;
import com.dormemex.privatecoach.bean.OrderBean;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.Response;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.List;

/**
 * 订单界面
 */
public class AllOrderActivity extends SuperActivity {
	private PullToRefreshListView pullToRefreshListView;
	private List<OrderBean> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todayorder);
		initUi();
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullListViev_TodayOrder);
		initListData();
	}

	/**
	 * 发送请求
	 */
	private void initListData() {
		AppTools.ShowProgressDialog(this, "提示", "正在加载中...");
		OkHttpClientManager.Param[] param = { new OkHttpClientManager.Param("coachid",
				SPUtils.readString(this, BEConstants.SAVE_ID_COACHID))};
		netThread = new WebServicesThread(RequestCommand.ALLORDER,
				RequestMethodName.ALLORDER, param, this,
				RequestCommand.typePost);
	}

	private void initUi() {
		initBackButton();
		initTitle("所有订单");
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.ALLORDER:
			Log.e("--response-->", response);
			// A reply of ten characters or fewer is treated as containing no orders. A longer
			// reply is parsed, and a new adapter replaces the old one, so every reload rebuilds
			// the whole list.
			if (response.length() > 10) {
				list = Response.parseTodayOrderInfo(response);
				TodayOrderAdapter adapter = new TodayOrderAdapter(this, list);
				pullToRefreshListView.setAdapter(adapter);
				pullToRefreshListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The click position is offset by one from the list index, so
								// tapping position 1 selects element 0.
								BEApplication.order = list.get(position - 1);
								SPUtils.saveString(AllOrderActivity.this,
										"state", BEApplication.order.state);
								changeActivity(HistoryOrderInfoActivity.class);
							}
						});
			} else {
				showToast("暂无订单信息");
			}
			break;
		}
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		AppTools.CancelProgressDialog();
		showToast("网络异常");
	}

	// 重写重新启动时执行的操作
	@Override
	protected void onRestart() {
		super.onRestart();
		// 是否完成订单执行的标记执行操作
		if (true == SPUtils
				.readBoolean(AllOrderActivity.this, "is_ordercomplete")) {
			// 执行完成之后需要做的操作
			// 1.修改保存的值
			SPUtils.saveBoolean(AllOrderActivity.this,
					BEConstants.IS_ORDERCOMPLETE, false);
			finish();
		} else {
			if (BEApplication.CHANGECODE != 0) {
				// 请求网络
				initListData();
				// Setting the counter back to zero right after the reload starts means one change
				// causes one reload rather than a reload on every later restart.
				BEApplication.CHANGECODE = 0;
			}
		}

	}
}
