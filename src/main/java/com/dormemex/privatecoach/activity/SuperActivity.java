/*
 * Base activity that the app's screens extend. On create it caches the resources, the application
 * instance and a private preferences file, and registers itself with ActivityStack; onDestroy
 * removes it again, and quitApp passes control to ActivityStack.finishProgram. Each resume
 * republishes screen size and density into static BEApplication fields. It also gives helpers for
 * the shared title bar (back button, title, save text), toasts, starting activities, and two
 * popups: a photo source chooser and a subject filter. The network callbacks, init and refresh are
 * empty hooks for subclasses to override.
 */
package com.dormemex.privatecoach.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.WebServicesListener;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.ActivityStack;
import com.dormemex.privatecoach.utils.SPUtils;
import com.dormemex.privatecoach.utils.SystemUtils;

public class SuperActivity extends AppCompatActivity implements
		OnClickListener, WebServicesListener {

	public BEApplication app;
	/** 网络请求线程 */
	protected WebServicesThread netThread;
	SharedPreferences sp;
	public Resources res;

	/** UI */
	TextView textview_main;
	TextView textview_save;
	protected PopupWindow popupTakePhoto;
	protected PopupWindow popupWindowFilter;
	protected Button buttonTakePhoto;
	protected Button buttonAlbum;

	ImageView backButton;


	/** popupwindow 筛选科目title */
	protected LinearLayout layoutTwo;
	protected LinearLayout layoutThree;
	protected TextView subjectTwoText;
	protected TextView subjectThreeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.res = getResources();
		this.app=BEApplication.getInstance();
		sp = getSharedPreferences("PRIVATECOACHSHARED", MODE_PRIVATE);
		// It is added here and removed in onDestroy, so ActivityStack holds this activity for its
		// whole lifetime.
		ActivityStack.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only after create, so the static screen metrics follow a
		// rotation before subclass code after super.onResume reads them.
		getDimention();
		// 统计时长
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 统计时长
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.removeActivity(this);
		Log.e("--onCreate-->", SPUtils.readBoolean(this, "isclose")+"");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 得到屏幕宽高、密度
	 */
	private void getDimention() {
		// It overwrites the process-wide static width, height and density; code that reads them
		// before the first resume gets whatever they held before.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		BEApplication.width = metric.widthPixels; // 宽度（PX）
		BEApplication.height = metric.heightPixels; // 高度（PX）
		BEApplication.dx = metric.density;
	}

	public void showToast(String info) {
		Toast.makeText(SuperActivity.this, info, Toast.LENGTH_LONG).show();
	}

	public void showToast(int infoId) {
		Toast.makeText(SuperActivity.this, infoId, Toast.LENGTH_LONG).show();
	}


	/**
	 * 头布局点击返回事件  名称变化回掉
	 */
	protected void initBackButtonCallBack() {
		// Unlike initBackButton, the click goes to this activity's onClick, and the base onClick
		// ignores the back button, so a subclass using this must handle R.id.btn_back itself or
		// the button does nothing.
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
	}

	/**
	 * 头布局点击返回事件
	 */
	protected void initBackButton() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 设置顶部标题，该方法是字符串
	 */
	protected void initTitle(String titleName) {
		// The view is looked up once and cached; the layout must contain R.id.tv_app_titleName, or
		// setVisibility throws on the null result.
		if (textview_main == null) {
			textview_main = (TextView) findViewById(R.id.tv_app_titleName);
		}
		textview_main.setVisibility(View.VISIBLE);
		textview_main.setText(titleName);
	}

	/**
	 * 设置顶部标题，该方法是从string.xml中获取id
	 */
	protected void initTitle(int resid) {
		if (textview_main == null) {
			textview_main = (TextView) findViewById(R.id.tv_app_titleName);
		}
		textview_main.setVisibility(View.VISIBLE);
		textview_main.setText(res.getText(resid));
	}

	/**
	 * 初始化文字保存按钮
	 */
	protected void initSaveButton(String titleName) {
		// The save text also sends its clicks to onClick, so the subclass decides what saving
		// does.
		if (textview_save == null) {
			textview_save = (TextView) findViewById(R.id.tv_app_save);
		}
		textview_save.setVisibility(View.VISIBLE);
		textview_save.setText(titleName);
		textview_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the filter icon is handled here; subclasses call super.onClick first and then
		// switch on the view id. If filterImageView was never set it stays null, and no real view
		// matches it.
		if(v == filterImageView){
			showPopupFilter();
		}
	}

	@Override
	public void init() {

	}

	public void changeActivity(Class<?> activityClass) {
		// No flags are set and nothing is finished, so the current screen stays underneath the new
		// one.
		Intent intent = new Intent(SuperActivity.this, activityClass);
		startActivity(intent);
	}



	protected void showPhotoPopup() {

		LayoutInflater layoutInflater = getLayoutInflater();
		View v = layoutInflater.inflate(R.layout.popup_take_photo, null);

		// FILL_PARENT width makes the chooser span the window, and the background drawable is set
		// so that touches outside can dismiss it.
		popupTakePhoto = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupTakePhoto.setBackgroundDrawable(new BitmapDrawable());
		popupTakePhoto.setFocusable(true);
		popupTakePhoto.setOutsideTouchable(true);

		buttonTakePhoto = (Button) v.findViewById(R.id.buttonTakePhoto);
		buttonAlbum = (Button) v.findViewById(R.id.buttonPhotoAlbum);
		Button buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
		// The camera and album buttons report to this activity's onClick, so subclasses decide
		// what each one does by comparing the clicked view with these fields.
		buttonTakePhoto.setOnClickListener(this);
		buttonAlbum.setOnClickListener(this);

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel and a tap on the popup's own background both dismiss it and clear the
				// field, so a later showPhotoPopup builds a fresh window.
				if (popupTakePhoto != null) {
					popupTakePhoto.dismiss();
					popupTakePhoto = null;
				}
			}
		});

		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popupTakePhoto != null) {
					popupTakePhoto.dismiss();
					popupTakePhoto = null;
				}

			}
		});

		popupTakePhoto.setAnimationStyle(R.style.popupWindowStyle);
		// It is anchored to the view R.id.title, which the current layout must contain, and shown
		// at the bottom of the window.
		popupTakePhoto.showAtLocation((View) this.findViewById(R.id.title),
				Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * These are empty defaults, so a subclass overrides only the callbacks it needs.
	 */
	@Override
	public void doError(byte command, String errStr) {}

	@Override
	public void doResponse(byte command, String response) {
		
	}

	/**
	 * popupwindow 筛选科目title
	 */
	private ImageView titleImage;
	public ImageView modifyImageView;
	public ImageView favriateImageView;
	public ImageView filterImageView;
	Toolbar toolbar;

	protected void showPopupFilter() {

		// A new popup is built on each call. toolbar is read here rather than looked up, so it
		// must already refer to a laid-out view when the filter icon is tapped.
		LayoutInflater layoutInflater = getLayoutInflater();
		View v = layoutInflater.inflate(R.layout.popup_filter_subject, null);

		popupWindowFilter = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// With a 56 px toolbar, the popup sits 106 px below the top and 5 dp in from the right edge.
		int yOffset = toolbar.getHeight()+50;
		int xOffset = SystemUtils.Dp2Px(SuperActivity.this, 5f);
		popupWindowFilter.setBackgroundDrawable(new BitmapDrawable(
				this.getResources(), (Bitmap) null));
		popupWindowFilter.setOutsideTouchable(true);
		popupWindowFilter.setAnimationStyle(android.R.style.Animation_Dialog);

		popupWindowFilter.showAtLocation(toolbar,
				Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
		

		layoutTwo = (LinearLayout) v.findViewById(R.id.two_linearlayout);
		layoutThree = (LinearLayout) v.findViewById(R.id.three_linearlayout);
		subjectTwoText = (TextView) v.findViewById(R.id.subjecttext2);
		subjectThreeText = (TextView) v
				.findViewById(R.id.subjecttext3);
		
		//点击一次后，默认选中刚才筛选的科目
		String subject = SPUtils.readString(getBaseContext(), "subjectFilter");
		// The stored choice decides which row is highlighted: missing or empty highlights subject
		// two, "2" or "3" highlights that row, any other number highlights none, and a non-numeric
		// value makes parseInt throw.
		if (subject != null && !subject.equals("")) {
			int sub = Integer.parseInt(subject);
			if (sub == 2) {
				subjectTwoText.setTextColor(res.getColor(R.color.loginBkg));
			} else if (sub == 3) {
				subjectThreeText.setTextColor(res.getColor(R.color.loginBkg));
			}
		} else {
			subjectTwoText.setTextColor(res.getColor(R.color.loginBkg));
		}
		
		layoutTwo.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				// The order matters: the choice is saved before refresh runs, so a subclass's
				// refresh can read the new subjectFilter, and the field is cleared only after
				// refresh returns.
				SPUtils.saveString(getBaseContext(), "subjectFilter", "2");
				subjectTwoText.setTextColor(res.getColor(R.color.loginBkg));
				popupWindowFilter.dismiss();
				refresh();
				popupWindowFilter = null;
			}
		});
		
		layoutThree.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SPUtils.saveString(getBaseContext(), "subjectFilter", "3");
				subjectThreeText.setTextColor(res.getColor(R.color.loginBkg));
				popupWindowFilter.dismiss();
				refresh();
				popupWindowFilter = null;
			}
		});
	}


	/**
	 * Hook called after a subject is chosen in the filter popup; it does nothing here.
	 */
	protected void refresh() {
		
	}
	
	
	public void quitApp(){
		ActivityStack.finishProgram();
	}
	
	
	
	/**
	 * This is static, so the 2000 ms window is shared by every activity in the process.
	 */
	private static long lastClickTime = 0;

	/**
	 * 防止重复点击 2000ms内有效
	 */
	private synchronized static boolean isFastClick() {
		// Only a call outside the window records its time, so taps inside the window do not extend
		// it: at t, t+1500 and t+2100 ms the results are false, true, false.
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 2000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
