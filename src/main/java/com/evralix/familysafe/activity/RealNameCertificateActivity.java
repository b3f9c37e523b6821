/*
 * Lets the user pick and crop a portrait photo, previews it, and uploads it for real-name
 * certification. Tapping the portrait image starts photo picking through CommonUtils. The results
 * come back through onActivityResult, which passes a camera or gallery image to a crop step. The
 * cropped bitmap is then stored in photo and hasSelectPic is set. The upload button acts only once
 * both are set: it sends the bitmap bytes with the user id from the launching intent and the
 * session id, then closes on status 1 or shows a per-status toast otherwise.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.utils.BitmpCompress;
import com.evralix.familysafe.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class RealNameCertificateActivity extends BaseActivity {
	/**
	 * Read from the "UserId" intent extra and sent as both uid and fid in the upload query.
	 */
	private String mUserId;
	private Bitmap photo; // 头像图片bitmap
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1; // 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3; // 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	protected static final int RESULT_CAMERA = 0;
	protected static final int RESULT_GALLERY = 1;

	private ImageView mPortraitImage;
	private ImageView mSampleImage;
	/**
	 * Becomes true only after a crop result delivers a non-null bitmap, and it is never reset.
	 */
	private boolean hasSelectPic = false;
	private Button mUploadPortraitButton;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realnamecertificate);
		initData();
		initView(); 
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_titlebar_title))
				.setText(R.string.text_certificate_title); 
		findViewById(R.id.titlebar_cancel).setOnClickListener(listener);
		mSampleImage  = (ImageView) findViewById(R.id.img_realname_sampleportrait);
		 
		mPortraitImage = (ImageView) findViewById(R.id.img_realname_uploadpic);
		mUploadPortraitButton = (Button) findViewById(R.id.btn_realname_upload);
		mSampleImage.setOnClickListener(listener);
		mPortraitImage.setOnClickListener(listener);
		mUploadPortraitButton.setOnClickListener(listener);
		
	}

	private void initData() {
		mUserId = this.getIntent().getStringExtra("UserId"); 
	}

	private android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) { 
			case R.id.img_realname_uploadpic:
				CommonUtils.pickPhoto(RealNameCertificateActivity.this);
				break;
			case R.id.btn_realname_upload:
				// Both checks guard the upload, so tapping before a crop has finished does
				// nothing.
				if(hasSelectPic && photo != null){
					uploadPortrait(RealNameCertificateActivity.this, mUserId, photo);
				} 
				break;
				
			case R.id.titlebar_cancel:
				finish();
				break;
			}
		}
	};

	public void uploadPortrait(Context cxt, String userId, Bitmap photo) {

		byte[] inputBuffer;
		String queryString;
		// For a user id of 42, uid and fid are both 42 and type is fixed at 1; the session id
		// comes from App at call time.
		queryString = "?api="
				+ FSService.ServiceName.UploadPortrait.toString() + "&uid="
				+ userId + "&ssid=" + App.getSessionId() + "&fid=" + userId
				+ "&type=1";
		inputBuffer = BitmpCompress.BitmapToBytes(photo);
		FSService.uploadPortrait(cxt, queryString, inputBuffer,
				new HttpResultCallback(cxt) {
					@Override
					public void notifyResult(int msgCode, String[] resultStringArray) {
						super.notifyResult(msgCode, resultStringArray);
						// The status is read only when msgCode is 0; any other code is handled
						// only by the superclass callback.
						if (msgCode == 0) {
							int status = FSService
									.getReturnValue(resultStringArray);
							switch (status) {
							// Status 1 means the upload was accepted, so the toast is shown and
							// the screen closes.
							case 1: 
							{
								CommonUtils
										.showToast(
												cxt,
												R.string.text_certificate_uploadpic_sucdialog_success);
								finish();
								break;
							}
							default:
								// 错误提示字符串资源按状态码顺序排列
								CommonUtils
										.showToast(cxt, 2131231539 + status);
								break;
							}
						}

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {

			// The camera case runs before the null check on data, because it crops the image from
			// the temp portrait file rather than from the returned intent.
			switch (requestCode) {
			// 拍照返回，裁剪临时文件
			case PHOTOHRAPH:
			{
				File picture = new File(CommonUtils.TEMP_PORTRAIT_PATH);
				CommonUtils.startPhotoZoom(this, Uri.fromFile(picture));
			}

				break;

			}

			// Gallery and crop results both need the returned intent, so they are skipped when it
			// is null.
			if (data != null) {

				// 读取相册缩放图片
				if (requestCode == PHOTOZOOM) { 
					// Hands the picked image's uri to the crop step instead of using it directly.
					CommonUtils.startPhotoZoom(this, data.getData());
				}
				// 处理结果
				if (requestCode == PHOTORESOULT) {

					Bundle extras = data.getExtras();
					if (extras != null) { 
						// The cropped bitmap comes back as the "data" parcelable extra, and a
						// missing extra leaves photo null.
						photo = extras.getParcelable("data");
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
					
						if (photo != null) {
							mPortraitImage.setImageBitmap(photo);
							hasSelectPic = true;
							photo.compress(Bitmap.CompressFormat.JPEG, 75, stream); // 把压缩后的数据存放到stream中
						}
					}

				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the Umeng analytics session, paired with the onResume call below.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
