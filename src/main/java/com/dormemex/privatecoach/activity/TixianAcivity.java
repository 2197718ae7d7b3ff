/*
 * Withdrawal screen: it shows the bank card number stored under bank_card_num. When the button is
 * pressed, it checks the entered amount and posts the coach id, amount and card number as a TIXIAN
 * request. The progress dialog opened before the request is closed in doResponse or doError, and
 * the integer code in the reply picks which dialog is shown.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

/**   
 * @Description: 账户提现
 */
public class TixianAcivity extends SuperActivity {

	private TextView tv_cardNum;
	private EditText edit_tixian;
	private String price, cardNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixian);


		initUi();
	}

	/**
	 * 初始化控件
	 */
	private void initUi() {
		initBackButton();
		initTitle("提现金额");
		tv_cardNum = (TextView) findViewById(R.id.tv_tixian_cardNum);
		tv_cardNum.setText(SPUtils.readString(this, "bank_card_num"));//显示银行卡号
		Button btn_tiXian = (Button) findViewById(R.id.btn_account_Tixian);
		btn_tiXian.setOnClickListener(this);
		edit_tixian = (EditText) findViewById(R.id.edit_tixian_Moeney);//金额
	}

	@Override
	public void onClick(View v) {
		// The base class handles its filter icon first, then this screen checks its own button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_account_Tixian://提现
			TixianMoney();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理反回的信息
	 */
	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		// The dialog is closed for every command, before the reply is looked at.
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.TIXIAN:
			try {
				Log.e("--tixian-->", response);
				// The reply must be a bare integer. A non-numeric body throws and is only printed
				// by the catch, and codes other than 0 to 3 show nothing; for example "3" shows
				// the insufficient-balance dialog.
				int resultCode = Integer.valueOf(response);
				if (resultCode == 0) {
					AppTools.ShowDialog(this, "提示", "网络错误,请重试");
				} else if (resultCode == 1) {
					AppTools.ShowDialog(this, "提示", "提现成功！工作人员将会在2个工作日内汇至你的银行卡中！");
				} else if (resultCode == 2) {
					AppTools.ShowDialog(this, "提示", "提现失败！未到规定的提现日期！");
				} else if (resultCode == 3) {
					AppTools.ShowDialog(this, "提示", "提现失败！您的账户余额不足！");
				}
			} catch (Exception e) {
				e.printStackTrace();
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

	}

	/**
	 * 获取用户输入的信息上传到服务器（提现申请）
	 */
	private void TixianMoney() {
		price = edit_tixian.getText().toString().trim();
		if (price.length() == 0) {
			showToast("请输入提现金额!");
		} else {
			try {
				// This only checks that the text parses as a double; what is sent is the trimmed
				// string, not the parsed value.
				Double.parseDouble(price);
			} catch (NumberFormatException e) {
				showToast("请输入合法的金额!");
				return;
			}
			AppTools.ShowProgressDialog(this, "提示", "正在提现中...");
			OkHttpClientManager.Param[] params = { new OkHttpClientManager.Param("privatecoachid", SPUtils.readString(
					this, "coachID")), new OkHttpClientManager.Param("price", price),
					new OkHttpClientManager.Param("bank_card", SPUtils.readString(this,"bank_card_num")) };
			// The result comes back through doResponse with command TIXIAN, or through doError.
			netThread = new WebServicesThread(
					RequestCommand.TIXIAN,
					RequestMethodName.TIXIAN, params,
					this, RequestCommand.typePost);

		}
	}
}
