/*
 * Shows the signed-in coach's profile fetched from the server and lets the user change the head
 * image, open the account screen or log out. The user name saved under "userName" through SPUtils
 * keys both the PERSONINFO fetch and the UPLOADIMGURL upload, and doResponse tells the two replies
 * apart by cmdId. A new head image comes back through onActivityResult and is held in bitmapPhoto.
 * It is shown locally, then uploaded as Base64, and on success it is also set on MainActivity's
 * static head image view.
 */
package com.dormemex.privatecoach.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormemex.privatecoach.BEApplication;
import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.bean.UserBean;
import com.dormemex.privatecoach.net.OkHttpClientManager;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.Response;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.AsyncImageLoader;
import com.dormemex.privatecoach.utils.ImageUtils;
import com.dormemex.privatecoach.utils.PhotoUtils;
import com.dormemex.privatecoach.utils.SPUtils;
import com.dormemex.privatecoach.utils.SystemUtils;

public class PersonInfoActivity extends SuperActivity {

	private ImageView iv_headUrl;// 头像
	private TextView tv_username;// 用户昵称
	private TextView tv_userSex;// 用户性别
	private TextView tv_phoneNum;// 用户手机号
	private TextView tv_IDcard;// 用户身份证
	private TextView tv_carNum;// 车牌号
	private TextView tv_carType;// 车辆型号
	private TextView tv_space;
	private RelativeLayout relative_money;// 我的账户

	/**
	 * Last captured or picked head image; uploadImgUrl encodes it, and the upload success branch
	 * reuses it for MainActivity's view.
	 */
	private Bitmap bitmapPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo);
		initUi();
		// The fetch starts after initUi, so the views exist when showUserInfo runs.
		getUserInfoWithBackGroud();
	}

	private void initUi() {
		initBackButton();
		initTitle("个人信息");

		iv_headUrl = (ImageView) findViewById(R.id.iv_personInfo_headUrl);
		tv_username = (TextView) findViewById(R.id.tv_personInfo_username);
		tv_userSex = (TextView) findViewById(R.id.tv_personInfo_usersex);
		tv_phoneNum = (TextView) findViewById(R.id.tv_personInfo_userPhone);
		tv_IDcard = (TextView) findViewById(R.id.tv_personInfo_userIDcard);
		tv_carNum = (TextView) findViewById(R.id.tv_personInfo_carNum);
		tv_carType = (TextView) findViewById(R.id.tv_personInfo_carType);
		tv_space = (TextView) findViewById(R.id.tv_personInfo_space);
		iv_headUrl.setOnClickListener(this);
		relative_money = (RelativeLayout) findViewById(R.id.relative_personInfo_money);
		relative_money.setOnClickListener(this);
		Button btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(this);
	}

	/**
	 * 后台获取个人信息
	 */
	private void getUserInfoWithBackGroud() {
		AppTools.ShowProgressDialog(PersonInfoActivity.this, "提示", "正在加载中...");
		// The reply is handled in doResponse under PERSONINFO, and doError closes the same dialog.
		netThread = new WebServicesThread(RequestCommand.PERSONINFO, RequestMethodName.PERSONINFO,
				new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("private_username", SPUtils.readString(PersonInfoActivity.this, "userName")), }, this, RequestCommand.typePost);

	}

	/**
	 * 服务器相应回调
	 */
	@Override
	public void doResponse(byte cmdId, String result) {
		super.doResponse(cmdId, result);
		AppTools.CancelProgressDialog();
		switch (cmdId) {
		case RequestCommand.PERSONINFO:
			UserBean userBean = Response.parseUserInfoResult(result);
			// When isResult is false, only a retry toast is shown and the views keep their layout
			// text.
			if (userBean.isResult) {
				showUserInfo(userBean);
			} else {
				showToast("获取信息失败请重试!");
			}
			break;
		case RequestCommand.UPLOADIMGURL:
			if ("1".equals(result)) {
				showToast("上传头像成功");
				// The static view is null-checked before use; its rounded copy is made from
				// bitmapPhoto, the image that was just uploaded.
				if (MainActivity.iv_headUrl != null) {
					MainActivity.iv_headUrl.setImageBitmap(ImageUtils.toRoundCorner(bitmapPhoto));
				}
			} else {
				showToast("上传头像失败");
			}
			break;
		}
	}

	/**
	 * 服务器响应失败
	 */
	@Override
	public void doError(byte cmdId, String errorStr) {
		super.doError(cmdId, errorStr);
		AppTools.CancelProgressDialog();
		showToast("数据加载异常");
	}

	/**
	 * 显示个人信息
	 *
	 * @param _user
	 */
	private void showUserInfo(UserBean _user) {
		tv_username.setText(_user.userName);
		tv_phoneNum.setText(_user.phoneNum);
		tv_IDcard.setText(_user.IDcard);
		// Sex is parsed as an integer: 1 shows 男 and any other number shows 女.
		String userSex = Integer.parseInt(_user.Sex) == 1 ? "男" : "女";
		tv_userSex.setText(userSex);
		tv_carNum.setText(_user.carNum);
		tv_carType.setText(_user.carType);
		tv_space.setText(_user.space);
		// Default head image, used when there is no URL or no loaded bitmap yet.
		Bitmap bitmapDefault = BitmapFactory.decodeResource(res, R.drawable.userhead);
		String url = SystemUtils.getFullAddressUrl(_user.headUrl);
		// An empty full URL skips loading and shows the default.
		if (url.length() > 0) {
			Bitmap b = BEApplication.loader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(bitmap, 150));
				}
			});
			// A non-null return is shown right away. On null, the default is shown and the
			// callback above replaces it when it delivers a bitmap. Every path crops through
			// centerSquareScaleBitmap with size 150.
			if (b != null) {
				iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(b, 150));
			} else {
				iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(bitmapDefault, 150));
			}
		} else {
			iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(bitmapDefault, 150));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The head image opens the photo popup; buttonTakePhoto and buttonAlbum start capture or
		// gallery selection, and their results return to onActivityResult.
		if (v == iv_headUrl) {
			showPhotoPopup();
		} else if (v == buttonTakePhoto) {
			PhotoUtils.takePhoto(PersonInfoActivity.this);
		} else if (v == buttonAlbum) {
			PhotoUtils.requestGalleryPhoto(PersonInfoActivity.this);
		} else if (v.getId() == R.id.btn_logout) {
			logout();
		} else if (v.getId() == R.id.relative_personInfo_money) {
			changeActivity(MyAccountActivity.class);
		}
	}

	private void logout() {
		Intent intent = new Intent(PersonInfoActivity.this, LoginActivity.class);
		startActivity(intent);

		// The result is set before finish so it reaches the activity that started this one for a
		// result: result code MainActivity.EXIT with extra "result" set to
		// MainActivity.RESULCLOSE.
		Intent resutlintent = new Intent();
		resutlintent.putExtra("result", MainActivity.RESULCLOSE);
		PersonInfoActivity.this.setResult(MainActivity.EXIT, resutlintent);
		PersonInfoActivity.this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks skip everything, including the upload.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 0 is handled as a camera capture read from
			// PhotoUtils.TAKE_PHOTO_FILE_PATH, and code 1 as a gallery pick read from the returned
			// intent.
			case 0:
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at one eighth of each dimension, e.g. a 4000×3000 capture becomes
					// 500×375, a sixty-fourth of the pixels, which keeps memory use and the Base64
					// upload small.
					options.inSampleSize = 8;
					bitmapPhoto = BitmapFactory.decodeFile(PhotoUtils.TAKE_PHOTO_FILE_PATH, options);
					iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(bitmapPhoto, 150));
					// The popup is closed only after the image is shown; an exception before this
					// point leaves it open.
					if (popupTakePhoto != null) {
						popupTakePhoto.dismiss();
						popupTakePhoto = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				if (data != null) {
					try {
						bitmapPhoto = ImageUtils.getBitmapFromUri(getContentResolver(), data);
						iv_headUrl.setImageBitmap(ImageUtils.centerSquareScaleBitmap(bitmapPhoto, 150));
						if (popupTakePhoto != null) {
							popupTakePhoto.dismiss();
							popupTakePhoto = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 读不出的图片不上传，也不把之前的头像当新头像上传
						bitmapPhoto = null;
						showToast("图片读取失败");
					}
				}
				break;
			default:
				break;
			}

			// The upload runs whenever bitmapPhoto holds a bitmap after the switch, so a failed
			// gallery read, which sets it to null, sends nothing.
			if (bitmapPhoto != null) {
				uploadImgUrl();
			}
		}
	}

	/**
	 * 上传头像
	 */
	private void uploadImgUrl() {
		AppTools.ShowProgressDialog(PersonInfoActivity.this, "提示", "上传头像中..");
		// Sends the image as Base64 under privatecoachlogo together with the saved user name;
		// doResponse treats the reply "1" as success.
		netThread = new WebServicesThread(RequestCommand.UPLOADIMGURL, RequestMethodName.UPLOADIMGURL, new OkHttpClientManager.Param[] { new OkHttpClientManager.Param("privatecoachlogo", ImageUtils.getBase64Str(bitmapPhoto)),
				new OkHttpClientManager.Param("private_username", SPUtils.readString(PersonInfoActivity.this, "userName")) }, this, RequestCommand.typePost);
	}

}
