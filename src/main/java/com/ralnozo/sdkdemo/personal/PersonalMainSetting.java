/*
 * Settings screen with three switches (speaker, notice, verification) and actions to clear the
 * cache, delete chat records and exit. onCreate seeds the flags from local stores, builds the
 * views, paints the icons, and then asks the server for the verification setting, which may
 * override the stored value. Speaker and notice changes stay local and are saved at once. The
 * verification switch is flipped first, sent through toggleOption, and flipped back if that
 * reports failure or throws. refreshSwitchIcons is the only method here that paints the three
 * icons from the flags.
 */
package com.ralnozo.sdkdemo.personal;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.chatutil.NoticeFlagStore;
import com.ralnozo.sdkdemo.chatutil.SpeakerUtil;
import com.ralnozo.sdkdemo.chatutil.VerificationFlagStore;
import com.ralnozo.sdkdemo.customserver.ConfirmPasswordDialog;

import java.io.File;

public class PersonalMainSetting extends BaseActivity {

	private ImageView backButton;// 左侧返回图片
	private RelativeLayout voiceLayout;
	private RelativeLayout noticeLayout;
	private RelativeLayout verificationLayout;
	private ImageView voiceImage;
	private ImageView noticeImage;
	private ImageView verificationImage;
	private TextView exit;
	private TextView clearCache;
	private TextView deleteChatRecord;

	/**
	 * These defaults are overwritten in onCreate by the stored values before any view reads them.
	 */
	private boolean voiceEnabled = true;// 扬声器状态
	private boolean noticeEnabled = true;
	private boolean verificationEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_main_setting);
		voiceEnabled = SpeakerUtil.loadSpeakerState(PersonalMainSetting.this);
		noticeEnabled = NoticeFlagStore.isNoticeFlag(PersonalMainSetting.this);
		verificationEnabled = VerificationFlagStore
				.isVerificationFlag(PersonalMainSetting.this);
		initViews();
		// refreshSwitchIcons runs after initViews because it uses the image views assigned there.
		refreshSwitchIcons();
		loadSettingsFromServer();
	}

	/**
	 * Each call repaints all three icons from the current flags, so every toggle handler can call
	 * it after changing one flag.
	 */
	private void refreshSwitchIcons() {
		try {
			if (voiceEnabled) {
				voiceImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
			} else {
				voiceImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
			}

			if (noticeEnabled) {
				noticeImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
			} else {
				noticeImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
			}

			if (verificationEnabled) {
				verificationImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
			} else {
				verificationImage
						.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSettingsFromServer() {
		OtherUtil.getInstance(PersonalMainSetting.this).loadConfig(
				new OtherUtil.StringCallback() {
					@Override
					public void onResult(String result) {
						// Only "1" and "0" change the flag; any other result keeps the stored
						// value, which is then painted and saved again.
						if ("1".equals(result)) {
							verificationEnabled = true;
						} else if ("0".equals(result)) {
							verificationEnabled = false;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshSwitchIcons();
								VerificationFlagStore.setVerificationFlag(verificationEnabled,
										PersonalMainSetting.this);
							}
						});
					}
				});
	}

	/** 初始化视图 */
	private void initViews() {
		verificationLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_verification);
		verificationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The flag is flipped before the request, and toggleOption receives the new
					// value; the icon is repainted and the value saved only on success.
					verificationEnabled = !verificationEnabled;
					OtherUtil.getInstance(getApplicationContext())
							.toggleOption(verificationEnabled,
									new OtherUtil.ResultCallback() {

										@Override
										public void onSuccess() {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													refreshSwitchIcons();
													VerificationFlagStore.setVerificationFlag(
															verificationEnabled,
															PersonalMainSetting.this);
												}
											});
										}

										@Override
										public void onFailure() {
											// On failure the flag is reverted without repainting,
											// which matches the icon because it was never
											// repainted for the attempt.
											verificationEnabled = !verificationEnabled;
										}
									});
				} catch (Exception e) {
					// If toggleOption throws, the flip is undone here as well.
					verificationEnabled = !verificationEnabled;
					e.printStackTrace();
				}
			}
		});
		verificationImage = (ImageView) findViewById(R.id.personal_main_setting_verification_image);
		clearCache = (TextView) findViewById(R.id.personal_main_clear_cache);
		clearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clearCache();
			}
		});
		deleteChatRecord = (TextView) findViewById(R.id.personal_main_delete_chat_record);
		deleteChatRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// OtherUtil.logout runs only after the dialog reports confirmation; cancelling
					// does nothing.
					new ConfirmPasswordDialog(PersonalMainSetting.this,
							new ConfirmPasswordDialog.PasswordCallback() {

								@Override
								public void onConfirmed() {
									try {
										OtherUtil
												.getInstance(
														getApplicationContext())
												.logout();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onCancelled() {

								}
							}).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		noticeLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_notice);
		noticeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Notice and speaker switches make no server call: flip, repaint, then save so
					// the next launch reads the same state.
					noticeEnabled = !noticeEnabled;

					refreshSwitchIcons();

					/*
					 * 将此操作保存在本地存储中，启动时会从本地读取当前状态，进而反映
					 * 到消息通知图标
					 */
					NoticeFlagStore.setNoticeFlag(noticeEnabled,
							PersonalMainSetting.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		noticeImage = (ImageView) findViewById(R.id.personal_main_setting_notice_image);
		voiceLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_voice);
		voiceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					voiceEnabled = !voiceEnabled;

					refreshSwitchIcons();

					/*
					 * 将此操作保存在本地存储中，启动时会从本地读取当前状态，进而反映
					 * 到扬声器
					 */
					SpeakerUtil.setSpeakerMode(voiceEnabled,
							PersonalMainSetting.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		voiceImage = (ImageView) findViewById(R.id.personal_main_setting_voice_image);
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		exit = (TextView) findViewById(R.id.personal_main_setting_exit);
		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// logout sends the user id before the app returns to the login screen; if any
					// step throws, the user stays on this screen.
					logout(AccountManager.getCurrentUser().getUserId());
					BaseActivity.backToLogin(PersonalMainSetting.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void logout(String userId) {
		OtherUtil.getInstance(PersonalMainSetting.this).submitData(userId);
		// The key is empty and the value is the device manufacturer.
		OtherUtil.getInstance(PersonalMainSetting.this).storeKeyValue("",
				Build.MANUFACTURER);
	}

	private void clearCache() {
		try {
			String dirPath = FileUtil.cacheDir;
			File dir = new File(dirPath);
			// The size is measured before deleting so the toast can report how much was freed; a
			// size of zero skips the deletion and shows "暂无缓存!".
			long dirSize = FileUtil.getFolderSize(dir);
			if (dirSize == 0) {
				showToast("暂无缓存!");
			} else {
				// 清理缓存
				FileUtil.deleteRecursively(dirPath, true);
				String size = FileUtil.formatSize(dirSize);
				showToast("成功清理" + size + "缓存!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
