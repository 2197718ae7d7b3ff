/*
 * Shown when a practice session ends. It plays an audio clip and computes the minutes between the
 * start time saved in preferences and the current order's end time. It then shows a summary with
 * the order id, both times, the minutes and the price. The finish button saves the
 * "is_ordercomplete" flag before closing, hardware keys are ignored, and the player is released in
 * onDestroy.
 */
package com.dormemex.privatecoach.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.utils.SPUtils;

import java.text.SimpleDateFormat;

/**
 * @ Description 练车完成页面
 */
public class EndStudyActiviy extends SuperActivity{

    private MediaPlayer mp; // 语音播报对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderinfo_endstudy);
        initTitle("练车完成");

        // 音频播放
        mp = MediaPlayer.create(this, R.raw.endstudy);
        // MediaPlayer.create returns a player that is already prepared, so it can start at once.
        mp.start();

        TextView tv_info = (TextView) findViewById(R.id.tv_endstudy_info);
        Button btn_complate = (Button) findViewById(R.id.btn_complate);
        btn_complate.setOnClickListener(this);

        // 得到本次练车花了几分钟
        Long start_dateTime = null;
        Long end_dateTime = null;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int xftime = 0;
        try {
            start_dateTime = sf.parse(SPUtils.readString(this,"startDate")).getTime();
            end_dateTime = sf.parse(BEApplication.order.end_time).getTime();
            // Integer division truncates: a start of 10:00:00 and an end of 10:29:59 give
            // 1,799,000 ms, which becomes 29 minutes. The summary adds 1, showing 30. If either
            // time fails to parse, xftime stays 0 and the summary shows 1 minute.
            xftime = (int)((end_dateTime - start_dateTime)/1000/60);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_info.setText("您的编号为"+ BEApplication.order.id +"的订单于" + SPUtils.readString(this, "startDate")
                + "开始," + BEApplication.order.end_time + "结束,本次练车共计"+(xftime+1)+"分钟,付款金额为"+BEApplication.order.price+"元.");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_complate:   // 完成页面跳转
                // 保存订单完成标志位
                SPUtils.saveBoolean(this, "is_ordercomplete", true);

                finish();
                break;
        }
    }

    /**
     * 按键不交给父类处理，返回键等按键在此页面不起作用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.release();
        }
    }
}
