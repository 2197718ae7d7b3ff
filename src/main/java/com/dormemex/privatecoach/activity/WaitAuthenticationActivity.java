/*
 * Shows a pending-review notice that greets the coach by the "userName" value saved through
 * SPUtils, with one button that closes the screen.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.utils.SPUtils;

/**
 * 等待审核界面
 */
public class WaitAuthenticationActivity extends SuperActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waitauthentication);

        initUi();
    }

    private void initUi() {
        Button button = (Button)findViewById(R.id.phone_sign_in_button);
        button.setOnClickListener(this);

        initTitle("等待审核");
        TextView  tv_Content = (TextView) findViewById(R.id.textView);
        // The name is read at display time, so it shows whatever value SPUtils holds when the
        // screen opens.
        tv_Content.setText("教练"+SPUtils.readString(this,"userName")+"您好\n您的信息已经提交到示例平台审核\n请耐心等待\n审核通过后将会由短信形式通知您!");
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; closing the screen is added only for the sign-in
        // button.
        super.onClick(v);

        switch (v.getId()){
            case R.id.phone_sign_in_button:
                finish();
                break;
        }
    }

}
