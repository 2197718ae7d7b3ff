/*
 * Holds process-wide state that other classes read and write through static fields: screen
 * metrics, location, a shared image cache, the currently selected order and an order-change
 * counter. When the process starts, onCreate records the instance for getInstance, clears the
 * order-complete flag in preferences and initializes the push SDK.
 */
package com.dormemex.privatecoach;

import android.app.Application;

import com.igexin.sdk.PushManager;
import com.dormemex.privatecoach.bean.OrderBean;
import com.dormemex.privatecoach.model.PrivateOrder;
import com.dormemex.privatecoach.utils.AsyncImageLoader;
import com.dormemex.privatecoach.utils.SPUtils;

public class BEApplication extends Application{

	private static BEApplication app = null;
	// 订单变更标记，非0时列表需要重新加载
	public static int CHANGECODE = 0;
	// 分辨率
	public static int width = 480;
	public static int height = 800;
	// 密度
	public static double dx = 1;
	// 图片缓存
	public static AsyncImageLoader loader = new AsyncImageLoader();
	// 存储经纬度
	public static double longitude = 0;
	public static double latitude = 0;
	// 存储订单Bean
	public static OrderBean order;
	public static PrivateOrder porder;

	public static BEApplication getInstance() {
		return app;
	}
	
	 
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		// Because the flag is cleared at every process start, a true value left over from an
		// earlier run cannot make an order screen finish itself in onRestart.
		SPUtils.saveBoolean(this,BEConstants.IS_ORDERCOMPLETE,false);// 重置订单是否完成的标记
		PushManager.getInstance().initialize(this.getApplicationContext());
	}

}
