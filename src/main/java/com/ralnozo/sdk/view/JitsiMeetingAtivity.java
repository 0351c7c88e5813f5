/*
 * Runs a Jitsi meeting screen for the room named in the launching intent and exchanges push
 * messages with toUserID about the call. onCreate reads the intent extras, registers the push
 * listener and the Room listener, rings if isSendVideo is set, loads the JitsiMeetView and sends
 * the opening push. Room counts, the optional wait timer, incoming push codes and conference
 * callbacks can each call finish(). finish() cleans up only once, and it sends the finishType
 * closing push unless a push from the other side caused the close. memberCount, timerEnd and
 * waitSeconds are shared between the timer thread and the callbacks.
 */
package com.ralnozo.sdk.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.R;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.utils.AppUtils;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkjar.im.ChatCallback;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

import java.util.List;
import java.util.Map;

import org.jitsi.meet.sdk.ExternalAPIModule;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;

public class JitsiMeetingAtivity extends BaseActivity {

    /**
     * Created in onCreate, then disposed and nulled in onDestroy. setValue in roomListener reads
     * this view's context, so it fails once the view is null.
     */
    private JitsiMeetView view;
    /**
     * Set once the conference is joined. While it is false, onConferenceWillLeave closes the
     * screen.
     */
    private boolean isJoined = false;
    private boolean isVideoMuted;
    private String roomName = "";
    /**
     * When true, joining starts the wait timer, which closes the screen if the room count is still
     * 1 after about 20 seconds.
     */
    private boolean isWaitMember = false;
    private TextView tv_count;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;//震动
    /**
     * When true, onCreate creates the player and vibrator and starts ringing. Both push calls also
     * receive this value.
     */
    private boolean isSendVideo;
    /**
     * type selects the opening push. finishType selects the closing push and which incoming codes
     * onPushText watches for (1, 2 or 5).
     */
    private int type;
    private String toUserID = "";
    private int finishType;
    /**
     * Several callbacks call finish(), and this guard makes its cleanup, including the closing
     * push, run at most once.
     */
    private boolean isFinishOnce = true;
    /**
     * At 0, finish() sends the closing push. Cases 1 and 2 of the push listener set it to 1 first,
     * so no closing push is sent back.
     */
    private int flag = 0;
    /**
     * Values 1 and 2 select the titled layout. Any other value leaves the bare meeting view as the
     * content.
     */
    private int titleType;
    private LinearLayout ll_jitsimeeting;
    /**
     * Comma-separated ids. For finishType 5, a rejection closes the screen only when this lists
     * fewer than three of them.
     */
    private String memberids = "";

    /**
     * Back is swallowed. The screen closes only through finish(), called by the back icon,
     * conference or room callbacks, the timer or pushes.
     */
    @Override
    public void onBackPressed() {

    }


    /**
     * super.finish() runs on every call, but the cleanup block runs only on the first. The timer
     * thread and UI callbacks both call this method.
     */
    @Override
    public synchronized void finish() {
        super.finish();
        if (isFinishOnce) {
            isFinishOnce = false;
            // The timer is stopped first so a pending timer skips its own finish(). The listener
            // is then dropped so no more codes arrive, and only after that is the closing push
            // sent.
            stopTimer();
            PushUtil.unregisterListener(pushDataListener);
            if (flag == 0)
                finishSendMessage();
            stopRing();
            // The player exists only when isSendVideo was true. stopRing runs just above, before
            // the release.
            if (mediaPlayer != null)
                mediaPlayer.release();
        }
    }

    /**
     * Sends the opening push. It is called once, at the end of onCreate.
     */
    private void sendMessage() {
        com.ralnozo.sdkjar.PushFacade.checkVersionAndPush(this, type, toUserID, memberids, roomName, isSendVideo, new ChatCallback() {
            @Override
            public void callback(MessageInfo messageinfo) {
                // Appends the returned message to the cached conversation for toUserID. If no
                // session comes back, the message is not stored.
                Conversation conversation = ChatSessionStore.getSession(toUserID, false);
                if (conversation != null) {
                    List<MessageInfo> groups = conversation.getMessages();
                    groups.add(messageinfo);
                }
            }

            @Override
            public void onSent() {
                isRefresh = true;
            }

            @Override
            public void exit(String content) {
                // A refusal is shown as a toast and closes the screen. Because flag is still 0,
                // finish() also sends the closing push.
                showToastOnActivity(getApplicationContext(), content);
                finish();
            }
        });
    }

    /**
     * Called only from finish() when flag is 0. Its exit callback does nothing, and exceptions are
     * printed so they cannot break finish().
     */
    private void finishSendMessage() {
        try {
            com.ralnozo.sdkjar.PushFacade.dispatchPush(this, finishType, toUserID, roomName, memberids, isSendVideo, new ChatCallback() {
                @Override
                public void callback(MessageInfo messageinfo) {
                    Conversation conversation = ChatSessionStore.getSession(toUserID, false);
                    if (conversation != null) {
                        List<MessageInfo> groups = conversation.getMessages();
                        groups.add(messageinfo);
                    }
                }

                @Override
                public void onSent() {
                    isRefresh = true;
                }

                @Override
                public void exit(String content) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PushListener pushDataListener = new PushListener() {

        @Override
        public void onPushText(String pushtext) {
            try {
                // Removes one leading separator, then splits on the rest. For example,
                // separator+A+separator+B gives [A, B]; without the removal the first piece would
                // be empty.
                String[] pushTexts = pushtext.replaceFirst("^ぼ∨", "").split("ぼ∨");
                for (int i = 0; i < pushTexts.length; i++) {
                    // A break below leaves only the switch, so later pieces are still checked.
                    switch (finishType) {

                        case 1:
                            if (pushTexts[i].startsWith("1312")) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // A rejection closes the screen only while fewer than two
                                        // people are in the room. Once someone else has joined, it
                                        // is ignored.
                                        if (memberCount < 2) {
                                            flag = 1;
                                            showToastOnActivity(getApplicationContext(), "对方拒绝请求");
                                            finish();
                                        }
                                    }
                                });
                                break;
                            } else if (pushTexts[i].startsWith("1313")) {

                                // A hang-up closes the screen whatever memberCount is. flag is set
                                // first, so no closing push is sent back.
                                showToastOnActivity(getApplicationContext(), "对方已挂断");
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        flag = 1;
                                        finish();
                                    }
                                });

                                break;
                            }
                            break;

                        // Handled like case 1, but with codes 1352 and 1353.
                        case 2:
                            if (pushTexts[i].startsWith("1352")) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (memberCount < 2) {
                                            flag = 1;
                                            showToastOnActivity(getApplicationContext(), "对方拒绝请求");
                                            finish();
                                        }
                                    }
                                });
                                break;
                            } else if (pushTexts[i].startsWith("1353")) {

                                showToastOnActivity(getApplicationContext(), "对方已挂断");
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        flag = 1;
                                        finish();
                                    }
                                });

                                break;
                            }
                            break;

                        case 5:
                            // With more than one member in the room, the rest of the push text is
                            // ignored, including later pieces.
                            if (memberCount > 1)
                                return;

                            if (pushTexts[i].startsWith("1512")) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {

                                            // For example, "a,b" splits into 2 ids and closes,
                                            // while "a,b,c" gives 3 and stays. flag stays 0, so
                                            // finish() still sends the closing push. A null
                                            // memberids throws, the exception is printed, and
                                            // nothing closes.
                                            String[] memberid = memberids.split(",");
                                            if (memberid.length < 3) {
                                                showToastOnActivity(getApplicationContext(), "对方拒绝请求");
                                                finish();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Non-text pushes and events are ignored.
        @Override
        public void onPushMessage(PushMessage pushMessage) {

        }

        @Override
        public void onPushEvent(PushEvent pushEvent) {
        }
    };

    private Room.RoomListener roomListener = new Room.RoomListener() {

        @Override
        public void setValue(String value) {
            // "1" calls switchAudioMode with false. Any other value, or null, passes true, the
            // same value onCreate uses at start.
            if (TextUtils.equals(value, "1")) {
                SdkUtils.switchAudioMode(false, view.getContext());
            } else {
                SdkUtils.switchAudioMode(true, view.getContext());
            }
        }

        @Override
        public void count(int count) {
            // tv_count is null unless titleType was 1 or 2.
            if (tv_count != null) {
                tv_count.setText("在线人数" + count);
            }
            memberCount = count;
            // A second participant stops the ring and sets timerEnd, which cancels the timer's
            // close. After that, a drop back to 1 (counts 2 then 1) finishes the screen.
            if (count > 1) {
                stopRing();
                timerEnd = true;
            }
            if (count == 1 && timerEnd) {
                finish();
            }
        }
    };
    /**
     * Latest room count, 0 until count() first runs. The push listener and the timer thread read
     * it.
     */
    private int memberCount = 0;


    /**
     * Missing extras turn roomName, memberids and toUserID from "" into null. isWaitMember keeps
     * false as its default.
     */
    private void initData() {
        roomName = getIntent().getStringExtra("roomName");
        isVideoMuted = getIntent().getBooleanExtra("isVideoMuted", false);
        isSendVideo = getIntent().getBooleanExtra("isSendVideo", false);
        type = getIntent().getIntExtra("type", 0);
        finishType = getIntent().getIntExtra("finishType", 0);
        memberids = getIntent().getStringExtra("memberids");
        toUserID = getIntent().getStringExtra("toUserID");
        isWaitMember = getIntent().getBooleanExtra("isWaitMember", isWaitMember);
        titleType = getIntent().getIntExtra("titleType", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PushUtil.registerListener(pushDataListener);
        // Starts with audio mode true. Room's setValue can switch it later.
        SdkUtils.switchAudioMode(true, this);
        Room.setListener(roomListener);
        initData();
        // The ring stops when the count exceeds 1 or in finish().
        if (isSendVideo) {
            mediaPlayer = new MediaPlayer();
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            ring();
        }
        ExternalAPIModule.className = "com.ralnozo.sdk.view.Room";
        view = new JitsiMeetView(this);

        Bundle config = new Bundle();
        config.putBoolean("startWithAudioMuted", false);
        config.putBoolean("startWithVideoMuted", isVideoMuted);
        config.putString("displayNameRoom", AccountManager.getInstance().getNickname());
        config.putString("avatarUrlRoom", AccountManager.getInstance().getAvatarUrl());

        Bundle options = new Bundle();
        options.putBundle("config", config);
        // A fixed base URL plus roomName. A null roomName produces a URL ending in "null".
        String room = "https://jitsi.meet.example/" + roomName;
        options.putString("url", room);
        try {
            view.loadURLObject(options);
            // The bare view becomes the content first. For titleType 1 or 2, the titled layout
            // replaces it and hosts the view in ll_jitsimeeting.
            setContentView(view);
            if (titleType == 1) {
                setContentView(R.layout.activity_jitsimeeting);
                // Type 1 shows a blue bar with the room name and a back icon that calls finish().
                findViewById(R.id.rl_title).setBackgroundResource(R.color.blue_deep);
                ((TextView) findViewById(R.id.tv_title)).setText(roomName);
                tv_count = (TextView) findViewById(R.id.tv_count);
                ll_jitsimeeting = (LinearLayout) findViewById(R.id.ll_jitsimeeting);
                ll_jitsimeeting.addView(view);
                findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            } else if (titleType == 2) {
                setContentView(R.layout.activity_jitsimeeting);

                // Type 2 uses a transparent bar and hides the title and back icon, leaving only
                // the count label.
                findViewById(R.id.rl_title).setBackgroundResource(android.R.color.transparent);
                findViewById(R.id.tv_title).setVisibility(View.GONE);
                findViewById(R.id.iv_left).setVisibility(View.GONE);
                tv_count = (TextView) findViewById(R.id.tv_count);

                ll_jitsimeeting = (LinearLayout) findViewById(R.id.ll_jitsimeeting);
                ll_jitsimeeting.addView(view);

            }
        } catch (Exception e) {
            // The exception is only printed. The listener below is still set and the opening push
            // still sent.
            e.printStackTrace();
        }

        view.setListener(new JitsiMeetViewListener() {
            @Override
            public void onConferenceFailed(Map<String, Object> stringObjectMap) {
                Log.e("uuu", "onConferenceFailed");
            }

            @Override
            public void onConferenceJoined(Map<String, Object> stringObjectMap) {
                isJoined = true;
                if (isWaitMember)
                    startTimer();
            }

            @Override
            public void onConferenceLeft(Map<String, Object> stringObjectMap) {
                Log.e("uuu", "onConferenceLeft");
                // Leaving the conference always ends the screen.
                finish();
            }

            @Override
            public void onConferenceWillJoin(Map<String, Object> stringObjectMap) {
                Log.e("uuu", "onConferenceWillJoin");
            }

            @Override
            public void onConferenceWillLeave(Map<String, Object> stringObjectMap) {
                Log.e("uuu", "onConferenceWillLeave");
                // If leaving starts before the join completes, the screen closes at once. After a
                // join, onConferenceLeft closes it instead.
                if (!isJoined) {
                    finish();
                }
            }

            @Override
            public void onLoadConfigError(Map<String, Object> stringObjectMap) {
                Log.e("uuu", "onLoadConfigError");
            }
        });

        // The opening push goes out after the view and listeners are in place.
        sendMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this line, any room setValue callback would fail on the null view.
        view.dispose();
        view = null;
    }

    /**
     * New intents are ignored, so the room and extras read in onCreate stay as they are.
     */
    @Override
    public void onNewIntent(final Intent intent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * volatile because the timer thread and other threads read and write these.
     */
    private volatile int waitSeconds = 1;
    private volatile boolean timerEnd = false;

    /**
     * Runs on a background thread. It polls once a second until waitSeconds exceeds 20, which is
     * about 20 seconds starting from 1.
     */
    private void startTimer() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        // Starting at 1, the loop sleeps once for each value from 1 to 20, 20
                        // sleeps in all. stopTimer's 50 ends the loop at the next check.
                        if (waitSeconds > 20) {
                            break;
                        }
                        SystemClock.sleep(1000);
                        waitSeconds++;
                    }
                    // If timerEnd is already set, someone joined or finish() ran, so there is no
                    // close. Otherwise a count of exactly 1 closes the screen. timerEnd is then
                    // set so that a later count of 1 also closes it.
                    if (!timerEnd) {
                        if (memberCount == 1) {
                            // This call runs on the timer thread, not the UI thread.
                            finish();
                        }
                        timerEnd = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A running timer then skips its close, and its loop exits within one sleep.
     */
    private void stopTimer() {
        timerEnd = true;
        waitSeconds = 50;
    }

    private void ring() {
        // Cancels any running vibration first, so calls do not stack. The caller hears the
        // ringtone as ringback, played as the incoming screens play it.
        stopRing();
        AppUtils.ring(this, vibrator, mediaPlayer);
    }

    /**
     * Nothing happens when ringing never started, because both fields stay null unless isSendVideo
     * was true. The try keeps player exceptions from escaping finish() or count().
     */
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
}
