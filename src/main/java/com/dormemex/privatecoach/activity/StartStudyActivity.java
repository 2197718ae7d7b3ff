/*
 * Shows a running practice session for app.order, plays a start sound and saves an in-progress
 * marker (flag, start time and order id) to SPUtils. A one-second Timer increments START off the
 * main thread and posts to handler, which renders it as HH:MM:SS. Ending requires confirming a
 * dialog, which posts ENDSTUDY. On a usable response it clears the marker, stops the timer, stores
 * end time and price on app.order, and moves to EndStudyActiviy. Returning via onRestart closes
 * the screen if "is_ordercomplete" is set.
 */
package com.dormemex.privatecoach.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.bean.OrderBean;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StartStudyActivity extends SuperActivity {
    private MediaPlayer mp;
    /**
     * Seconds since onCreate; counting restarts at 0 whenever the activity is created again.
     */
    private int START = 0;
    private Timer backTime;
    private TextView tv_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderinfo_studying);
        initBackButton();
        initTitle("开始练车");
        TextView tv_order1 = (TextView) findViewById(R.id.tv_text1);
        TextView tv_order2 = (TextView) findViewById(R.id.tv_text2);
        tv_timer = (TextView) findViewById(R.id.tv_orderinfo_timer);

        // 播放音频
        mp = MediaPlayer.create(StartStudyActivity.this, R.raw.coachstart);
        mp.start();

        // 初始化Ui
        tv_order1.setText("     您的编号为" + app.order.id + "的订单于"
                + SPUtils.readString(StartStudyActivity.this, "startDate")
                + "开始");
        tv_order2.setText("     学员" + app.order.nickname
                + "已经上车,练车计时开始,预计练车时长" + app.order.plan_hours
                + "小时,练车结束请点击结束按钮进入结算.");
        Button btn_end = (Button) findViewById(R.id.btn_end);
        btn_end.setOnClickListener(this);

        // These three keys mark a session in progress and are cleared only on a successful
        // ENDSTUDY response; each onCreate overwrites the stored start time with the current time.
        SPUtils.saveBoolean(StartStudyActivity.this, "IS_SAVE_TAG", true);
        SPUtils.saveString(StartStudyActivity.this, "save_time_tag",
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
        SPUtils.saveString(StartStudyActivity.this, "SAVE_TIME_ORDERID",
                app.order.id);

        backTime = new Timer();
        // Zero delay makes the first tick immediate, so the display starts at 00:00:01.
        backTime.schedule(new TimerTask() {

            @Override
            public void run() {
                // The lock is the TimerTask instance itself, since this refers to the anonymous
                // task.
                synchronized (this) {
                    START++;
                    handler.sendEmptyMessage(0);
                }

            }
        }, 0, 1000);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_end:
                // endStudy runs only from the dialog's positive button.
                alertAlertDialog("是否结束训练？");
                break;

            default:
                break;
        }
    }

    /**
     * 结束练车
     */
    private void endStudy() {
        AppTools
                .ShowProgressDialog(StartStudyActivity.this, "提示", "正在加载中");
        netThread = new WebServicesThread(RequestCommand.ENDSTUDY,
                RequestMethodName.ENDSTUDY, new OkHttpClientManager.Param[]{new OkHttpClientManager.Param("orderid",
                app.order.id)}, StartStudyActivity.this, RequestCommand.typePost);
    }

    @Override
    public void doResponse(byte command, String response) {
        super.doResponse(command, response);
        AppTools.CancelProgressDialog();
        switch (command) {
            case RequestCommand.ENDSTUDY:
                try {
                    // A response of 2 characters or fewer is treated as failure and only shows a
                    // toast.
                    if (response.length() > 2) {
                        // The marker is cleared, the timer stopped and the state set before the
                        // JSON is parsed, so a parse failure keeps those changes but skips
                        // navigation and shows no toast.
                        SPUtils.saveBoolean(StartStudyActivity.this,
                                "IS_SAVE_TAG", false);
                        SPUtils.saveString(StartStudyActivity.this,
                                "save_time_tag", "");
                        SPUtils.saveString(StartStudyActivity.this,
                                "SAVE_TIME_ORDERID", "");
                        if (backTime != null) {
                            backTime.cancel();
                        }
                        app.order.state = String
                                .valueOf(OrderBean.HAVINGEND);
                        JSONObject object = new JSONObject(response);
                        app.order.end_time = object.getString("time");
                        app.order.price = object.getString("price");
                        changeActivity(EndStudyActiviy.class);

                    } else {
                        showToast("网络错误,请稍后重试");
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
        showToast("网络异常");
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Example: START = 3725 gives h = 1, m = 125 / 60 = 2, s = 5, shown as "01:02:05"; 100
            // hours or more prints three hour digits. msg.what is ignored.
            int h = START / 3600;
            int m = START % 3600 / 60;
            int s = START % 60;

            String hh = null;
            String mm = null;
            String ss = null;

            if (h < 10) {
                hh = "0" + h;
            } else {
                hh = String.valueOf(h);
            }

            if (m < 10) {
                mm = "0" + m;
            } else {
                mm = String.valueOf(m);
            }

            if (s < 10) {
                ss = "0" + s;
            } else {
                ss = String.valueOf(s);
            }

            tv_timer.setText(hh + ":" + mm + ":" + ss);

        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is read on each return to this screen; when true, the session screen is closed.
        if (true == SPUtils.readBoolean(StartStudyActivity.this,
                "is_ordercomplete")) {
            finish();
        }
    }

    private void alertAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                StartStudyActivity.this)
                .setMessage(message)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                endStudy();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here also covers the case where ENDSTUDY never succeeded.
        backTime.cancel();
        if (mp != null) {
            mp.release();
        }
    }

}
