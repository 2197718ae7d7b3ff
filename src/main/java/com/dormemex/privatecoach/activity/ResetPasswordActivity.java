/*
 * Resets a forgotten password in two server steps: first request a verification code for a phone
 * number, then submit the phone, the code and the new password. Both buttons are handled in
 * onClick, and each step checks the trimmed input locally before sending a POST through
 * WebServicesThread. doResponse maps each command's text reply to a toast and closes the screen
 * when the reset succeeds.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;

import java.io.IOException;

public class ResetPasswordActivity extends SuperActivity implements
		View.OnClickListener {
	private EditText pwFirst;// 新密码
	private EditText pwSecond;// 再次输入新密码
	private EditText mCheckCodeEditText;// 验证码

	private EditText phoneEditText;// 用户输入的手机号

	private Button mSubmit;
	private Button mGetCheckCodeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initUI();
	}

	// 初始化控件
	private void initUI() {
		initBackButton();
        initTitle("忘记密码");

		// 初始化按钮//
		initButton();

		// 初始化输入框
		initContent();
	}

	// 初始化输入框
	private void initContent() {

		phoneEditText = (EditText) findViewById(R.id.register_phone);
		pwFirst = (EditText) findViewById(R.id.input_password_edittext);
		pwSecond = (EditText) findViewById(R.id.input_password_edittext_double);
		mCheckCodeEditText = (EditText) findViewById(R.id.checkCodeTextview);
	}

	// 初始化按钮
	private void initButton() {
		mSubmit = (Button) findViewById(R.id.user_register_button);
		mSubmit.setOnClickListener(this);
		mGetCheckCodeButton = (Button) findViewById(R.id.get_checkcode_button);
		mGetCheckCodeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmit) {
			dosubmit();
		} else if (v == mGetCheckCodeButton) {
			try {
				// doGetCheckCodecf declares IOException, which is only printed here.
				doGetCheckCodecf();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure: an 11-character phone, a 6-character
	 * code, two non-empty passwords, then equality. Values are trimmed first, so " abc" and "abc"
	 * count as the same password.
	 */
	private void dosubmit() {
		String phone = phoneEditText.getText().toString().trim();
		String checkcode = mCheckCodeEditText.getText().toString().trim();
		String first = pwFirst.getText().toString().trim();
		String second = pwSecond.getText().toString().trim();


		if (phone.length() != 11) {
			showToast("请输入合法的手机号！");
			return;
		}
		if (checkcode == null) {
			showToast("请输入验证码！");
			return;
		}
		if (checkcode.length() != 6) {
			showToast("请输入正确的验证码！");
			return;
		}
		if (first == null || second == null || first.length() == 0 || second.length() == 0) {
			showToast("密码不能为空！");
			return;
		}
		// 两次密码不一致
		if (!first.equals(second)) {
			showToast("两次输入的密码不一致！");
			return;
		}

		// Only the first password is sent; the second serves only for the comparison above.
		OkHttpClientManager.Param param[] = new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("phone", phone),
				new OkHttpClientManager.Param("code", checkcode), new OkHttpClientManager.Param("password", first)};
		netThread = new WebServicesThread(RequestCommand.RESET_PASSWORD,
				RequestMethodName.RESET_PASSWORD, param,
				ResetPasswordActivity.this, RequestCommand.typePost);
	}

	/**
	 * 获取验证码
	 * 
	 * @throws IOException
	 */

	private void doGetCheckCodecf() throws IOException {
		String phoneNum = phoneEditText.getText().toString().trim();
		System.out.println("获取验证码：" + phoneNum);
		// Only the length is checked, so any 11 characters pass; the reply arrives under
		// GET_CHECK_CODE.
		if (phoneNum.length() == 11) {
			OkHttpClientManager.Param[] param = new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("phone", phoneNum) };
			netThread = new WebServicesThread(
					RequestCommand.GET_CHECK_CODE,
					RequestMethodName.FORGET_GETCODE, param,
					ResetPasswordActivity.this, RequestCommand.typePost);
		} else {
			showToast("输入正确的手机号");
		}
	}

	@Override
	public void doResponse(byte cmdId, String result) {
		super.doResponse(cmdId, result);
		switch (cmdId) {
		case RequestCommand.GET_CHECK_CODE:
			try {
				// Only "0" is reported; any other reply shows nothing.
				if ("0".equals(result)) {
					showToast("网络错误");
				}

			} catch (Exception e) {
			}
			break;
		case RequestCommand.RESET_PASSWORD:
			try {
				Log.e("--->", result);
				// Replies 1 to 4 show success, unregistered phone, wrong code and retry messages;
				// any other reply shows no message.
				if ("1".equals(result)) {
					// On success the screen finishes first, and the toast is requested afterwards.
					ResetPasswordActivity.this.finish();
					showToast("修改成功");
				} else if ("2".equals(result)) {
					showToast("手机号未被注册！");
				} else if ("3".equals(result)) {
					showToast("验证码错误！");
				} else if ("4".equals(result)) {
					showToast("失败请重试！");
				}
			} catch (Exception e) {
			}
			break;
		}
	}

}
