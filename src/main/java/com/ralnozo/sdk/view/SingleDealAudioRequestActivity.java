/*
 * Shows an incoming voice-call invitation over the lock screen, and finishes at once if the intent
 * has no roomName. It fills the caller's head image and nickname from the static caller, starts
 * ringing and vibration, and holds a wake lock. Accept opens JitsiMeetingAtivity with video muted
 * and closes this screen. Refuse and the back key both send the 11/"0352" push through ImApi, and
 * only the exit callback closes the screen. A push text piece starting with 1353 also closes it.
 * onPause (conditionally) and onDestroy stop the ringing, release the player and drop the wake
 * lock.
 */
package com.ralnozo.sdk.view;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.R;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.utils.AppUtils;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ChatCallback;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

/**
 * 
 * 语音单呼邀请页面
 * 
 */
public class SingleDealAudioRequestActivity extends BaseActivity {

	/**
	 * Overwritten from the "roomName" intent extra in onCreate, then sent both in the accept
	 * intent and in the refusal push.
	 */
	private String roomName = "";// 会议房间号
	/**
	 * Static and read by initData, both click handlers and onKeyDown, so it has to be set before
	 * this activity starts; the value is shared with every instance.
	 */
	public static UserInfo caller; // 来电者
	private Vibrator vibrator;// 震动
	private MediaPlayer mediaPlayer;// 铃音

	/**
	 * Created in onCreate only after the room check; used by initData and by
	 * downLoadImageFilePlay.show to display a local image.
	 */
	private com.ralnozo.sdkjar.im.ImageLoader bitmapCache;
	private ImageView deal_video_headphoto;// 头像
	private TextView deal_video_nickname;// 昵称
	private ImageView deal_video_agree_linearLayout; // 同意
	private ImageView deal_video_refuse_linearLayout; // 不同意
	private ImageView deal_video_agree_voice_type;

	// 监听推送
	private PushListener pushDataListener = new PushListener() {
		@Override
		public void onPushEvent(PushEvent event) {

		}

		@Override
		public void onPushMessage(PushMessage message) {

		}
		
		// The payload may carry several messages joined by a separator, and each piece is judged
		// by its first four characters. For example, "abc<sep>1353x" splits into "abc" and
		// "1353x": "abc" matches no branch, and "1353x" closes the screen.
		@Override
		public void onPushText(String jsonStr) {
			try {
				// replaceFirst removes a leading separator before splitting, so a payload that
				// starts with it does not produce an empty first piece.
				String msg = jsonStr.replaceFirst("^\u307c\u2228", "");
				String[] split = msg.split("\u307c\u2228");
				String message = "";
				for (int i = 0; i < split.length; i++) {
					message = split[i];
					if (message.startsWith("1350")
							|| message.startsWith("1351")
							|| message.startsWith("1352")) {
						// 这些消息不做处理
					} else if (message.startsWith("1353")) {
						// finish is posted through runOnUiThread so it runs on the UI thread
						// whichever thread delivers the push.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				}
			} catch (Exception e) {
				// Any exception, including one from a null jsonStr, is only printed, and the
				// remaining pieces are not examined.
				e.printStackTrace();
			}
		}
	};

	/**
	 * params[0] is the key the image was requested under. The bitmap is applied only while the
	 * view's tag still equals that key, so a late load for an earlier key cannot replace a newer
	 * image.
	 */
	private com.ralnozo.sdkjar.im.ImageLoader.ImageCallback callback = new ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};
	// 屏幕唤醒锁
 	private WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags let the invitation appear above the lock screen, dismiss a keyguard that
		// allows it, turn the screen on and keep it on while the window is visible.
		Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);  
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);  
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        
		setContentView(R.layout.deal_video_request_layout);
		roomName = getIntent().getStringExtra("roomName");
		
		// An empty or missing room ends the activity before the listener, image loader, player,
		// vibrator and wake lock exist. The onDestroy that follows still works, because stopRing,
		// cancelWakeLock and the player release each check for null.
		if (TextUtils.isEmpty(roomName)) {
			Log.w("uuu", "\u623f\u95f4\u53f7\u4e3a\u7a7a");
			finish();
			return;
		}
		
		PushUtil.registerListener(pushDataListener);
		bitmapCache = new com.ralnozo.sdkjar.im.ImageLoader(this);
		// 定义铃音和震动
		mediaPlayer = new MediaPlayer();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// initView comes first because it looks up the views that initData fills.
		initView();
		initData();
		ring();
		startWakeLock();
	}
	
	// 打开屏幕唤醒锁
	private void startWakeLock() {
		//PowerManager管理设备的供电状态
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		//获取电源管理对象中的PosWakeLock 屏幕亮起后，设备其它功能正常工作, 不调用 (cancelWakeLock）一直处于唤醒状态。
		//第二个参数是用来识别不同的唤醒锁的标记 
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, SingleDealAudioRequestActivity.class.getName());
		// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP lights the screen when acquired. It is
		// held until cancelWakeLock releases it.
		wakeLock.acquire();
	}
	
	// 取消屏幕唤醒锁
	private void cancelWakeLock() {
		// The field is nulled after release, so when onDestroy runs after onPause the second call
		// does nothing instead of releasing twice.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	protected void onPause() {
		try {
			KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	        boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
	        // Cleanup happens only when the inherited isScreenOn is true and the keyguard is not
	        // in restricted input mode. Otherwise ringing and the wake lock continue through the
	        // pause.
	        if(isScreenOn && !flag){
				stopRing();
				cancelWakeLock();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// Every step shares one try, so an exception in an earlier step skips the steps after
			// it.
			PushUtil.unregisterListener(pushDataListener);
			stopRing();
			cancelWakeLock();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	/**
	 * @功能描述: 铃音>>响玲
	 */
	private void ring() {
		// stopRing runs first so a repeated ring does not stack vibration or playback.
		stopRing();
		// AppUtils.ring gets the same vibrator and player that stopRing cancels and stops.
		AppUtils.ring(this, vibrator, mediaPlayer);
	}

	/**
	 * @功能描述: 铃音>>停止响玲
	 */
	private void stopRing() {
		try {
			// These null checks matter when onDestroy follows the early finish in onCreate, where
			// neither object was created.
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
	
	
	/**
	 * @功能描述: 初始化数据
	 */
	private void initData() {
		// 初始化用户信息
		if (null != caller) {
			
			// A head image already cached under the headImagePath is shown directly. Otherwise the
			// placeholder is shown while the image downloads. Either way the tag is set to the key
			// before loading so the callback's tag check accepts it.
			if (!TextUtils.isEmpty(caller.getHeadImagePath())
					&& ImageUtil.isCached(caller.getHeadImg(),
							caller.getHeadImagePath())) {
				deal_video_headphoto.setTag(caller.getHeadImagePath());
				bitmapCache.displayWithFallback(deal_video_headphoto, "",
						caller.getHeadImagePath(), callback);
			} else {
				deal_video_headphoto.setImageResource(R.drawable.touxiang);
				// Once the image is available locally, loadImage reports through
				// downLoadImageFilePlay.show, which tags the view and displays the file.
				ImageUtil.loadImage(deal_video_headphoto, caller.getHeadImg(), downLoadImageFilePlay);
			}
			
			deal_video_nickname.setText(caller.getNickname());
		}
	}
	
	/**
	 * Only show does any work; the other four callbacks are empty.
	 */
	private MediaListener downLoadImageFilePlay = new MediaListener() {
		
		@Override
		public void show(ImageView picView, String localPath) {
			try {
				// The tag must equal localPath before display, because callback compares it with
				// the key passed back as params[0].
				picView.setTag(localPath);
				bitmapCache.displayWithFallback(picView, "", localPath, callback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void play(String localPath) {
			
		}
		
		@Override
		public void downloadVideoFinished(String localPath, ImageView picView) {
			
		}
		
		@Override
		public void downloadHeadPhotoFinished(ImageView picView, String localPath) {
			
		}
		
		@Override
		public void downloadFileFinished(String localPath) {
			
		}
	};
	
	/**
	 * @功能描述: 初始化ui
	 */
	private void initView() {
		
		TextView deal_video_text = (TextView) findViewById(R.id.deal_video_text);
		// The layout is shared with the video invitation, so the prompt text is set in code here.
		deal_video_text.setText("\u9080\u8bf7\u4f60\u8fdb\u884c\u8bed\u97f3\u4ea4\u6d41");
		
		deal_video_headphoto = (ImageView) findViewById(R.id.deal_video_headphoto);
		deal_video_nickname = (TextView) findViewById(R.id.deal_video_nickname);
		deal_video_agree_linearLayout = (ImageView) findViewById(R.id.deal_video_agree_linearLayout);
		// Accept opens the meeting with isVideoMuted true and finishType 2, while the video
		// screen's audio-only button uses finishType 1. Finishing afterwards leads to the onPause
		// and onDestroy cleanup that silences the ringing.
		deal_video_agree_linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startActivity = new Intent(SingleDealAudioRequestActivity.this, JitsiMeetingAtivity.class);
				startActivity.putExtra("roomName", roomName);
				// Concatenating with "" turns the caller's id into the String form the extra
				// carries.
				startActivity.putExtra("toUserID", "" + caller.getUserId());
				startActivity.putExtra("isVideoMuted", true);
				startActivity.putExtra("isSendVideo", false);
				startActivity.putExtra("type", 0);
				startActivity.putExtra("finishType", 2);
				startActivity.putExtra("memberids", "");
				startActivity.putExtra("isWaitMember", true);
				startActivity.putExtra("titleType", 0);
				SingleDealAudioRequestActivity.this.startActivity(startActivity);
				finish();
			}
		});
		deal_video_refuse_linearLayout = (ImageView) findViewById(R.id.deal_video_refuse_linearLayout);
		// Refuse does not finish by itself. ChatCallback.callback appends the sent message to the
		// caller's conversation only when getSession finds one, onSent sets the inherited
		// isRefresh, and exit shows the given message and closes the screen.
		deal_video_refuse_linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImApi.getInstance(SingleDealAudioRequestActivity.this.getApplicationContext())
					.checkVersionAndPush(11,
					"0352",
					AccountManager.getInstance().getUserId(),
					caller.getUserId(), 
					roomName,
					SingleDealAudioRequestActivity.this,
					true, new ChatCallback(){
						@Override
						public void callback(MessageInfo message) {
							Conversation oneConversation = ChatSessionStore.getSession(caller.getUserId(), false);
							if (oneConversation != null) {
								oneConversation.getMessages().add(message);
							}
						}
						@Override
						public void onSent() {
							isRefresh = true;
						}
						@Override
						public void exit(String message) {
							showToastOnActivity(getApplicationContext(), message);
							finish();
						}
						
				});
			}
		});
		
		
		deal_video_agree_voice_type = (ImageView) findViewById(R.id.deal_video_agree_voice_type);
		// Hidden here; on the video invitation this button is the audio-only accept.
		deal_video_agree_voice_type.setVisibility(View.GONE);
		
	}
	
	
	
    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the same refusal push as the refuse button. Returning true consumes the key,
        // so the default back handling does not finish the activity, and closing is left to the
        // exit callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ImApi.getInstance(getApplicationContext())
			.checkVersionAndPush(11,
					"0352",
					AccountManager.getInstance().getUserId(),
					caller.getUserId(), 
					roomName,
					SingleDealAudioRequestActivity.this,
					true, new ChatCallback(){
						@Override
						public void callback(MessageInfo message) {
							Conversation oneConversation = ChatSessionStore.getSession(caller.getUserId(), false);
							if (oneConversation != null) {
								oneConversation.getMessages().add(message);
							}
						}
						@Override
						public void onSent() {
							isRefresh = true;
						}
						@Override
						public void exit(String message) {
							showToastOnActivity(getApplicationContext(), message);
							finish();
						}
						
				});
            return true;
        }
        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
	
}
