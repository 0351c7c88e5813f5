/*
 * Shows the current user's profile and lets them change the head photo, nickname, gender,
 * signature and the hide-voice switch. initViews reads the account's UserInfo once into userInfo.
 * Each field edit goes through OtherUtil, and userInfo and its view change only when that call
 * reports completion. Nickname and signature come back from PersonalInformationChange through
 * onActivityResult, and gender comes back through GenderDialog and genderPickerCallback. A picked
 * photo is copied or recompressed into photoPath, then either cropped in place by the system crop
 * activity or shown directly, and in both cases passed to bindAccount.
 */
package com.ralnozo.sdkdemo.personal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.FileUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdk.utils.UriUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 个人信息详情页面
 * */
public class PersonalInformationSetting extends BaseActivity {
	private ImageView backButton;// 左侧返回图片
	private RelativeLayout photoLayout;// 头像包裹布局
	private RelativeLayout hideLayout;// 隐藏语音包裹布局
	private ImageView headPhotoView;// 头像
	private ImageLoader imageLoader;
	private UserInfo userInfo;
	private TextView nicknameView;// 昵称
	private TextView genderView;// 性别
	private TextView signatureView;// 个性签名
	private ImageView hideImage;// 隐藏语音设置

	private boolean voiceEnabled;// 隐藏语音标记
	private final int defaultCode = 1;
	/*** 选择图片 */
	private final int pickPhotoRequestCode = 2;

	/*** 剪切图片 */
	private final int cropRequestCode = 3;
	/**
	 * genderCode is never passed to startActivityForResult here; like nicknameCode and
	 * signatureCode, it selects which field updateProfile sends and updates.
	 */
	private final int genderCode = 10;
	private final int nicknameCode = 11;
	private final int signatureCode = 12;

	private View.OnClickListener genderClickListener;
	private GenderSelectListener genderPickerCallback;
	private MediaListener photoLoadCallback;
	private ImageLoader.ImageCallback photoLoadedCallback;
	/**
	 * Path of the local head photo file, shared by savePickedPhoto (writes it), the crop intent
	 * (reads and overwrites it), showCroppedPhoto and uploadPhoto; it stays empty until a photo
	 * has been picked.
	 */
	private String photoPath;

	{
		// The listeners are built in the instance initializer, before onCreate runs; they read
		// userInfo and the views only when invoked, by which time initViews has set them.
		genderClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The dialog receives the current gender and reports the user's choice to
					// genderPickerCallback.
					new GenderDialog(PersonalInformationSetting.this,
							userInfo.getGender(), genderPickerCallback).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		genderPickerCallback = new GenderSelectListener() {

			@Override
			public void onGenderSelected(int gender) {
				try {
					// The int travels as its decimal string, for example 1 becomes "1", and onDone
					// parses it back with Integer.valueOf before storing it.
					updateProfile(genderCode, gender + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		photoLoadCallback = new MediaListener() {

			@Override
			public void show(ImageView imgView, String hash) {
				try {
					String headImg = userInfo.getHeadImg();
					// The hash is used only if it still matches the current head image. Storing it
					// as headImagePath lets the next initViews show it directly instead of reloading.
					if (ImageUtil.isCached(headImg, hash)) {
						userInfo.setHeadImagePath(hash);
						imgView.setTag(hash);
						imageLoader.displayWithFallback(imgView, "", hash,
								photoLoadedCallback);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void play(String url) {

			}

			@Override
			public void downloadVideoFinished(String url, ImageView imgView) {

			}

			@Override
			public void downloadHeadPhotoFinished(ImageView view, String contentMd5) {

			}

			@Override
			public void downloadFileFinished(String filePath) {

			}
		};

		photoLoadedCallback = new ImageLoader.ImageCallback() {

			@Override
			public void onLoaded(ImageView imageView, Bitmap bitmap,
					Object... params) {
				// The bitmap is applied only when the first extra parameter equals the view's tag,
				// which callers set to the same hash just before displayWithFallback, so a late
				// result for an older hash is dropped.
				if (imageView != null && bitmap != null) {
					String url = (String) params[0];
					if (url != null && url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		};

		photoPath = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_setting);
		// initViews must run first because the status callback writes hideImage, which initViews
		// assigns.
		initViews();
		initVoiceState();
	}

	private void initVoiceState() {
		// The queried state becomes voiceEnabled and picks the on or off icon; runOnUiThread moves
		// the view change to the main thread whatever thread delivers the callback.
		OtherUtil.getInstance(PersonalInformationSetting.this).queryStatus(
				new OtherUtil.BooleanCallback() {

					@Override
					public void onResult(final boolean success) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									voiceEnabled = success;
									if (voiceEnabled) {
										hideImage
												.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
									} else {
										hideImage
												.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
	}

	/** 初始化视图 */
	@SuppressLint("CutPasteId")
	private void initViews() {
		// 返回键
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 头像
		photoLayout = (RelativeLayout) findViewById(R.id.personal_information_photo_relativelayout);
		photoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 打开系统相册或者图库
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picked image comes back in onActivityResult under pickPhotoRequestCode and
				// is handled by handlePickedPhoto.
				startActivityForResult(intent, pickPhotoRequestCode);
			}
		});
		headPhotoView = (ImageView) findViewById(R.id.personal_main_headphoto);
		try {
			imageLoader = new ImageLoader(PersonalInformationSetting.this);
			// All later edits mutate this same UserInfo object, so the screen and the account
			// share one copy of the values.
			userInfo = AccountManager.getCurrentUser();
			// A cached headImagePath is shown directly only while it matches headImg. Otherwise the
			// placeholder stays until ImageUtil.loadHeadPhoto reports a match through
			// photoLoadCallback.
			if (!TextUtils.isEmpty(userInfo.getHeadImagePath())
					&& ImageUtil.isCached(userInfo.getHeadImg(),
							userInfo.getHeadImagePath())) {
				headPhotoView.setTag(userInfo.getHeadImagePath());
				imageLoader.displayWithFallback(headPhotoView, "",
						userInfo.getHeadImagePath(), photoLoadedCallback);
			} else {
				headPhotoView.setImageResource(R.drawable.touxiang);
				// The placeholder is set before loading, so it stays visible if photoLoadCallback
				// never sees a matching hash.
				ImageUtil.loadImage(headPhotoView, userInfo.getHeadImg(),
						photoLoadCallback);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		headPhotoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The gallery opens only once a local head image path is known; before that,
					// tapping the photo does nothing.
					if (!TextUtils.isEmpty(userInfo.getHeadImagePath())) {
						MessageInfo messageInfo = new MessageInfo();
						messageInfo.setType(2);
						String headImagePath = userInfo.getHeadImagePath();
						messageInfo.setImageUrl(userInfo.getHeadImg());
						messageInfo.setContent(headImagePath);
						// The message is passed in the static GalleryActivity.currentMessage
						// field, and only the "position" extra goes in the Intent.
						GalleryActivity.currentMessage = messageInfo;
						Intent intent = new Intent(
								PersonalInformationSetting.this,
								GalleryActivity.class);
						intent.putExtra("position", "1");
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// 昵称
		nicknameView = (TextView) findViewById(R.id.personal_information_nickname_textview);
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			nicknameView.setText(userInfo.getNickname());
		}
		nicknameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalInformationSetting.this,
						PersonalInformationChange.class);
				intent.putExtra("content", userInfo.getNickname());
				intent.putExtra("title", "更改名称");
				// The edited text returns in the "result" extra and is sent by updateProfile under
				// nicknameCode; the signature follows the same path under signatureCode.
				startActivityForResult(intent, nicknameCode);
			}
		});
		// 性别
		genderView = (TextView) findViewById(R.id.personal_information_gender_textview);
		updateGenderText();
		genderView.setOnClickListener(genderClickListener);
		// 个性签名
		signatureView = (TextView) findViewById(R.id.personal_information_signature_textview);
		if (!TextUtils.isEmpty(userInfo.getSignature())) {
			signatureView.setText(userInfo.getSignature());
		}
		signatureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(PersonalInformationSetting.this,
						PersonalInformationChange.class);
				intent.putExtra("content", userInfo.getSignature());
				intent.putExtra("title", "个人签名");
				startActivityForResult(intent, signatureCode);
			}
		});
		// 隐藏语音
		hideLayout = (RelativeLayout) findViewById(R.id.personal_information_hide_relayoutlayout);
		hideLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// updateSetting receives the state before the toggle; the flag and icon are
				// flipped on the UI thread once the callback arrives.
				OtherUtil.getInstance(getApplicationContext()).updateSetting(
						voiceEnabled, new OtherUtil.BooleanCallback() {

							@Override
							public void onResult(boolean success) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											voiceEnabled = !voiceEnabled;
											if (voiceEnabled) {
												hideImage
														.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
											} else {
												hideImage
														.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
			}
		});
		// hideImage is assigned last, but it is only touched later by click and status callbacks.
		hideImage = (ImageView) findViewById(R.id.personal_main_setting_hide_image);
	}

	private void updateGenderText() {
		// Gender 0 shows "女" and 1 shows "男"; any other value leaves the text blank.
		switch (userInfo.getGender()) {
		case 0:
			genderView.setText("女");
			break;
		case 1:
			genderView.setText("男");
			break;

		default:
			genderView.setText("");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);

		// Cancelled results are ignored, and request codes not listed in the switch fall through
		// with no action.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case nicknameCode:
					updateProfile(nicknameCode, arg2.getStringExtra("result"));
					break;
				case signatureCode:
					updateProfile(signatureCode, arg2.getStringExtra("result"));
					break;
				case pickPhotoRequestCode:
					handlePickedPhoto(arg2);
					break;
				case cropRequestCode:
					showCroppedPhoto();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handlePickedPhoto(Intent data) {
		try {
			savePickedPhoto(data);

			// On this manufacturer, savePickedPhoto always recompresses the image, and the result
			// is shown and uploaded at once without the crop step.
			if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
				Bitmap bm = BitmapFactory.decodeFile(photoPath);
				headPhotoView.setImageBitmap(bm);
				uploadPhoto();
			} else {
				// 调用android自带的裁剪图片程序
				Uri uri = Uri.parse("file://" + photoPath);
				// 判断文件路径不为空
				if (!TextUtils.isEmpty(photoPath)) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("crop", "true");
					// aspectX aspectY 是宽高的比例
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					// outputX outputY 是裁剪图片宽高
					intent.putExtra("outputX", 200);
					intent.putExtra("outputY", 200);
					intent.putExtra("scale", true);
					intent.putExtra("scaleUpIfNeeded", true);
					intent.putExtra("return-data", true);
					// 将裁剪后的文件存到uri中
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);

					startActivityForResult(intent, cropRequestCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void savePickedPhoto(Intent data) {
		try {
			// Other devices first try to resolve a real file path: the MediaStore DATA column for
			// URIs with an authority, the URI path otherwise, and then UriUtil when both give
			// nothing.
			if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor;
				String photoPhotoTmpPath = "";
				if (data != null) {
					Uri mImageCaptureUri = data.getData();
					String authority = mImageCaptureUri.getAuthority();
					if (!TextUtils.isEmpty(authority)) {
						cursor = getContentResolver().query(mImageCaptureUri,
								proj, // Which columns to return
								null, // WHERE clause; which rows to
										// return (all rows)
								null, // WHERE clause selection arguments (none)
								null); // Order-by clause
						if (cursor == null) {
							return;
						}
						int column_index = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						photoPhotoTmpPath = cursor.getString(column_index);
						cursor.close();
					} else {
						photoPhotoTmpPath = mImageCaptureUri.getPath();
					}
					// 查询不到路径时改由Uri解析
					if (TextUtils.isEmpty(photoPhotoTmpPath)) {
						photoPhotoTmpPath = UriUtil.getFilePath(PersonalInformationSetting.this, mImageCaptureUri);
					}
				}
				// A readable, non-empty source file is copied unchanged into the fixed head photo
				// path; otherwise control falls through to the stream decoding below.
				if (FileUtil.getFileSize(new File(photoPhotoTmpPath)) > 0) {
					photoPath = ImageUtil.imageDir + "headPhoto.jpg1";
					com.ralnozo.sdkdemo.chatutil.FileUtil.copyFile(photoPhotoTmpPath, photoPath);
					return;
				}
			}
			// Fallback path: decode the image from the content stream, downscale it, then reduce
			// JPEG quality until it fits about 50 KB.
			Uri mImageCaptureUri = data.getData();
			ContentResolver resolver = getContentResolver();
			InputStream inputStream = resolver
					.openInputStream(mImageCaptureUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
			// allocated, so the stream is opened a second time for the real decode.
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			float st = 0.0f;
			// 原图片的宽高
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			int inWidth = 0;
			int inHeight = 0;
			// Example: 1200x800 gives st = 2.4, so inWidth = 2 and inHeight stays 0, which becomes
			// 1, for a sample size of 2. A square image matches neither branch and is decoded at
			// full size.
			if (outWidth > outHeight && outWidth > 500) {// 宽大于高且宽大于500才进行缩放
				st = outWidth / 500f;// 计算需要压缩的倍数
				inWidth = (int) st;
			} else if (outWidth < outHeight && outHeight > 500) {// 高大于宽且高大于500才进行缩放
				st = outHeight / 500f;// 计算需要压缩的倍数
				inHeight = (int) st;
			}

			if (inWidth <= 0) {
				inWidth = 1;
			}

			if (inHeight <= 0) {
				inHeight = 1;
			}

			// 实例化bfOptions对象
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			// 设置缩放的倍数
			int sampleSize = inWidth > inHeight ? inWidth : inHeight;
			// inSampleSize 2 halves each dimension; both factors are at least 1 here, so the
			// sample size is never below 1.
			bfOptions.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;

			InputStream inputStream1 = resolver
					.openInputStream(mImageCaptureUri);
			// 压缩好比例大小后再进行质量压缩
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream1, null,
					bfOptions);

			inputStream1.close();
			// 创建一个byteArrayOutputstream的Image输出流
			photoPath = ImageUtil.imageDir + "headPhoto.jpg1";
			int index = photoPath.lastIndexOf('/');
			String photoDirectory = photoPath.substring(0, index);
			File directory = new File(photoDirectory);
			directory.mkdirs();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Bitmap.CompressFormat（压缩后的格式）, values（0-100）（100表示质量最好）,baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options1 = 90;
			// 判断如果outputstream的大小大于50KB
			while (baos.toByteArray().length / 1024 > 50 && options1 >= 0) {
				baos.reset();// 重置baos即清空baos
				bitmap.compress(Bitmap.CompressFormat.JPEG, options1, baos);
				options1 -= 10;// 每次缩小10%
			}

			FileOutputStream fos = null;
			try {
				try {
					// The compressed bytes are written over any earlier head photo file, and the
					// bitmap is recycled after the write because only the bytes are needed from
					// then on.
					fos = new FileOutputStream(photoPath);
					fos.write(baos.toByteArray());
					if (bitmap != null && !bitmap.isRecycled()) {
						// 回收
						bitmap.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCroppedPhoto() {
		// Reads the file the crop activity wrote back to photoPath, shows it, and then uploads it.
		Bitmap mBitmap = BitmapFactory.decodeFile(photoPath);
		headPhotoView.setImageBitmap(mBitmap);
		uploadPhoto();
	}

	private void uploadPhoto() {
		// The local file path, not the image data, is handed to bindAccount.
		OtherUtil.getInstance(PersonalInformationSetting.this).bindAccount(
				photoPath);
	}

	private void updateProfile(final int code, final String value) {
		String param = "";
		// The value is URL-encoded for the query fragment, but the local update in onDone stores
		// the raw value.
		String enValue = Uri.encode(value);
		switch (code) {
		case genderCode:
			param = "&gender=" + enValue;
			break;
		case nicknameCode:
			param = "&nickname=" + enValue;
			break;
		case signatureCode:
			param = "&Signature=" + enValue;
			break;
		}

		// The field is chosen by code; an unknown code sends an empty parameter string, and onDone
		// then changes nothing.
		OtherUtil.getInstance(PersonalInformationSetting.this).verifyCode(
				param, new OtherUtil.DoneCallback() {

					@Override
					public void onDone() {
						// userInfo and the view change only after the call completes, so the
						// screen shows the old value until then.
						switch (code) {
						case genderCode:
							userInfo.setGender(Integer.valueOf(value));
							updateGenderText();
							break;
						case nicknameCode:
							userInfo.setNickname(value);
							nicknameView.setText(userInfo
									.getNickname());
							break;
						case signatureCode:
							userInfo.setSignature(value);
							signatureView.setText(userInfo
									.getSignature());
							break;
						}
					}
				});
	}

}
