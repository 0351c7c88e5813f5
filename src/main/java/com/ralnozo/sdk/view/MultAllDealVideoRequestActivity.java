package com.ralnozo.sdk.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.R;
import com.ralnozo.sdk.utils.AppUtils;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

/**
 * 回复视频请求
 *
 */
public class MultAllDealVideoRequestActivity extends BaseActivity {
	private ImageView deal_video_headphoto;
	private TextView deal_video_nickname;
	private ImageView deal_video_agree_linearLayout;
	private ImageView deal_video_refuse_linearLayout;
	public static UserInfo caller;
	private String roomName = "";
	private String memberids = "";
	private PowerManager.WakeLock wakeLock;
	private Vibrator vibrator;
	private MediaPlayer mediaPlayer;

	/**
	 * 定义图片缓存类
	 */
	private ImageLoader bitmapCache;
	private ImageView deal_video_agree_voice_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // 在锁屏后显示
		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		// 在锁屏后取消键盘锁定（无密码解锁）
				);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持屏幕常亮
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 点亮屏幕
		);
		setContentView(R.layout.mult_deal_video_request_layout);
		Intent intent = this.getIntent();
		roomName = intent.getStringExtra("roomName");
		memberids = intent.getStringExtra("memberids");
		if (TextUtils.isEmpty(roomName)) {
			Log.w("uuu", "\u623f\u95f4\u53f7\u4e3a\u7a7a");
			this.finish();
			return;
		}
		PushUtil.registerListener(pushDataListener);
		bitmapCache = new ImageLoader(this);
		mediaPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		initView();
		initData();
		ring();
		startWakeLock();
		startTimer();
	}

	/* 唤醒屏幕 */
	private void startWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_DIM_WAKE_LOCK,
				MultAllDealVideoRequestActivity.class.getName());
		wakeLock.acquire();
	}

	/* 释放屏幕唤醒锁 */
	private void cancelWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}


	@Override
	protected void onPause() {
		try {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			boolean flag = km.inKeyguardRestrictedInputMode(); // 判断是否锁屏(true 是锁屏，false 没锁屏)
			if (isScreenOn && !flag) {
				stopRing();
				cancelWakeLock();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			stopTimer();
			PushUtil.unregisterListener(pushDataListener);
			stopRing();
			cancelWakeLock();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	private void ring() {
		stopRing();
		AppUtils.ring(this, vibrator, mediaPlayer);
	}

	private void stopRing() {
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		if (caller != null) {
			// 头像
			if (!TextUtils.isEmpty(caller.getHeadImagePath())
					&& ImageUtil.isCached(caller.getHeadImg(), caller.getHeadImagePath())) {
				deal_video_headphoto.setTag(caller.getHeadImagePath());
				bitmapCache.displayWithFallback(deal_video_headphoto, "",
						caller.getHeadImagePath(), callback);
			} else {
				deal_video_headphoto.setImageResource(R.drawable.touxiang);
				ImageUtil.loadImage(deal_video_headphoto, caller.getHeadImg(),
						downLoadImageFilePlay);
			}
			// 昵称
			deal_video_nickname.setText(caller.getNickname());
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		deal_video_headphoto = (ImageView) findViewById(R.id.deal_video_headphoto);
		deal_video_nickname = (TextView) findViewById(R.id.deal_video_nickname);
		// 同意
		deal_video_agree_linearLayout = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
		deal_video_agree_linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MultAllDealVideoRequestActivity.this,
								JitsiMeetingAtivity.class);
						intent.putExtra("roomName", roomName);
						intent.putExtra("toUserID", "");
						intent.putExtra("isVideoMuted", false);
						intent.putExtra("isSendVideo", false);
						intent.putExtra("type", 6);
						intent.putExtra("finishType", 6);
						intent.putExtra("memberids", memberids);
						intent.putExtra("isWaitMember", true);
						intent.putExtra("titleType", 2);

						startActivity(intent);
						finish();
					}
				});
		// 不同意
		deal_video_refuse_linearLayout = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
		deal_video_refuse_linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								PushUtil.sendMessageDirect("0512",
										AccountManager.getInstance().getUserId(), "", "", "", memberids, roomName, false);
							}
						}).start();
						finish();
					}
				});

		deal_video_agree_voice_type = (ImageView) findViewById(R.id.deal_video_agree_voice_type);
		deal_video_agree_voice_type.setVisibility(View.GONE);

	}

	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 发送不同意
			new Thread(new Runnable() {
				@Override
				public void run() {
					PushUtil.sendMessageDirect("0512",
							AccountManager.getInstance().getUserId(), "", "", "", memberids, roomName, false);
				}
			}).start();
		}
		return super.onKeyDown(keyCode, event);
	}

	private PushListener pushDataListener = new PushListener() {
		@Override
		public void onPushMessage(PushMessage message) {
		}

		@Override
		public void onPushText(String text) {
			try {
				String originalData = text.replaceFirst("^\u307c\u2228", "");
				String[] datas = originalData.split("\u307c\u2228");

				for (int i = 0; i < datas.length; i++) {
					String data = datas[i];
					if (data.startsWith("1512")) {
						// 截取表头之后的数据
						String sendData = TextWidthUtils.substringTrimmed(data, 4,20);

					} else if (data.startsWith("1513")) {
						String sendData = TextWidthUtils.substringTrimmed(data, 4,20);
						if (TextUtils.equals(sendData,caller.getUserId())) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onPushEvent(PushEvent event) {
		}
	};

	/**
	 * 头像下载后的显示回调
	 */
	private MediaListener downLoadImageFilePlay = new MediaListener() {
		@Override
		public void play(String url) {

		}

		@Override
		public void show(ImageView imageView, String url) {
			try {
				imageView.setTag(url);
				bitmapCache.displayWithFallback(imageView, "",
						url, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void downloadVideoFinished(String filePath, ImageView imageView) {

		}

		@Override
		public void downloadFileFinished(String filePath) {

		}

		@Override
		public void downloadHeadPhotoFinished(ImageView imageView, String downHeadPhotoUrl) {
		}
	};
	/**
	 * 图片加载回调
	 */
	private ImageLoader.ImageCallback callback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	/** 等待计数 */
	private volatile int waitSeconds = 1;
	/** 计时是否结束 */
	private volatile boolean timerEnd = false;

	/**
	 * 开启等待计时，超时后自动拒绝
	 */
	private void startTimer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (waitSeconds <= 30) {
						SystemClock.sleep(1000);
						waitSeconds++;
					}
					if (!timerEnd) {
						// 拒绝
						PushUtil.sendMessageDirect("0512",
								AccountManager.getInstance().getUserId(), "", "", "", memberids, roomName, false);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
								timerEnd = true;
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 停止等待计时
	 */
	private void stopTimer() {
		waitSeconds = 50;
		timerEnd = true;
	}
}
