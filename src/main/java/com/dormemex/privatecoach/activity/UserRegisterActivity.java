/*
 * Collects a phone number, verification code and password, checks them locally, and sends either a
 * verification-code request or a registration request as a POST through WebServicesThread. Replies
 * come back by service id in doResponse, and failures in doError. The register button is disabled
 * from the moment a request is sent until one of those callbacks arrives. The isAgree flag, kept
 * in step with the agreement checkbox, is the only other state shared between the handlers.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager.Param;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户注册界面
 * Activity class for user register.
 */
public class UserRegisterActivity extends SuperActivity implements View.OnClickListener {

    private static final String TAG = "UserRegisterActivity";
    private Button mGetCheckCodeButton;
    private EditText mCheckCodeEditText;
    private EditText mPhoneEditText, mPasswordEditText;
    private Button mUserRegisterButton;
    private CheckBox mAgreeCheckBox;
    private TextView protocolTextView;
    private static final int AGREE = 0;
    private static final int NOT_AGREE = 1;
    /**
     * Starts as AGREE and is changed only by the checkbox listener in onCreate; doRegister reads
     * it as the last check before sending.
     */
    private int isAgree = AGREE;  //接受协议 0接受协议，1 没有接受协议

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        mPhoneEditText = (EditText) findViewById(R.id.register_phone);

        mCheckCodeEditText = (EditText) findViewById(R.id.checkCodeTextview);
        mPasswordEditText = (EditText) findViewById(R.id.input_password_edittext);
        mGetCheckCodeButton = (Button) findViewById(R.id.get_checkcode_button);
        mGetCheckCodeButton.setOnClickListener(this);

        mUserRegisterButton = (Button) findViewById(R.id.user_register_button);
        mUserRegisterButton.setOnClickListener(this);

        mAgreeCheckBox = (CheckBox) findViewById(R.id.readAndAgreeSomething_checkbox);
        // Maps the checked state to AGREE or NOT_AGREE so that doRegister can read the agreement
        // without querying the view.
        mAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isAgree = AGREE;
                } else {
                    isAgree = NOT_AGREE;
                }
            }
        });

        protocolTextView = (TextView) findViewById(R.id.protocolTextView);
        protocolTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in onCreate, so a click from any
        // other view does nothing.
        if (v == mGetCheckCodeButton) {
            try {
                doGetCheckCode();
            } catch (IOException e) {
                // The IOException is only printed; the user gets no message.
                e.printStackTrace();
            }
        } else if (v == mUserRegisterButton) {
            doRegister();
        } else if (v == protocolTextView) {
        }
    }

    /**
     * Only the length is checked, so any 11-character string passes, whether or not it is all
     * digits.
     */
    private boolean isPhoneVaild(String phone) {
        return phone.length() == 11;
    }

    private void doGetCheckCode() throws IOException {
        // 判断输入的手机号码
        String phoneNum = mPhoneEditText.getText().toString();
        // 假如手机号吗正确的话.那么就走获得验证码的网络请求
        if (isPhoneVaild(phoneNum)) {

            // GET_CHECK_CODE is also the id that doResponse matches to handle this request's
            // reply.
            Param[] param = new Param[1];
            param[0] = new Param("phone", phoneNum);
            netThread = new WebServicesThread(RequestCommand.GET_CHECK_CODE,
                    RequestMethodName.GET_CHECK_CODE, param, this, RequestCommand.typePost);
        } else {
            showToast("无法获取验证码");
        }
    }

    private boolean isPasswordVaild(String password) {
        boolean vaild = false;

        // Accepted lengths are 6 to 12 inclusive: "abc12" (5) is rejected and "abc123" (6) passes.
        if (password.length() < 6) {
            showToast("请输入大于6位的密码！");
        } else if (password.length() > 12) {
            showToast("请输入小于12位的密码！");
        } else if (isContainsOtherChar(password)) {
            showToast("密码不能包含特殊字符！");
        } else {
            vaild = true;
        }
        return vaild;
    }

    private boolean isContainsOtherChar(String string) {
        // Both ASCII and full-width symbols are listed, and find() rejects on a single match
        // anywhere: "abc@12" fails on '@'.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(string);
        boolean found = m.find();
        if(found) {
            showToast("密码不允许输入特殊字符！");
        }
        return found;
    }

    /**
     * 注册
     */
    private void doRegister() {
        // All three inputs are trimmed, so surrounding spaces count toward neither the
        // 11-character phone rule nor the 6-character code rule.
        final String phoneNum = mPhoneEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString().trim();
        final String checkcode = mCheckCodeEditText.getText().toString().trim();
        System.out.println("注册：" + phoneNum + ":" + checkcode);
        // The checks run in order (phone, code, empty password, password rules, agreement), and
        // the first failure shows its message and stops the submission.
        if (!isPhoneVaild(phoneNum)) {
            System.out.println("注册手机号：" + phoneNum + ":" + isPhoneVaild(phoneNum));
            showToast(R.string.inputIegalPhoneNum);
            return;
        }
        // The code must be exactly 6 characters long.
        if (checkcode.length() == 0 || checkcode.length() != 6) {
            System.out.println("注册验证码：" + phoneNum + ":" + checkcode);
            showToast(R.string.pleaseGetCheckCode);
            return;
        }
        if (password.length() == 0) {
            System.out.println("注册验证码：" + phoneNum + ":" + checkcode);
            showToast("密码不能为空！");
            return;
        }
        if (!isPasswordVaild(password)) {
            return;
        }
        if (isAgree == NOT_AGREE) {
            showToast("没有同意协议");
            return;
        }

        // Disabled to block repeat submissions; re-enabled when the service 1 response or error
        // arrives.
        mUserRegisterButton.setEnabled(false);
        // These keys are the field names the register request sends.
        Param[] param = new Param[3];
        param[0] = new Param("phone", phoneNum);
        param[1] = new Param("password", password);
        param[2] = new Param("code", checkcode);

        netThread = new WebServicesThread(RequestCommand.REGISTER, RequestMethodName.REGISTER,
                param, this, RequestCommand.typePost);
    }

    @Override
    public void doResponse(byte service_id, String result) {
        super.doResponse(service_id, result);
        try {
            switch (service_id) {
                case RequestCommand.REGISTER:
                    // The button is re-enabled before the result is inspected, so every reply,
                    // including an unrecognised one, makes it usable again.
                    mUserRegisterButton.setEnabled(true);
                    // 注册成功
                    if ("1".equals(result)) {
                        registerSuccess();
                    } else if ("2".equals(result)) {
                        showToast("手机号已被注册！");
                    } else if ("3".equals(result)) {
                        showToast("验证码错误！");
                    } else if ("0".equals(result)) {
                        showToast("失败请重试！");
                    }
                    break;
                case RequestCommand.GET_CHECK_CODE:
                    // Only the reply "1" produces a message here; any other reply to the code
                    // request is silent.
                    if ("1".equals(result)) {

                        showToast("该手机号已经被注册！");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // 忽略异常
        }

    }

    @Override
    public void doError(byte service_id, String error) {
        super.doError(service_id, error);
        // Only the register request disables a button, so it is the only error that needs to
        // re-enable one.
        if (service_id == RequestCommand.REGISTER) {
            mUserRegisterButton.setEnabled(true);
        }
    }

    private void registerSuccess() {
        showToast("注册成功！");
        // Closes the form after the success message.
        finish();
    }
}
