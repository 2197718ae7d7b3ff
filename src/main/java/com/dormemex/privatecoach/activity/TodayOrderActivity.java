/*
 * Today's-orders screen: on create it requests the coach's orders for today. A reply longer than
 * 10 characters is parsed into OrderBean items and shown in a pull-to-refresh list. Tapping a row
 * stores that order in BEApplication.order and its state in preferences, then opens
 * HistoryOrderInfoActivity. onResume closes the screen once after an order is completed, and
 * otherwise reloads the list when BEApplication.CHANGECODE is nonzero.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dormemex.privatecoach.BEApplication;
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
 * @Description: 今日订单
 */
public class TodayOrderActivity extends SuperActivity {

	private PullToRefreshListView pullToRefreshListView;
	private List<OrderBean> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todayorder);

		initUi();
		// The list is looked up before the request starts, since doResponse sets the adapter on
		// it.
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullListViev_TodayOrder);
		initListData();
	}

	private void initUi() {
		initBackButton();
		initTitle("今日订单");
	}

	/**
	 * 初始化列表数据
	 */
	private void initListData() {
		AppTools.ShowProgressDialog(TodayOrderActivity.this, "提示", "正在加载中...");
		OkHttpClientManager.Param[] params = {
				new OkHttpClientManager.Param("coachid", SPUtils.readString(this, "coachID")) };
		netThread = new WebServicesThread(
				RequestCommand.TODAYORDER,
				RequestMethodName.TODAYORDER, params,
				TodayOrderActivity.this, RequestCommand.typePost);
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();

		switch (command) {
		case RequestCommand.TODAYORDER:
			// Replies of 10 characters or fewer are treated as having no orders.
			if (response.length() > 10) {
				list = Response.parseTodayOrderInfo(response);
				TodayOrderAdapter adapter = new TodayOrderAdapter(
						TodayOrderActivity.this, list);
				pullToRefreshListView.setAdapter(adapter);
				// Positions are offset by one from list indices: the first order row arrives as
				// position 1 and reads list.get(0).
				pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						//position-1 为数据下标，点击条目后保存当前数据再进行下一步操作
						BEApplication.order = list.get(position - 1);
						// The tapped order's state is also saved under "state" for the next screen
						// to read.
						SPUtils.saveString(TodayOrderActivity.this, "state",
								BEApplication.order.state);
						changeActivity(HistoryOrderInfoActivity.class);
					}
				});
			} else {
				showToast("暂无订单信息");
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
		// Any request failure, whatever its command, ends in the same toast.
		showToast("网络异常");
	}

	@Override
	protected void onResume() {
		super.onResume();
		//订单完成后跳转过来，手动关闭
		if (true == SPUtils.readBoolean(this, "is_ordercomplete")) {
			// The flag is cleared before finishing, so a single completion closes only one screen.
			SPUtils.saveBoolean(this, "is_ordercomplete", false);
			finish();
		} else {
			//订单有变化时，刷新列表数据
			if (BEApplication.CHANGECODE != 0) {
				// The code is reset after reloading so each change triggers one reload; since
				// onResume also follows onCreate, a nonzero code at start loads the list twice.
				initListData();
				BEApplication.CHANGECODE = 0;
			}
		}
	}

}
