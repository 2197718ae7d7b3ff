/*
 * Runs a two-page form that collects a learner's identity details, vehicle details and five
 * document photos, then posts everything to a web service. On start it asks for the list of
 * driving schools and binds the subject spinner; each subject choice triggers a car-type request.
 * Server replies come back through doResponse, keyed by command, and fill the lists behind the
 * spinners. STEP picks which panel is visible, so the same save and back buttons first validate
 * page one, then validate page two and submit. A photo tap records a target ImageView and a slot
 * number in TAG, and onActivityResult later stores the decoded image in that slot.
 */
package com.dormemex.privatecoach.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dormemex.privatecoach.R;
import com.dormemex.privatecoach.net.OkHttpClientManager.Param;
import com.dormemex.privatecoach.net.RequestCommand;
import com.dormemex.privatecoach.net.RequestMethodName;
import com.dormemex.privatecoach.net.WebServicesThread;
import com.dormemex.privatecoach.utils.AppTools;
import com.dormemex.privatecoach.utils.ImageUtils;
import com.dormemex.privatecoach.utils.PhotoUtils;
import com.dormemex.privatecoach.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all form state in fields, because the values arrive through separate click, spinner,
 * network and activity-result callbacks.
 */
public class AuthenticationActivity extends SuperActivity {

	private LinearLayout linear_authentication;
	private LinearLayout linear_carInfo;
	private LinearLayout linear_Sex_man;
	private LinearLayout linear_Sex_woman;

	private ImageView iv_sex_man;
	private ImageView iv_sex_woman;
	private ImageView iv_IDcardToFace;
	private ImageView iv_takeIDcard;
	private ImageView iv_driverCard;
	private ImageView iv_vehicleLicence;
	private ImageView iv_reconstructCard;

	private EditText et_userName;
	private EditText et_carNum;
	private EditText et_IDcard;

	private Bitmap bitmap_IDcardFace;
	private Bitmap bitmap_takeIdCard;
	private Bitmap bitmap_driverCard;
	private Bitmap bitmap_vehicleLicence;
	private Bitmap bitmap_reconstruct;

	private Spinner spinner_carType;
	private Spinner spinner_space;
	private Spinner spinner_subject;

	/**
	 * Set by the space spinner listener from the "spaceid" key and sent as private_space by
	 * inputData.
	 */
	private String SPACESID;
	/**
	 * Holds the text of the chosen subject entry; getCarType turns it into the number sent to the
	 * server.
	 */
	private String SUJECTTAG;
	/**
	 * Set from the "id" key of the chosen car type and sent as private_carid.
	 */
	private String CARID;

	/**
	 * Holds one map per car type with keys "id", "private_cartype", "private_car_subject" and
	 * "private_car_price"; its order matches the car type spinner entries, so a spinner position
	 * indexes it directly.
	 */
	private List<HashMap<String, String>> catType_lists;
	/**
	 * Holds one map per driving school with keys "spaceid" and "space", in the same order as the
	 * space spinner entries.
	 */
	private List<HashMap<String, String>> space_lists;

	private ArrayAdapter adapter_cartype;
	private ArrayAdapter adapter_space;
	private ArrayAdapter adapter_subject;

	/**
	 * Holds the ImageView that onActivityResult previews the new photo in; onClick sets it
	 * together with TAG.
	 */
	private ImageView photoImg;

	/** 拍照后bitmap */
	private Bitmap bitmapPhoto;
	/**
	 * Picks which of the five photo slots onActivityResult fills, and 0 means no slot.
	 */
	private int TAG = 0;// 1、身份证正面 2、身份证反面 3、驾驶证 4、行车证 5、改装证

	/**
	 * Holds "1" for man or "2" for woman, as set by the two sex rows in onClick, and is sent as
	 * private_sex.
	 */
	private String SEX = "1";
	/**
	 * Holds 1 while the identity panel is shown and 2 while the car panel is shown; the back and
	 * save buttons branch on it.
	 */
	private int STEP = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		initUI();
		// Setting the subject adapter lets the spinner report its first entry, and that selection
		// starts the first car-type request.
		getSpace();
		subjectSpinnerDataBind();
		space_lists = new ArrayList<HashMap<String, String>>();
	}

	private void initUI() {
		initTitle("认证信息");
		initSaveButton("保存");
		initBackButtonCallBack();
		linear_authentication = (LinearLayout) findViewById(R.id.linar_main_authentication);
		linear_carInfo = (LinearLayout) findViewById(R.id.linar_main_carInfo);
		iv_IDcardToFace = (ImageView) findViewById(R.id.iv_authentication_IDcardFace);
		iv_IDcardToFace.setOnClickListener(this);
		iv_takeIDcard = (ImageView) findViewById(R.id.iv_authentication_takeIDcard);
		iv_takeIDcard.setOnClickListener(this);
		et_userName = (EditText) findViewById(R.id.et_authentication_username);
		et_IDcard = (EditText) findViewById(R.id.et_authentication_IDcard);
		linear_Sex_man = (LinearLayout) findViewById(R.id.linear_authentication_sex_man);
		linear_Sex_woman = (LinearLayout) findViewById(R.id.linear_authentication_sex_woman);
		linear_Sex_man.setOnClickListener(this);
		linear_Sex_woman.setOnClickListener(this);
		iv_sex_man = (ImageView) findViewById(R.id.iv_authentication_sex_man);
		iv_sex_woman = (ImageView) findViewById(R.id.iv_authentication_sex_woman);
		et_carNum = (EditText) findViewById(R.id.et_authentication_carNum);
		spinner_carType = (Spinner) findViewById(R.id.spinner_authentication_checkCarType);
		spinner_space = (Spinner) findViewById(R.id.spinner_authentication_checkSpace);
		spinner_subject = (Spinner) findViewById(R.id.spinner_authentication_subject);
		iv_vehicleLicence = (ImageView) findViewById(R.id.iv_authentication_vehicleLicence);
		iv_vehicleLicence.setOnClickListener(this);
		iv_reconstructCard = (ImageView) findViewById(R.id.iv_authentication_reconstruct);
		iv_reconstructCard.setOnClickListener(this);
		iv_driverCard = (ImageView) findViewById(R.id.iv_authentication_driverCard);
		iv_driverCard.setOnClickListener(this);

		spinner_space
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The position indexes space_lists because spaceSpinnerDataBind builds the
						// adapter from that list in order.
						HashMap<String, String> map = space_lists
								.get(position);
						SPACESID = map.get("spaceid");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		spinner_subject
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The subject array is read again here, so the text matches the entry the
						// subject adapter shows at this position.
						SUJECTTAG = getResources().getStringArray(
								R.array.subject)[position];
						getCarType();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						SUJECTTAG = getResources()
								.getStringArray(R.array.subject)[0];
						getCarType();
					}
				});

		spinner_carType
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The position indexes catType_lists because carTypeSpinnerDataBind builds
						// the adapter from that list in order.
						HashMap<String, String> map = catType_lists
								.get(position);
						CARID = map.get("id");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Falls back to the first loaded car type, if the subject has any.
						if (catType_lists.size() > 0) {
							HashMap<String, String> map = catType_lists.get(0);
							CARID = map.get("id");
						}
					}
				});
	}

	/** 驾校数据绑定 */
	private void spaceSpinnerDataBind() {
		// Builds the visible names in the order of space_lists, so spinner positions stay aligned
		// with the maps.
		List<String> list = new ArrayList<String>();
		for (HashMap<String, String> map : space_lists) {
			list.add(map.get("space"));
		}
		adapter_space = new ArrayAdapter<String>(this,
				R.layout.item_arrayadapter, list);
		adapter_space
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_space.setAdapter(adapter_space);
	}

	/** 科目数据绑定 */
	private void subjectSpinnerDataBind() {
		adapter_subject = new ArrayAdapter<String>(this,
				R.layout.item_arrayadapter,
				getResources().getStringArray(R.array.subject));
		adapter_subject
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_subject.setAdapter(adapter_subject);

	}

	/** 车型数据绑定 */
	private void carTypeSpinnerDataBind() {
		// Builds the visible names in the order of catType_lists; an empty list gives an empty
		// spinner.
		List<String> list = new ArrayList<String>();
		for (HashMap<String, String> map : catType_lists) {
			list.add(map.get("private_cartype"));
		}
		adapter_cartype = new ArrayAdapter<String>(this,
				R.layout.item_arrayadapter, list);
		adapter_cartype
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_carType.setAdapter(adapter_cartype);
	}

	private void submit() {
		// Shows the progress dialog before the request starts; doResponse or doError closes it.
		AppTools.ShowProgressDialog(AuthenticationActivity.this, "请稍后",
				"正在提交数据中...");
		inputData();
	}

	/** 检查是否可以执行下一步操作 */
	private boolean isCanNext() {
		// Checks the fields in a fixed order and shows a toast only for the first gap found;
		// returns true only when the name, the ID number and the first three photos are all
		// present.
		boolean bol = false;
		/** 判断用户名是否为空 */
		if ("".equals(et_userName.getText().toString().trim())
				|| et_userName == null) {
			showToast("姓名不能为空");
			bol = false;
		} else if ("".equals(et_IDcard.getText().toString().trim())
				|| et_IDcard == null) {
			showToast("身份证不能为空");
			bol = false;
		} else if (bitmap_IDcardFace == null) {
			showToast("身份证正面照不能为空");
			bol = false;
		} else if (bitmap_takeIdCard == null) {
			showToast("身份证反面照不能为空");
			bol = false;
		} else if (bitmap_driverCard == null) {
			showToast("驾驶证照不能为空");
			bol = false;
		} else {
			bol = true;
		}
		return bol;
	}

	/** 检查是否可以提交 */
	private boolean isCanSubmit() {
		// Checks only the page-two fields; the ID and driving licence photos were already checked
		// before page two could open.
		boolean bol = false;
		if ("".equals(et_carNum.getText().toString().trim())
				|| et_carNum == null) {
			showToast("车牌号不能为空");
			bol = false;
		} else if (bitmap_vehicleLicence == null) {
			showToast("行车证照片不能为空");
			bol = false;
		} else if (bitmap_reconstruct == null) {
			showToast("改装证照片不能为空");
			bol = false;
		} else {
			bol = true;
		}
		return bol;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The photo cases set photoImg and TAG before opening the popup, so the later activity
		// result lands in the matching preview and slot.
		switch (v.getId()) {
		case R.id.linear_authentication_sex_man:
			SEX = "1";
			iv_sex_man.setBackgroundResource(R.drawable.checked_true);
			iv_sex_woman.setBackgroundResource(R.drawable.checked_false);
			break;
		case R.id.linear_authentication_sex_woman:
			SEX = "2";
			iv_sex_man.setBackgroundResource(R.drawable.checked_false);
			iv_sex_woman.setBackgroundResource(R.drawable.checked_true);
			break;
		case R.id.iv_authentication_IDcardFace:
			photoImg = iv_IDcardToFace;
			TAG = 1;
			showPhotoPopup();
			break;
		case R.id.iv_authentication_takeIDcard:
			photoImg = iv_takeIDcard;
			TAG = 2;
			showPhotoPopup();
			break;
		case R.id.iv_authentication_driverCard:
			photoImg = iv_driverCard;
			TAG = 3;
			showPhotoPopup();
			break;
		case R.id.iv_authentication_vehicleLicence:
			photoImg = iv_vehicleLicence;
			TAG = 4;
			showPhotoPopup();
			break;
		case R.id.iv_authentication_reconstruct:
			photoImg = iv_reconstructCard;
			TAG = 5;
			showPhotoPopup();
			break;
		case R.id.btn_back:
			// On page two, back returns to page one and keeps every entered value; on page one it
			// closes the screen.
			if (STEP == 2) {
				showBeforeView();
			} else {
				finish();
			}
			break;
		case R.id.tv_app_save:
			// Save moves forward on page one and submits on page two, each guarded by its own
			// check.
			if (STEP == 1) {
				if (isCanNext()) {
					showNextView();
				}
			} else {
				if (isCanSubmit()) {
					submit();
				}
			}
			break;

		case R.id.buttonTakePhoto:
			// From Android 6.0 on, the storage permission is checked at runtime before the camera
			// opens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkPermission();
			} else {
				PhotoUtils.takePhoto(AuthenticationActivity.this);
			}
			break;

		case R.id.buttonPhotoAlbum:
			PhotoUtils.requestGalleryPhoto(AuthenticationActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/** 显示第二页 */
	private void showNextView() {
		STEP = 2;
		linear_authentication.setVisibility(View.GONE);
		linear_carInfo.setVisibility(View.VISIBLE);
	}

	/** 显示第一页 */
	private void showBeforeView() {
		STEP = 1;
		linear_authentication.setVisibility(View.VISIBLE);
		linear_carInfo.setVisibility(View.GONE);
	}

	/**
	 * <br>
	 * 功能简述:设置上传参数 <br>
	 */
	public void inputData() {
		// Sends the trimmed text values, the stored login name and each photo as a Base64 string;
		// the reply comes back in doResponse as AUTHENTICATION.
		String userName = et_userName.getText().toString().trim();
		String IDcardNum = et_IDcard.getText().toString().trim();
		String carNum = et_carNum.getText().toString().trim();
		// If no car type was selected, or the chosen subject has none, CARID is null, and "" + CARID
		// sends the four-character text "null".
		Param[] params = {
				new Param("private_username", SPUtils.readString(this,
						"userName")),
				new Param("private_truename", userName),
				new Param("private_identification", IDcardNum),
				new Param("private_sex", SEX),
				new Param("private_carid", "" + CARID),
				new Param("private_carno", carNum),
				new Param("private_space", SPACESID),
				new Param("private_identification_url", ImageUtils
						.getBase64Str(bitmap_IDcardFace)),
				new Param("private_user_photo_url", ImageUtils
						.getBase64Str(bitmap_takeIdCard)),
				new Param("private_Driving_license_url", ImageUtils
						.getBase64Str(bitmap_driverCard)),
				new Param("private_Vehicle_license_url", ImageUtils
						.getBase64Str(bitmap_vehicleLicence)),
				new Param("private_Reconstruct_url", ImageUtils
						.getBase64Str(bitmap_reconstruct)) };

		netThread = new WebServicesThread(RequestCommand.AUTHENTICATION,
				RequestMethodName.AUTHENTICATION, params, this, RequestCommand.typePost);
	}

	/** 获取可供选择的培训驾校 */
	private void getSpace() {
		// Sends a GET request with no parameters; doResponse fills space_lists from the reply
		// under GET_SPACES.
		netThread = new WebServicesThread(RequestCommand.GET_SPACES,
				RequestMethodName.GET_SPACES, null, this, RequestCommand.typeGet);
	}

	private void getCarType() {
		// Maps "科目二" to 2 and "科目三" to 3 and sends 0 for any other text; for example, choosing
		// "科目三" posts subject "3".
		int suject = 0;
		if ("科目二".equals(SUJECTTAG)) {
			suject = 2;
		} else if ("科目三".equals(SUJECTTAG)) {
			suject = 3;
		}

		Param[] params = { new Param("subject", "" + suject) };
		netThread = new WebServicesThread(RequestCommand.GETCARTYPE,
				RequestMethodName.GET_CARTYPE, params,
				this, RequestCommand.typePost);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	@Override
	public void doResponse(byte cmdType, String result) {
		// The try block covers JSON parsing, so a malformed reply only prints a stack trace and
		// leaves the lists as they were.
		super.doResponse(cmdType, result);
		try {
			AppTools.CancelProgressDialog();
			switch (cmdType) {
			case RequestCommand.GET_SPACES:
				// A reply of "[]" means no schools and only shows a toast; any other reply is
				// parsed as an array whose items are appended to space_lists before the spinner is
				// rebuilt.
				if ("[]".equals(result)) {
					showToast("数据错误!");
				} else {
					JSONArray jarry = new JSONArray(result);
					int len = jarry.length();
					for (int i = 0; i < len; i++) {
						JSONObject jobj = jarry.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("spaceid", jobj.getString("id"));
						map.put("space", jobj.getString("space"));
						space_lists.add(map);
					}
					spaceSpinnerDataBind();
				}
				break;
			case RequestCommand.AUTHENTICATION:
				Log.e("--->", result);
				// A reply of "1" opens the waiting screen and closes this one, and "0" shows a
				// failure toast; any other reply gives no feedback beyond the log.
				if ("1".equals(result)) {
					changeActivity(WaitAuthenticationActivity.class);
					finish();
				} else if ("0".equals(result)) {
					showToast("认证信息提价失败");
				}
				break;
			case RequestCommand.GETCARTYPE:
				// A fresh list on each reply drops the car types of the previously chosen subject.
				catType_lists = new ArrayList<HashMap<String, String>>();
				if ("[]".equals(result)) {
					showToast("数据错误!");
					// 清空车型下拉框和所选车型，不再留着上一个科目的车型
					CARID = null;
					carTypeSpinnerDataBind();
				} else {
					// Replies of four characters or fewer, other than "[]", are skipped, so the
					// list stays empty and the spinner keeps its old entries; "null", for example,
					// has length 4 and is not parsed.
					if (result.length() > 4) {
						JSONArray jarry = new JSONArray(result);
						int len = jarry.length();
						for (int i = 0; i < len; i++) {
							JSONObject jobj = jarry.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", jobj.getString("id"));
							map.put("private_cartype",
									jobj.getString("private_cartype"));
							map.put("private_car_subject",
									jobj.getString("private_car_subject"));
							map.put("private_car_price",
									jobj.getString("private_car_price"));
							catType_lists.add(map);
						}
						carTypeSpinnerDataBind();
					}
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doError(byte cmdType, String erroString) {
		// Closes the progress dialog on any network failure, so a failed submit does not leave the
		// screen blocked.
		AppTools.CancelProgressDialog();
		showToast("网络错误请重试!");
		super.doError(cmdType, erroString);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			// Request code 0 reads the camera image from PhotoUtils.TAKE_PHOTO_FILE_PATH, and code
			// 1 reads the image returned in the gallery intent.
			switch (requestCode) {
			case 0:
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size above 1 makes the decoder return a smaller bitmap than the
					// full camera file, which keeps memory use down.
					options.inSampleSize = 6;
					bitmapPhoto = BitmapFactory.decodeFile(
							PhotoUtils.TAKE_PHOTO_FILE_PATH, options);
					// Only the preview is cropped and scaled to 300; the slot later receives the
					// unscaled bitmapPhoto, and that bitmap is what gets uploaded.
					photoImg.setImageBitmap(ImageUtils
							.centerSquareScaleBitmap(bitmapPhoto, 300));
					// Clearing the field after dismissing keeps a later result from dismissing the
					// same popup twice.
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
						bitmapPhoto = ImageUtils.getBitmapFromUri(
								getContentResolver(), data);
						photoImg.setImageBitmap(ImageUtils
								.centerSquareScaleBitmap(bitmapPhoto, 300));
						if (popupTakePhoto != null) {
							popupTakePhoto.dismiss();
							popupTakePhoto = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}

			// Copies the latest bitmapPhoto into the slot TAG picked once a photo was taken or
			// picked; a cancelled pick changes no slot. With TAG still 0, no slot changes.
			switch (TAG) {
			case 1:
				bitmap_IDcardFace = bitmapPhoto;
				break;

			case 2:
				bitmap_takeIdCard = bitmapPhoto;
				break;

			case 3:
				bitmap_driverCard = bitmapPhoto;
				break;

			case 4:
				bitmap_vehicleLicence = bitmapPhoto;
				break;

			case 5:
				bitmap_reconstruct = bitmapPhoto;
				break;
			}
		}

		// The superclass gets every result, including cancelled ones and other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ties the permission request in checkPermission to its answer in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 20;

	/** Android6.0 及以上检查权限 */
	private void checkPermission() {
		// If storage access is already granted, the camera opens at once; otherwise a permission
		// request is made and the camera opens only after the user grants it.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			PhotoUtils.takePhoto(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If the user denies the permission, nothing happens, and the user must tap the camera
		// button again to retry.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PhotoUtils.takePhoto(this);
			}
			return;
		}
		}
	}
}
