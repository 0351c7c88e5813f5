/*
 * Base Activity that keeps a static list of live instances and offers static helpers to look up,
 * finish or background them, plus logout and kick-out flows that clear account and cache state.
 * onCreate registers each instance and onDestroy removes it, so the list holds Activities between
 * those two calls; currentActivity keeps the most recently created one. kickOut reuses logout,
 * then starts Login in a new task and shows a Toast through a static Handler. It also maps volume
 * keys onto the music stream when the speaker setting is off, and forwards permission requests to
 * PermissionUtil.
 */
package com.ralnozo.sdkdemo.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.AssistantCache;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.utils.AppUtils;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkdemo.accounts.Login;
import com.ralnozo.sdkdemo.chatutil.SpeakerUtil;
import com.ralnozo.sdkdemo.permission.PermissionUtil;
import com.ralnozo.sdkdemo.push.PushRegistrar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Shared by every subclass; lookups compare class names, so two instances of one class are
     * both kept but match the same lookups.
     */
    private static List<Activity> activityStack = new ArrayList<Activity>();
    /**
     * Created when the class loads, so it is bound to the Looper of that thread; kickOut sends it
     * message 0 after starting Login.
     */
    private static Handler loginConflictHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Toast.makeText(IMApplication.getInstance(), "你的账号已在其他设备登录", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Holds the most recently created instance; onDestroy leaves it unchanged.
     */
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        try {
            // Any Throwable during setup, including from the map SDK initialisation, finishes the
            // Activity instead of crashing it.
            SDKInitializer.initialize(getApplicationContext());
            activityStack.add(this);
            currentActivity = this;
            // A non-null saved state means the system is recreating the Activity; it is
            // registered, then finished straight away, and onDestroy removes it again.
            if (arg0 != null) {
                finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    public static void loadLoginPrefs(Context context) {
        try {
            SharedPreferences sharedPrefs = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            String companyid = sharedPrefs.getString("companyId", "");
            // An empty or missing companyId keeps the current CommonUtil.appSecret; vCount falls
            // back to 9 when never stored.
            if (!TextUtils.isEmpty(companyid)) {
                CommonUtil.appSecret = companyid;
            }
            CommonUtil.maxMeetingMembers = sharedPrefs.getInt("vCount", 9);
        } catch (Exception e) {
            // Failures are reported to CrashHandler under a prefix plus the current time in
            // yyyy-MM-dd_HH:mm:ss form.
            long localTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            Date curDate = new Date(localTime);
            String str = formatter.format(curDate);
            CrashHandler.report("getSocket_" + str, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 结束Activity
     */
    public static void finishActivity(Activity activity) {
        try {
            // Matches by class name, not identity, and stops at the first hit; with two instances
            // of one class, the one added earlier is finished even if the argument is the later
            // one.
            for (int j = 0; j < activityStack.size(); j++) {
                if ((activityStack.get(j).getClass().getName()).equals(activity.getClass().getName())) {
                    activityStack.get(j).finish();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static <T> boolean isActivityOpen(Class<T> cls) {
        try {
            for (int j = 0; j < activityStack.size(); j++) {
                // Subclasses of cls do not match, since the exact class name is compared.
                if ((activityStack.get(j).getClass().getName()).equals(cls.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static <T> void finishActivityByClass(Class<T> cls) {
        try {
            for (int j = 0; j < activityStack.size(); j++) {
                if ((activityStack.get(j).getClass().getName()).equals(cls.getName())) {
                    activityStack.get(j).finish();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.c.a.b_2.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.c.a.b_2.a(this);
    }

    @Override
    protected void onDestroy() {
        // 将该页面从我们的任务列表中移除
        activityStack.remove(this);
        super.onDestroy();
    }

    /**
     * 结束所有Activity
     */
    public static void finishAllActivities() {
        // finish() does not remove the entry at once; removal happens later in onDestroy, so
        // indices stay valid during this loop.
        for (int i = 0; i < activityStack.size(); i++) {
            try {
                activityStack.get(i).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将所有Activity移到后台
     */
    public static void moveAllActivitiesToBack() {
        for (int i = 0; i < activityStack.size(); i++) {
            try {
                // With false, each call only moves the task when that Activity is its root; other
                // entries return without effect.
                activityStack.get(i).moveTaskToBack(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showToast(final String message) {
        // Posting through runOnUiThread lets callers on background threads show the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void logout(Context context) {
        try {
            // Screens are finished first, then stored login info and the in-memory session, group,
            // friend and assistant caches are cleared and their flags set, and push is stopped
            // last. An exception stops the remaining steps and is reported with the kickOut_
            // prefix.
            AppUtils.showNotification(context, 0, null);
            finishAllActivities();
            AccountManager.clearLoginInfo(context);
            NotificationHelper.sessions = new ArrayList<>();
            ChatSessionStore.reset();
            ChatSessionStore.loggedOut = true;
            GroupCache.groupsStale = true;
            GroupCache.getGroups().clear();
            ChatHelper.friendsStale = true;
            ChatHelper.getFriends().clear();
            AssistantCache.getAssistants().clear();
            PushService.stop(context);
            PushRegistrar.unregister(context);
        } catch (Exception e) {
            long localTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            Date curDate = new Date(localTime);
            String str = formatter.format(curDate);
            CrashHandler.report("kickOut_" + str, e.getMessage());
            e.printStackTrace();
        }
    }

    /** Logs out and returns to the login screen. */
    public static void backToLogin(Activity activity) {
        logout(activity);
        // Started without FLAG_ACTIVITY_NEW_TASK, so this relies on an Activity context, unlike
        // kickOut.
        activity.startActivity(new Intent(activity, Login.class));
    }

    public static void kickOut(Context context) {
        try {
            logout(context);
            Intent it = new Intent(context, Login.class);
            // NEW_TASK is required because context may be a non-Activity Context, such as the
            // application.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            loginConflictHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            long localTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            Date curDate = new Date(localTime);
            String str = formatter.format(curDate);
            CrashHandler.report("kickOut_" + str, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Despite its name, keyCode holds the action; both the down and the up of a volume key
        // pass the test, so one press runs the block twice.
        int keyCode = event.getAction();
        boolean volumeKey = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN;
        if (volumeKey && (keyCode == KeyEvent.ACTION_UP || keyCode == KeyEvent.ACTION_DOWN)) {
            boolean speaker = SpeakerUtil.loadSpeakerState(this);
            if (speaker == false) {
                AudioManager streamManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                // Reads the voice-call stream and writes three times that value to the music
                // stream, so a call volume of 3 sets music to 9. The event is still passed on
                // afterwards, so the default volume handling also runs.
                int currentVolume = streamManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                currentVolume = currentVolume * 3;
                streamManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void requestPermissions(PermissionUtil.PermissionAction action, String... permissions) {
        PermissionUtil.request(this, action, permissions);
    }

    public void requestDefaultPermissions(String... permissions) {
        // A null action is forwarded, leaving PermissionUtil to handle the result without a
        // callback.
        requestPermissions(null, permissions);
    }
}
