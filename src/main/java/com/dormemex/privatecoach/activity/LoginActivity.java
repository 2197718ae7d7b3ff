/*
 * Collects a phone number and password, checks them locally, posts them to the LOGIN service and
 * sends the coach to the next screen based on the reply. onCreate builds the screen through
 * initUI, whose initInput fills in saved credentials from SPUtils and, when the autoLogin
 * preference is "true", calls login at once. login validates the input and hands off to doLogin,
 * which shows a progress dialog and builds a WebServicesThread with this activity as callback. The
 * reply returns through doResponse or doError, and both dismiss the dialog. doResponse saves the
 * userName field that login set, so login must run before any reply is handled.
 */
package com.dormemex.privatecoach.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * A login screen that offers login via phone.
 */
public class LoginActivity extends SuperActivity implements View.OnClickListener {

	private static final String ACTIVITY = "LoginActivity";
	private EditText mPhoneView;
	private EditText mPasswordView;
	private View focusView = null;
	private boolean isShowPassword = false;
	private ImageView eyeImage;
	private TextView mForgetPasswordTextview;
	private Button mPhoneSignInButton;
	private static long lastClickTime;
	/**
	 * Trimmed values from the most recent login() call, kept so that doResponse can save the name
	 * that was typed rather than the display name the server returns.
	 */
	private String userName, password;
	/**
	 * Static, so it stays false for the rest of the process after the first onCreate; recreating
	 * the activity later skips the cache-directory step.
	 */
	public static boolean isFirst = true;
	private File cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The image cache directory under external storage is created only on the first creation
		// in the process and only when auto-login is on; every branch still ends in initUI.
		if (isFirst) {
			String auntoLogin = SPUtils.readString(this, "autoLogin");
			if ("true".equals(auntoLogin)) {
				cache = new File(Environment.getExternalStorageDirectory(),"/leeanlian/imgCach");
				if (!cache.exists()) {
					cache.mkdirs();
				}
				// 界面照常初始化，initInput 中用保存的账号自动登录
				initUI();
			} else {
				initUI();
			}
			isFirst = false;
		} else {
			initUI();
		}
	}

	private void initUI() {
		initInput();
		initButton();
	}

	private void initButton() {

		mPhoneSignInButton = (Button) findViewById(R.id.phone_sign_in_button);
		mPhoneSignInButton.setOnClickListener(this);
		eyeImage = (ImageView) findViewById(R.id.eyeImageView);
		eyeImage.setOnClickListener(this);
	}

	private void initInput() {
		mPhoneView = (EditText) findViewById(R.id.phone_input);
		mPasswordView = (EditText) findViewById(R.id.password);
		mForgetPasswordTextview = (TextView) findViewById(R.id.forget_password_textview);
		mForgetPasswordTextview.setOnClickListener(this);
		// Pre-fills the saved phone and password and puts the cursor at the end of the phone
		// number, so auto-login below sends exactly what the user would see.
		String userName = SPUtils.readString(this, "userName");
		if (userName != null && userName.length() > 0) {
			mPhoneView.setText(userName);
			mPasswordView.setText(SPUtils.readString(this, "password"));
			mPhoneView.setSelection(userName.length());
		}
		// This check runs on every creation, not only the first, so any new LoginActivity with
		// autoLogin "true" sends a request straight away.
		if (SPUtils.readString(this, "autoLogin").equals("true")) {
			login();	
		}

	}

	private void loginSuccess() {
	}

	private static synchronized boolean isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mPhoneSignInButton) {
			login();
		} else if (v == mForgetPasswordTextview) {
			changeActivity(ResetPasswordActivity.class);
		} else if (v == eyeImage) {
			// Toggles between masked and plain text; isShowPassword records which mode is active,
			// so the next tap takes the other branch.
			if (isShowPassword) {
				if (mPasswordView.getText() == null) {
					mPasswordView
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					// The text is read before the input type changes and written back afterwards,
					// so the field shows the same characters under the new type.
					String text = mPasswordView.getText().toString();
					mPasswordView
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPasswordView.setText(text);
				}
				isShowPassword = false;
			} else {
				if (mPasswordView.getText() == null) {
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					String text = mPasswordView.getText().toString();
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
					mPasswordView.setText(text);
				}
				isShowPassword = true;
			}
		}
	}

	private void login() {
		// Trimming means input made only of spaces counts as empty and hits the toasts below.
		userName = mPhoneView.getText().toString().trim();
		password = mPasswordView.getText().toString().trim();
		if (userName.length() == 0) {
			showToast(R.string.userNameIsNull);
			focusView = mPhoneView;
			focusView.requestFocus();
		} else if (password.length() == 0) {
			showToast(R.string.passwordIsNull);
			focusView = mPasswordView;
			focusView.requestFocus();
		} else if (isNumeric(userName)) {
			if (isPhoneVaild(userName)) {
				doLogin(userName, password);
			} else {
				showToast("输入的手机号不合法");
			}
		}

	}

	/**
	 * The thread object is only built here and stored in the inherited netThread; the answer
	 * arrives later in doResponse or doError with command RequestCommand.LOGIN.
	 */
	private void doLogin(String userName, String password) {
		
		AppTools.ShowProgressDialog(this, "提示", "正在加载中");
		OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("username", userName),
				new OkHttpClientManager.Param("password", password)};
		netThread = new WebServicesThread(RequestCommand.LOGIN,
				RequestMethodName.LOGIN, params,
				LoginActivity.this, RequestCommand.typePost);
	}

	@Override
	public void doResponse(byte command, String response) {
		super.doResponse(command, response);
		AppTools.CancelProgressDialog();
		switch (command) {
		case RequestCommand.LOGIN:
			try {
				// A reply longer than one character is read as a JSON object with coachid, logourl
				// and name. A shorter reply is read as a one-digit status code.
				if (response.length() > 1) {
					JSONObject jsonObject = new JSONObject(response);
					String coachid = jsonObject.getString("coachid");
					String imgUrl = jsonObject.getString("logourl");
					String username = jsonObject.getString("name");
					// The coachID saved here is what other screens send as privatecoachid, for
					// example MyAccountActivity.
					SPUtils.saveString(this, "userName", userName);
					SPUtils.saveString(this, "coachID", coachid);
					LoginSuccess(imgUrl,username);
					
				} else {
					// Codes 1 to 5 map to unregistered, not yet verified, under review, frozen and
					// wrong password. Any other digit does nothing, and a non-digit or empty reply
					// throws NumberFormatException, which the catch turns into the generic failure
					// toast.
					if (Integer.parseInt(response) == 1) {
						showToast("改手机尚未注册！");
					} else if (Integer.parseInt(response) == 2) {
						changeActivity(AuthenticationActivity.class);
						// For code 2 the typed name is saved even though login did not complete.
						SPUtils.saveString(this, "userName", userName); 
						showToast("该账号尚未认证！");
					} else if (Integer.parseInt(response) == 3) {
						showToast("该账号正在审核中！");
						changeActivity(WaitAuthenticationActivity.class);
						finish();
					} else if (Integer.parseInt(response) == 4) {
						showToast("账号被冻结！");
					} else if (Integer.parseInt(response) == 5) {
						showToast("密码错误，请重试！");
					}
				}
			} catch (Exception e) {
				// This also catches JSON replies that lack coachid, logourl or name, because
				// getString throws when a key is absent.
				e.printStackTrace();
				showToast("登录失败，请重试！");
			}
			break;

		default:
			break;
		}

	}
	
	/**
	 * Passes the server's logo URL and display name to MainActivity as extras, then finishes so
	 * that Back from the main screen does not return here.
	 */
	private void LoginSuccess(String imgUrl,String userName) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("imgUrl", imgUrl);
		intent.putExtra("userName", userName);
		startActivity(intent);
		finish();
	}

	/**
	 * Only the length is checked, so any 11-digit string passes, for example "13800138000"; login
	 * has already required that every character be a digit.
	 */
	private boolean isPhoneVaild(String phone) {
		return phone.length() == 11;
	}

	/**
	 * Returns true for an empty string, but login rejects empty names before it calls this.
	 */
	private static boolean isNumeric(String str) {
		for (int i = 0; i < str.length(); i++) {
			System.out.println(str.charAt(i));
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void doError(byte command, String errStr) {
		super.doError(command, errStr);
		AppTools.CancelProgressDialog();
		showToast("网络连接错误");
	}

	
}
