/*
 * Handles broadcasts from the push SDK, dispatching on the integer action extra: 10001 carries a
 * pass-through payload and 10002 carries the client ID, which is only logged. The payload is
 * parsed as JSON and dispatched on its mark field. Mark 1 is forwarded within the app as a local
 * broadcast, but only while MainActivity is in the foreground. Mark 3 plays a notification sound
 * and opens PayInfoActivity for the order id in the message. Other mark values, and payloads that
 * fail to parse, lead to no further action.
 */
package com.dormemex.privatecoach.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.activity.MainActivity;
import com.dormemex.privatecoach.activity.PayInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		switch (bundle.getInt("action")) {

		case 10001:// 获取透传数据
			
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			if (payload != null) {
				// The payload bytes are decoded with the platform default charset.
				String data = new String(payload);

				Log.e("--taskid-->", taskid);
				Log.e("--messageid-->", messageid);
				Log.e("--data-->", data);
				try {
					JSONObject object = new JSONObject(data);
					if (object.getInt("mark") == 1) {

						if (MainActivity.isForeground) {// 判断前台还是后台
							// LocalBroadcastManager delivers this only to receivers registered
							// inside this process.
							Intent intent1 = new Intent("com.dormemex.privatecoach.Receiver.MESSAGE_RECEIVED_ACTION");
							intent1.putExtra("message", data);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);// 发送应用内广播调用的activity去更新
						}
					} else if (object.getInt("mark") == 3) {
						// 播放提示音，同时弹出支付信息
						MediaPlayer player = MediaPlayer.create(context,R.raw.coachstart);
						// 播放完即释放播放器
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						player.start();
						Intent intent1 = new Intent(context,PayInfoActivity.class);
						intent1.putExtra("orderid", object.getString("orderid"));
						// This flag is required here because the activity is started from a
						// receiver context rather than from an activity.
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent1);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;

		case 10002:// 获取ClientID(cid)
			String cid = bundle.getString("clientid");
			Log.e("--cid-->", cid);
			break;
		}
	}
}
