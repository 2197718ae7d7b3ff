/*
 * Offers the choice between the login and registration screens, and closes itself when the saved
 * boolean "isclose" is true on creation or restart. The flag is set back to false each time it
 * causes a close.
 */
package com.dormemex.privatecoach.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.utils.SPUtils;

public class WelcomeActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("--onCreate-->", SPUtils.readBoolean(this, "isclose")+"");
        // finish() only requests closing, so the rest of onCreate still runs and inflates the
        // layout.
        if (SPUtils.readBoolean(this, "isclose")){
            // Clearing the flag means only one create or restart is closed; the next one shows the
            // screen normally.
            SPUtils.saveBoolean(this, "isclose", false);

            finish();
        }

        setContentView(R.layout.activity_welcome);

        Button btn_Login = (Button) findViewById(R.id.phone_sign_in_button);
        Button btn_register = (Button) findViewById(R.id.register_button);
        btn_Login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
    }

    @Override
    public void  onClick(View v){
        super.onClick(v);
        switch (v.getId()){
            case R.id.phone_sign_in_button:
                changeActivity(LoginActivity.class);
                break;
            case R.id.register_button:
                changeActivity(UserRegisterActivity.class);
                break;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("--onRestart-->", SPUtils.readBoolean(this, "isclose")+"");
        // The same check on restart covers returning to this activity after it has already been
        // created.
        if (SPUtils.readBoolean(this, "isclose")){
            finish();
            SPUtils.saveBoolean(this, "isclose", false);
        }
    }


    /**
     * Public, so code holding a reference to this activity can close it.
     */
    public void activittFinish(){
        finish();
    }
}
