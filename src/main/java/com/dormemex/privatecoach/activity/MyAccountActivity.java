/*
 * Shows the coach's earnings and keeps a local record of whether a bank card is bound, which
 * controls access to the withdrawal screen. Two POST requests keyed by the saved coachID are sent
 * on create and again on every restart. Their replies come back through doResponse and are told
 * apart by command byte. The account reply fills three text views, while the card reply only
 * updates the is_bind_card and bank_card_num preferences that onClick reads.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAccountActivity extends SuperActivity {

	private TextView tv_totalrevenue, tv_withdrawCash, tv_balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo_myaccount);
		initUi();
		// Both requests go out one after the other and are stored in the same netThread field;
		// their replies are matched by command byte, not by order.
		getMyAccountInfo();
		getCardInfo();
	}
	
	private void initUi() {
		initBackButton();
		initTitle("我的账户");
		Button btn_tiXian = (Button) findViewById(R.id.btn_account_Tixian);
		btn_tiXian.setOnClickListener(this);
		RelativeLayout bindCard = (RelativeLayout) findViewById(R.id.relative_myaccount_bindCard);
		bindCard.setOnClickListener(this);
		tv_totalrevenue = (TextView) findViewById(R.id.tv_account_totalrevenue);
		tv_withdrawCash = (TextView) findViewById(R.id.tv_account_withdrawCash);
		tv_balance = (TextView) findViewById(R.id.tv_account_Balance);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.relative_myaccount_bindCard:
			changeActivity(BindCardActivity.class);
			break;
		case R.id.btn_account_Tixian:
			// The check reads the cached preference, so it reflects the last card reply received,
			// not a live server check.
			if (SPUtils.readBoolean(this, "is_bind_card")) {
				changeActivity(TixianAcivity.class);
			} else {
				showToast("您还未绑定银行卡，请先绑定银行卡再使用提现功能！");
			}
			break;
		}
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.MYACCOUNTINFO:
			try {
				Log.e("--MYACCOUNTINFO-->", response);
				JSONObject jsonObject = new JSONObject(response);
				// The three amounts are shown as the server sends them, only trimmed; any missing
				// key shows the failure toast and leaves the earlier text in place.
				tv_totalrevenue.setText(jsonObject.getString("totalrevenue").trim());
				tv_withdrawCash.setText(jsonObject.getString("withdrawCash").trim());
				tv_balance.setText(jsonObject.getString("balance").trim());
			} catch (Exception e) {
				showToast("获取账户信息失败");
			}

			break;
		case RequestCommand.GETBINDCARDINFO:

			try {
				Log.e("--carinfo-->", response);
				// A reply of two characters or fewer, such as "[]", means no card: the flag is
				// cleared and the stored number is emptied. A longer reply is read as a JSON
				// array, and the first element's bank_number is stored.
				if (response.length() > 2) {
					JSONArray jsonArray = new JSONArray(response);
					String cardNum = jsonArray.getJSONObject(0).getString("bank_number");
					if (jsonArray.length() > 0) {
						SPUtils.saveBoolean(this, "is_bind_card", true);
						SPUtils.saveString(this, "bank_card_num", cardNum);
					}
				} else {
					SPUtils.saveBoolean(this, "is_bind_card", false);
					SPUtils.saveString(this, "bank_card_num", "");
				}

			} catch (Exception e) {

			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		getMyAccountInfo();
		getCardInfo();
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		// Failures only dismiss the dialog; no message is shown, and the text views and
		// preferences keep their previous values.
		AppTools.CancelProgressDialog();
	}
	private void getMyAccountInfo() {
		// Both requests send the coachID that LoginActivity saved from the login reply.
		OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("privatecoachid",
				SPUtils.readString(this, "coachID")) };
		netThread = new WebServicesThread(RequestCommand.MYACCOUNTINFO,
				RequestMethodName.MYACCOUNTINFO, params,
				MyAccountActivity.this, RequestCommand.typePost);
	}

	private void getCardInfo() {
		Log.e("---->", SPUtils.readString(this, "coachID"));
		OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("privatecoachid",
				SPUtils.readString(this, "coachID")) };
		netThread = new WebServicesThread(RequestCommand.GETBINDCARDINFO,
				RequestMethodName.GETBINDCARDINFO, params,
				MyAccountActivity.this, RequestCommand.typePost);
	}

}
