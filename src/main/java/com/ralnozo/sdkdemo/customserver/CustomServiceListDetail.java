/*
 * Shows and drives one chat, with a single user or a group as the isGroupChat extra chooses.
 * onCreate reads the intent, builds the views, loads the stored conversation into messages, sorts
 * it by timestamp and binds an adapter. Each send goes through a PushUtil callback that appends
 * the new message, rebuilds the adapter and records a count in labels. Incoming events arrive
 * through the listener placed in the static CustomServiceListView.listener. Labels are fetched
 * page by page from a cursor token and copied onto messages whose token equals a label's text, and
 * voice messages can be queued for ordered playback.
 */
package com.ralnozo.sdkdemo.customserver;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdk.view.JitsiMeetingAtivity;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.accounts.InputHabit;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.IMApplication;
import com.ralnozo.sdkdemo.chatutil.EmojiSpanner;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.draft.DraftStore;
import com.ralnozo.sdkdemo.customserver.face.CirclePageIndicator;
import com.ralnozo.sdkdemo.customserver.face.FaceGridAdapter;
import com.ralnozo.sdkdemo.customserver.face.FacePagerAdapter;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkdemo.customserver.location.SendLocation;
import com.ralnozo.sdkdemo.customserver.video.MultSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.video.SingleSelectMemberActivity;
import com.ralnozo.sdkdemo.group.GroupInformationActivity;
import com.ralnozo.sdkdemo.selectphoto.activity.AlbumActivity;
import com.ralnozo.sdkdemo.video.MovieRecorderView;
import com.ralnozo.sdkdemo.video.MovieRecorderView_Continuous;
import com.ralnozo.sdkdemo.voice.AudioRecorderButton;
import com.ralnozo.sdkdemo.voice.AudioRecorderButton_Continuous;
import com.ralnozo.sdkdemo.voice.VoiceManager;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.Label;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.BitmapUtils;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The activity is its own touch listener for the edit box and the message list, see onTouch.
 * Several members are static (the list view, the adapter, intercomMode, threadStarted), so every
 * open instance of this screen shares them and they persist after the screen closes.
 */
public class CustomServiceListDetail extends BaseActivity implements View.OnTouchListener {
    private InputMethodManager inputMethodManager;
    private RelativeLayout bottomEditLayout;
    /**
     * Read once from the "isGroupChat" extra. It picks GroupUtil or FriendUtil calls, the label
     * count given to new messages and which listener events apply.
     */
    public boolean isGroupChat;
    private RecordDao recordDao;
    private TextView unreadText;
    private ViewPager facePager;
    private List<String> emojiKeys;
    private PrefsStore prefsStore;
    public ImageLoader imageLoader;
    public MediaPlayer player = new MediaPlayer();
    /**
     * Read from the "userid" extra, default -1. Almost every call passes it as a string built with
     * targetId + "", and it is compared with currentUserId to detect a chat with oneself.
     */
    public int targetId = -1;
    public GroupInfo groupInfo;
    /**
     * Static so that the static updateMessage can reach them. Each resetAdapter or
     * sortAndResetAdapter replaces the adapter, so the field holds the one bound last, possibly by
     * another instance of this screen.
     */
    private static ListView messageListView;
    private static CustomServiceDetailAdapter adapter;
    /**
     * Volatile reference to the list the adapter is built over. loadSession replaces the whole
     * reference and then rebuilds the adapter. Elsewhere the list is changed in place: send
     * callbacks append, loadOlderMessages prepends and messageComparator sorts.
     */
    private volatile List<MessageInfo> messages = new ArrayList<MessageInfo>();
    private Conversation conversation;
    /**
     * Starts empty and is replaced by the "toNickName" extra, the file transfer string, the group
     * name or the contact nickname. The typing hint restores the title from it.
     */
    private String displayTitle = "";
    private int currentUserId = -1;
    /**
     * Holds the text appended by the latest edit; afterTextChanged compares it with "@" to open
     * the member picker.
     */
    private String pendingText;
    /**
     * Request codes handed to startActivityForResult and matched again in onActivityResult, which
     * also handles the literal codes 10 and 999.
     */
    private final int requestAlbum = 2;
    private final int requestFile = 3;
    private final int requestDetail = 4;
    private final int requestLocation = 6;
    public final int requestForward = 7;
    /**
     * Stops loadOlderMessages from running again while a page is being prepended. It is reset
     * after each page, and also when the page throws.
     */
    private boolean loadingMore = false;
    /**
     * Unread records counted in recordDao when the chat opens, before saveSession deletes them. It
     * drives the unread hint and the row that hint jumps to.
     */
    private int unreadCount = 0;
    /**
     * Static, so the recorder preload in preloadRecorder runs once per process rather than once
     * per opened chat.
     */
    private static boolean threadStarted = false;
    /**
     * Length of the edit text just before a change. beforeTextChanged sets it, and onTextChanged
     * and afterTextChanged read it.
     */
    private int lastLength = 0;
    /**
     * User ids to mention, sent with the next text message and cleared when that send succeeds or
     * fails.
     */
    private List<String> mentionedIds = new ArrayList<>();
    /**
     * Set while a call check is running, so a second tap on the call buttons is ignored until the
     * FriendUtil callbacks reset it.
     */
    private boolean callBusy = false;
    /**
     * True only for a single chat whose target is the current user. It fixes the title to the file
     * transfer string and hides the audio chat button.
     */
    private boolean fileTransferMode = false;
    /**
     * Records that pair a message token (getText) with a count (getCount). updateLabel inserts or
     * updates them and updateLabelStates copies the counts onto messages.
     */
    private List<Label> labels = new ArrayList<Label>();
    /**
     * Paging state for loadLabels. hasMore false ends fetching, and cursorToken is where the next
     * page starts. An empty cursor makes loadLabels start from the newest eligible message, and
     * reloadLabels resets both.
     */
    private boolean hasMore = true;
    private String cursorToken = "";
    /**
     * Guards the send button against reentry. It is cleared as soon as the send call returns, not
     * when the send completes.
     */
    private boolean sending = false;
    /**
     * True while the trimmed edit text is empty or voice input is shown. The send button then
     * toggles the select panel instead of sending.
     */
    private boolean sendDisabled = false;

    /**
     * Static, so intercom mode applies across every instance of this screen. stopIntercom turns it
     * off, and onResume and onActivityResult read it.
     */
    public static boolean intercomMode = false;
    /**
     * Queue of voice messages in intercom mode. isPlayingMessage compares its head with a message
     * by reference, not by equals.
     */
    private List<MessageInfo> playingMessages = new ArrayList<MessageInfo>();
    /**
     * Queue of voice messages for ordered playback, filled by collectVoiceFrom and
     * collectUnreadVoiceFrom. isPending compares its head by reference.
     */
    private List<MessageInfo> pendingMessages = new ArrayList<MessageInfo>();
    private String groupHeadImg;
    private TextView titleText;
    private EditText editText;
    private ImageView faceButton;
    private AudioRecorderButton audioButton;
    private AudioRecorderButton_Continuous continuousAudioButton;
    private ImageView sendButton;
    private LinearLayout selectPanel;
    private ImageView videoButton;
    private ImageView photoButton;
    private ImageView fileButton;
    private ImageView locationButton;
    private ImageView audioChatButton;
    private ImageView videoChatButton;
    private ImageView voiceButton;
    private MovieRecorderView_Continuous continuousVideoView;
    private LinearLayout facePanel;
    private ImageView continuousVideoButton;
    /**
     * Package-private root view, used by the one-shot layout check in initViews and by
     * keepScreenOn and releaseScreenOn.
     */
    RelativeLayout rootLayout;

    /**
     * Sends a finished video recording. onStarted appends the outgoing message, rebuilds the
     * adapter without sorting and scrolls to the end. Success records a label for the new token,
     * and both outcomes go through refreshMessages, unlike the other senders, which call
     * sortAndResetAdapter.
     */
    private MovieRecorderView_Continuous.OnRecordFinishListener recordFinishListener = new MovieRecorderView_Continuous.OnRecordFinishListener() {
        @Override
        public void onRecordFinish(String url) {
            try {
                PushUtil.getInstance(getApplicationContext()).sendVideoMessageAsync(url, isGroupChat == false ? isGroupChat : isGroupChat, groupInfo, currentUserId + "", targetId + "", new PushUtil.PushCallback() {
                    @Override
                    public void onStarted(MessageInfo message) {
                        messages.add(message);
                        resetAdapter();
                        messageListView.setSelection(messages.size());
                    }

                    @Override
                    public void onSucceeded(MessageInfo message) {
                        // The label count is the member count minus one in a group and 1 in a
                        // single chat, so in a group of 6 members the new token gets 5. groupInfo
                        // must be set when the chat is a group.
                        updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                        refreshMessages();
                    }

                    @Override
                    public void onFailed(MessageInfo message) {
                        refreshMessages();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Sends a finished voice recording with its length truncated to whole seconds, so 3.8 seconds
     * is sent as 3. Errors thrown by the send call are printed and dropped.
     */
    private AudioRecorderButton.AudioFinishRecorderListener audioListener = new AudioRecorderButton.AudioFinishRecorderListener() {
        @Override
        public void onRecordFinish(float seconds, String url) {
            try {
                PushUtil.getInstance(getApplicationContext()).sendAudioMessageAsync(isGroupChat, groupInfo, url, (int) seconds, currentUserId + "", targetId + "", new PushUtil.PushCallback() {
                    @Override
                    public void onStarted(MessageInfo message) {
                        messages.add(message);
                        resetAdapter();
                        messageListView.setSelection(messages.size());
                    }

                    @Override
                    public void onSucceeded(MessageInfo message) {
                        updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                        sortAndResetAdapter();
                    }

                    @Override
                    public void onFailed(MessageInfo message) {
                        sortAndResetAdapter();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Calls sendReadReceipt for the target as soon as recording starts, before any message
        // exists.
        @Override
        public void onRecordStart() {
            PushUtil.getInstance(getApplicationContext()).sendReadReceipt(targetId + "");
        }
    };

    /**
     * Same send flow as audioListener, for the continuous recorder button. It has no try block, so
     * an exception from sendAudioMessageAsync reaches whoever called onRecordFinish.
     */
    private AudioRecorderButton_Continuous.AudioFinishRecorderListener continuousAudioListener = new AudioRecorderButton_Continuous.AudioFinishRecorderListener() {
        @Override
        public void onRecordFinish(float seconds, String url) {
            PushUtil.getInstance(getApplicationContext()).sendAudioMessageAsync(isGroupChat, groupInfo, url, (int) seconds, currentUserId + "", targetId + "", new PushUtil.PushCallback() {
                @Override
                public void onStarted(MessageInfo message) {
                    messages.add(message);
                    resetAdapter();
                    messageListView.setSelection(messages.size());
                }

                @Override
                public void onSucceeded(MessageInfo message) {
                    updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                    sortAndResetAdapter();
                }

                @Override
                public void onFailed(MessageInfo message) {
                    sortAndResetAdapter();
                }
            });
        }

        @Override
        public void onRecordStart() {
            PushUtil.getInstance(getApplicationContext()).sendReadReceipt(targetId + "");
        }
    };

    /**
     * Orders messages by ascending timestamp, oldest first, so 100 against 200 gives -1. Equal
     * timestamps return 0, and because Collections.sort is stable they keep their current order.
     * If a timestamp read throws, the pair also counts as equal.
     */
    public Comparator<MessageInfo> messageComparator = new Comparator<MessageInfo>() {
        @Override
        public int compare(MessageInfo messageInfo, MessageInfo t1) {
            return compareTime(messageInfo, t1);
        }

        int compareTime(MessageInfo messageInfo1, MessageInfo messageInfo2) {
            int value = 0;
            try {
                long time1 = messageInfo1.getTimestamp();
                long time2 = messageInfo2.getTimestamp();
                if (time1 == time2) {
                    return value;
                }
                value = time1 > time2 ? 1 : -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }
    };

    /**
     * The back arrow leaves through exitChat(true), which saves the draft and writes the session
     * before finishing.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitChat(true);
        }
    };

    /**
     * Opens either the group information screen, passing the group through its static field, or
     * the contact detail screen, both under requestDetail. "isHasData" is added only when messages
     * is not empty, and onActivityResult handles the result.
     */
    View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (isGroupChat) {
                    // Falls back to the group cache when loadSession left groupInfo null. If the
                    // cache also lacks the group, nothing opens.
                    if (groupInfo == null) {
                        groupInfo = GroupCache.findGroup(String.valueOf(targetId));
                    }

                    if (groupInfo != null) {
                        GroupInformationActivity.groupInfo = groupInfo;
                        GroupCache.setMembers(groupInfo.getMembers());
                        Intent intent = new Intent(CustomServiceListDetail.this, GroupInformationActivity.class);
                        if (messages != null && messages.size() > 0) {
                            intent.putExtra("isHasData", true);
                        }
                        startActivityForResult(intent, requestDetail);
                    }
                } else {
                    Intent intent = new Intent(CustomServiceListDetail.this, CustomServiceListDetailInfo.class);
                    intent.putExtra("friendid", String.valueOf(targetId));
                    intent.putExtra("isGroupChat", isGroupChat);
                    if (messages != null && messages.size() > 0) {
                        intent.putExtra("isHasData", true);
                    }
                    startActivityForResult(intent, requestDetail);
                }
                // Reuses the list view branch of onTouch to hide the keyboard and both panels.
                // That branch does not read the event, so passing null works.
                onTouch(messageListView, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * hintShowing marks a running hint chain, so a new status does not start a second one;
     * hintCount counts the chain's ticks.
     */
    private boolean hintShowing = false;
    private int hintCount = 0;
    private Handler hintHandler = new Handler();

    // Keeps the typing hint in the title for a few seconds, then restores the title
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hintCount++;
                if (hintCount <= 3) {
                    hintShowing = true;
                    hintHandler.postDelayed(this, 1000);
                } else {
                    hintShowing = false;
                    titleText.setText(displayTitle);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Handler bound to the thread that constructs the activity. Each message only calls
     * notifyDataSetChanged on the static adapter, so callers sort messages first and then post
     * here to redraw without rebuilding the adapter.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The prefs store, image loader and recordDao must exist before loadIntentData, which counts
     * records, loads the session and builds the views. The chat listener installed here is removed
     * by exitChat or onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loadLoginPrefs(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_service_list_detail_layout);
        prefsStore = PrefsStore.getInstance(getApplicationContext(), "sp");
        imageLoader = new ImageLoader(this);
        recordDao = new RecordDao(this);
        CustomServiceListView.listener = listener;
        loadIntentData();
    }

    /**
     * Reads the intent and brings the screen up in a fixed order. Any exception inside the try
     * exits through exitChat(true), yet the voice or text mode below is still applied because it
     * sits outside the try.
     */
    private void loadIntentData() {
        try {
            // Opening from a notification first cancels notifications through NotificationHelper.
            if (getIntent().getBooleanExtra("isFromNotify", false)) {
                NotificationHelper.cancelNotifications();
            }
            isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
            targetId = getIntent().getIntExtra("userid", -1);
            displayTitle = getIntent().getStringExtra("toNickName");
            groupHeadImg = getIntent().getStringExtra("groupHeadImg");
            // Integer.valueOf throws for a non-numeric user id, which lands in the catch and
            // closes the chat.
            currentUserId = Integer.valueOf(AccountManager.getInstance().getUserId());
            if (targetId == currentUserId && isGroupChat == false) {
                displayTitle = getResources().getString(R.string.file_transfer);
                fileTransferMode = true;
            }
            checkFriendStatus();
            // Unread records are counted before saveSession deletes them. If any exist, a group is
            // marked read through GroupUtil, and a single chat reports an event with a fresh id: a
            // UUID with its four dashes removed, 32 hex characters.
            unreadCount = recordDao.countWhere(targetId + "", isGroupChat);
            if (unreadCount > 0 && isGroupChat) {
                GroupUtil.getInstance(this).markRead(targetId + "", isGroupChat, groupInfo);
            } else if (unreadCount > 0 && isGroupChat == false) {
                FriendUtil.getInstance(this).reportEvent(targetId + "", UUID.randomUUID().toString().replaceAll("-", ""));
            }
            // initViews must run first, because initFacePager uses facePager and loadSession uses
            // titleText and messageListView. saveSession runs after loadSession, so the stored
            // conversation holds the loaded list, moves to the front and has its unread records
            // deleted.
            initViews();
            initFacePager();
            loadSession(true);
            saveSession();
            preloadRecorder();
            // A saved draft is rendered with emoji spans and the caret is placed at its end.
            String draftText = DraftStore.getContent(targetId + "", isGroupChat);
            if (!TextUtils.isEmpty(draftText)) {
                editText.setText(EmojiSpanner.createEmojiText(this, draftText, true));
                editText.setSelection(editText.length());
            }
            // Uses the unreadCount counted above. It must follow loadSession, so that messages is
            // loaded when the hint jumps.
            updateUnreadHint();
            loadLabels();
        } catch (Exception ex) {
            exitChat(true);
            ex.printStackTrace();
        }

        if (InputHabit.isVoiceMode()) {
            showVoiceInput();
        } else {
            showTextInput();
        }
    }

    /**
     * Fetches one page of labels and applies them, and does nothing once hasMore is false. The
     * callbacks upsert each token's count, move cursorToken to the earliest token returned and set
     * hasMore from it. The result callback saves labels to recordDao and runs updateLabelStates on
     * the UI thread, which may call back here for the next page.
     */
    private void loadLabels() {
        if (hasMore == false) {
            return;
        }
        try {
            // With no cursor, the newest enabled message whose type is not 6, 9, 10 or 11 supplies
            // the starting token. If no message qualifies, the cursor stays empty.
            if (TextUtils.isEmpty(cursorToken)) {
                for (int index = messages.size() - 1; index >= 0; index--) {
                    MessageInfo message = messages.get(index);
                    if (message.isEnabled() && message.getType() != 6 && message.getType() != 9 && message.getType() != 10 && message.getType() != 11) {
                        cursorToken = message.getToken();
                        break;
                    }
                }
            }
            // If there is still no cursor, only an event with empty token fields is reported. No
            // page is fetched and hasMore stays as it was.
            if (TextUtils.isEmpty(cursorToken)) {
                if (isGroupChat) {
                    GroupUtil.getInstance(getApplicationContext()).reportGroupEvent(targetId + "", "", "", false);
                } else {
                    FriendUtil.getInstance(getApplicationContext()).reportConditionalEvent(targetId + "", "", false);
                }
            } else if (isGroupChat) {
                GroupUtil.getInstance(getApplicationContext()).loadTokens(targetId + "", cursorToken, new GroupUtil.TokenCallback() {
                    @Override
                    public void onTokenItem(String cursor, int unreadCount) {
                        updateLabel(cursor, unreadCount);
                    }

                    @Override
                    public void onEarliestToken(String cursor, boolean hasNext) {
                        cursorToken = cursor;
                        hasMore = hasNext;
                    }

                    @Override
                    public void onResult(boolean isSuccess) {
                        // The callback may run off the UI thread. Labels are saved here, but
                        // message state changes only in the runnable posted to the UI thread.
                        // A failed page asks for no further one.
                        hasMore = hasMore && isSuccess;
                        recordDao.saveAll(labels);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateLabelStates();
                            }
                        });
                    }
                });
            } else {
                FriendUtil.getInstance(getApplicationContext()).fetchTokens(targetId + "", cursorToken, new FriendUtil.TokenCallback() {
                    @Override
                    public void onTokenItem(String cursor, int unreadCount) {
                        updateLabel(cursor, unreadCount);
                    }

                    @Override
                    public void onEarliestToken(String cursor, boolean hasNext) {
                        hasMore = hasNext;
                        cursorToken = cursor;
                    }

                    @Override
                    public void onComplete(boolean isSuccess) {
                        hasMore = hasMore && isSuccess;
                        recordDao.saveAll(labels);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateLabelStates();
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upsert by token. The first label whose text equals cursor gets the new count; otherwise a
     * new label is appended. For labels [A:3], updateLabel("A", 2) gives [A:2] and then
     * updateLabel("B", 1) gives [A:2, B:1].
     */
    private void updateLabel(String cursor, int unreadCount) {
        try {
            for (int index = 0; index < labels.size(); index++) {
                Label label = labels.get(index);
                if (TextUtils.equals(label.getText(), cursor)) {
                    label.setCount(unreadCount);
                    return;
                }
            }
            Label newLabel = new Label();
            newLabel.setText(cursor);
            newLabel.setCount(unreadCount);
            labels.add(newLabel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks from the newest message to the oldest. Each enabled message takes the count of the
     * label whose text equals its token. If a label is missing and more pages remain, it fetches
     * the next page and stops. That page's result calls this method again, so it repeats until
     * every enabled message is matched or hasMore turns false. Once no pages remain, unmatched
     * messages get 0.
     */
    private void updateLabelStates() {
        try {
            for (int index = messages.size() - 1; index >= 0; index--) {
                MessageInfo message = messages.get(index);
                if (message.isEnabled()) {
                    boolean found = false;
                    for (int labelIndex = 0; labelIndex < labels.size(); labelIndex++) {
                        if (TextUtils.equals(message.getToken(), labels.get(labelIndex).getText())) {
                            message.setUnreadCount(labels.get(labelIndex).getCount());
                            found = true;
                            break;
                        }
                    }
                    if (found == false) {
                        if (hasMore) {
                            loadLabels();
                            break;
                        }
                        message.setUnreadCount(0);
                    }
                }
            }
            // The adapter is refreshed even when the loop stopped early to fetch a page, so counts
            // matched up to that point show at once.
            loadAdapter(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only for a single chat with someone else who is missing from ChatHelper's friend list.
     * A successful checkStatus closes this screen, which is the same outcome the call buttons
     * treat as a reason to refuse a call.
     */
    private void checkFriendStatus() {
        if (isGroupChat == false && currentUserId != targetId && ChatHelper.isFriend(targetId + "") == false) {
            FriendUtil.getInstance(getApplicationContext()).checkStatus(targetId + "", new FriendUtil.ResultCallback() {
                @Override
                public void onSuccess() {
                    finish();
                    callBusy = false;
                }

                @Override
                public void onFailure() {
                    callBusy = false;
                }
            });
        }
    }

    /**
     * Picks the hint by unreadCount. Above 20, a click first loads enough older pages; from 11 to
     * 20 it only scrolls; at 10 or fewer the hint is hidden.
     */
    private void updateUnreadHint() {
        try {
            if (unreadCount > 20) {
                unreadText.setVisibility(View.VISIBLE);
                unreadText.setText(unreadCount + "条新消息");
                unreadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // One page per started block of 20 beyond the first 20. 45 unread
                            // gives ((45 - 20) / 20) + 1 = 2 calls, 40 gives 2 and 21 gives 1.
                            // Each call prepends what recordDao holds before the oldest timestamp.
                            int count = ((unreadCount - 20) / 20) + 1;
                            for (int index = 0; index < count; index++) {
                                loadOlderMessages();
                            }
                            // The first unread row is unreadCount rows from the end, so with 60
                            // messages and 45 unread the list jumps to row 15.
                            messageListView.setSelection(messages.size() - unreadCount);
                            unreadText.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else if (unreadCount > 10) {
                unreadText.setVisibility(View.VISIBLE);
                unreadText.setText(unreadCount + "条新消息");
                unreadText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageListView.setSelection(messages.size() - unreadCount);
                        unreadText.setVisibility(View.GONE);
                    }
                });
            } else {
                unreadText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A background thread waits one second, then on the UI thread builds and starts a throwaway
     * MovieRecorderView and starts VoiceManager. The static flag is set before the thread starts,
     * so a chat opened within that second does not start a second preload.
     */
    private void preloadRecorder() {
        if (threadStarted == false) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MovieRecorderView recorderView = new MovieRecorderView(CustomServiceListDetail.this);
                                recorderView.prepare();
                                recorderView.start();
                                VoiceManager manager = VoiceManager.getInstance();
                                manager.init();
                                manager.attach();
                                manager.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * messages.size() is one past the last row. It is the position used across this class to show
     * the newest message.
     */
    public void scrollToBottom() {
        try {
            messageListView.setSelection(messages.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepends the page of stored messages older than the current oldest one and keeps the view on
     * the row that was at the top. On an empty list, messages.get(0) throws and the catch clears
     * the flag.
     */
    private void loadOlderMessages() {
        try {
            if (loadingMore == false) {
                loadingMore = true;
                long timestamp = messages.get(0).getTimestamp();
                List<Conversation> loadedConversations = recordDao.queryByTime(targetId + "", timestamp, isGroupChat);
                if (loadedConversations != null && loadedConversations.size() > 0) {
                    List<MessageInfo> loadedMessages = loadedConversations.get(0).getMessages();
                    if (loadedMessages.size() > 0) {
                        messages.addAll(0, loadedMessages);
                        loadAdapter(true);
                        // The selection lands on the first pre-existing row. After 20 messages are
                        // prepended, row 20 is the message that was on top before.
                        messageListView.setSelection(loadedMessages.size());
                    }
                }
                // Runs even when nothing was loaded, so labels are matched against the current
                // rows and more label pages may be fetched.
                updateLabelStates();
                loadingMore = false;
            }
        } catch (Exception ex) {
            loadingMore = false;
            ex.printStackTrace();
        }
    }

    private void initViews() {
        unreadText = (TextView) findViewById(R.id.custom_service_detail_unread_text);
        rootLayout = (RelativeLayout) findViewById(R.id.custom_service_list_detail_root);
        // One-shot check after the first layout. If the window is more than 100 pixels taller than
        // this layout, the list scrolls to the newest message. The listener removes itself, so
        // later height changes are not tracked here.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int heightRoot = rootLayout.getRootView().getHeight();
                    int heightCurrent = rootLayout.getHeight();
                    if (heightRoot - heightCurrent > 100) {
                        messageListView.setSelection(messages.size());
                    }
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        bottomEditLayout = (RelativeLayout) findViewById(R.id.custom_service_detail_bottom_edit_relativeLayout);
        messageListView = (ListView) findViewById(R.id.custom_service_detail_listView);
        messageListView.setOnTouchListener(this);
        // Image loading is paused during touch scrolls and flings and resumed when scrolling
        // stops.
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        try {
                            // Stopping at the top row loads an older page. The loader gets a
                            // window three rows wider on each side, so visible rows 10 to 15 give
                            // 7 to 18. Then messages is sorted and a redraw is posted.
                            if (view.getFirstVisiblePosition() == 0) {
                                loadOlderMessages();
                            }
                            int firstVisibleItem = messageListView.getFirstVisiblePosition() - 3;
                            int lastVisibleItem = messageListView.getLastVisiblePosition() + 3;
                            imageLoader.setRequestSize(firstVisibleItem, lastVisibleItem);
                            imageLoader.asyncEnabled = true;
                            Collections.sort(messages, messageComparator);
                            refreshHandler.sendMessage(refreshHandler.obtainMessage());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        try {
                            imageLoader.asyncEnabled = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        try {
                            imageLoader.asyncEnabled = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Once the list holds at least unreadCount rows, the hint hides when the first
                    // visible row reaches the first unread one. With 50 rows and 15 unread, that
                    // is row 35 or above.
                    if (unreadCount > 10 && totalItemCount >= unreadCount) {
                        if (firstVisibleItem <= totalItemCount - unreadCount) {
                            unreadText.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Tapping a row resends that message. onStarted does nothing because the row is already
        // listed; success records its label and clears mentions.
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    MessageInfo message = messages.get(position);
                    PushUtil.getInstance(getApplicationContext()).resendMessageAsync(isGroupChat, currentUserId + "", targetId + "", groupInfo, message, new PushUtil.PushCallback() {
                        @Override
                        public void onStarted(MessageInfo message) {
                        }

                        @Override
                        public void onSucceeded(MessageInfo message) {
                            updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                            mentionedIds.clear();
                            sortAndResetAdapter();
                        }

                        @Override
                        public void onFailed(MessageInfo message) {
                            sortAndResetAdapter();
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);
        editText = (EditText) findViewById(R.id.custom_service_detail_bottom_edit);
        editText.setOnTouchListener(this);
        // Tracks what each edit adds. beforeTextChanged saves the old length, and onTextChanged
        // keeps the tail past it when the text grew, so typing "@" after "hi" leaves pendingText
        // as "@".
        editText.addTextChangedListener(new TextWatcher() {
            // Time of the last receipt sent by this watcher, used to throttle sendUnreadReceipt.
            private long lastTime = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (lastLength < s.toString().length()) {
                    pendingText = s.toString().substring(lastLength);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String content = editable.toString().trim();
                    // The send button look and sendDisabled follow the trimmed text. Empty text
                    // shows the select icon, and the button then toggles the panel.
                    if (TextUtils.isEmpty(content)) {
                        sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
                        sendDisabled = true;
                    } else {
                        sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
                        sendDisabled = false;
                        // Text over 2000 characters after trimming is cut to 2000 and rewritten
                        // with emoji spans. The rewrite fires this watcher again with 2000
                        // characters, which is not over the limit, so the text is not cut a second
                        // time.
                        if (content.length() > 2000) {
                            showToast("超过输入上限");
                            content = content.substring(0, 2000);
                            editText.setText(EmojiSpanner.createEmojiText(CustomServiceListDetail.this, content, true));
                            editText.setSelection(editText.length());
                        }
                    }

                    // A typed "@" that grew the text opens the member picker under code 999. Its
                    // result appends the chosen nickname and records the id in mentionedIds.
                    if (pendingText.equals("@") && lastLength < editable.length()) {
                        Intent intent = new Intent(CustomServiceListDetail.this, SingleSelectMemberActivity.class);
                        intent.putExtra("groupid", groupInfo.getGroupId());
                        intent.putExtra("groupHeadImg", groupHeadImg);
                        startActivityForResult(intent, 999);
                    }
                    // Sends at most one unread receipt per second of typing. Edits at 0, 400 and
                    // 1200 ms send receipts at 0 and 1200 ms only.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastTime > 1000) {
                        lastTime = currentTime;
                        PushUtil.getInstance(getApplicationContext()).sendUnreadReceipt(targetId + "");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        faceButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_face);
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opening the face panel hides the keyboard and the select panel, and waits 80
                    // ms on the UI thread before showing the face panel. Closing it brings the
                    // keyboard back.
                    if (facePanel.getVisibility() == View.GONE) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        facePanel.setVisibility(View.VISIBLE);
                        selectPanel.setVisibility(View.GONE);
                        sortAndResetAdapter();
                    } else {
                        facePanel.setVisibility(View.GONE);
                        selectPanel.setVisibility(View.GONE);
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        ImageView btn_tool = (ImageView) findViewById(R.id.btn_left);
        btn_tool.setOnClickListener(backClickListener);
        ImageView btn_tool_right = (ImageView) findViewById(R.id.btn_right);
        btn_tool_right.setOnClickListener(rightClickListener);
        if (isGroupChat) {
            btn_tool_right.setImageResource(R.drawable.custom_service_detail_top_group_right);
        }
        // The same button either sends or toggles the select panel. With text present and sending
        // enabled it sends; otherwise it flips the select panel and the keyboard.
        sendButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_select);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (sending == false) {
                        sending = true;
                        String text = editText.getText().toString().trim();

                        if (!TextUtils.isEmpty(text) && !sendDisabled) {
                            // onStarted appends the message, rebuilds the adapter and clears the
                            // edit box. mentionedIds is cleared only once the send succeeds or
                            // fails.
                            PushUtil.getInstance(getApplicationContext()).sendTextMessageAsync(isGroupChat, groupInfo, text, currentUserId + "", targetId + "", mentionedIds, new PushUtil.PushCallback() {
                                @Override
                                public void onStarted(MessageInfo message) {
                                    messages.add(message);
                                    resetAdapter();
                                    editText.setText("");
                                    messageListView.setSelection(messages.size());
                                }

                                @Override
                                public void onSucceeded(MessageInfo message) {
                                    updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                                    sortAndResetAdapter();
                                    mentionedIds.clear();
                                }

                                @Override
                                public void onFailed(MessageInfo message) {
                                    sortAndResetAdapter();
                                    mentionedIds.clear();
                                }
                            });
                        } else if (selectPanel.getVisibility() == View.VISIBLE) {
                            facePanel.setVisibility(View.GONE);
                            selectPanel.setVisibility(View.GONE);
                            inputMethodManager.showSoftInput(editText, 0);
                        } else if (selectPanel.getVisibility() == View.GONE) {
                            facePanel.setVisibility(View.GONE);
                            selectPanel.setVisibility(View.VISIBLE);
                            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            // Opening the select panel also switches to text input, so the edit
                            // row is visible.
                            showTextInput();
                            sortAndResetAdapter();
                        }
                        sending = false;
                    }
                } catch (Exception ex) {
                    sending = false;
                    ex.printStackTrace();
                }
            }
        });

        voiceButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_voice);
        // Toggles between the edit row and the voice recorders. The choice goes to InputHabit,
        // which loadIntentData reads on the next open.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (bottomEditLayout.getVisibility() == View.VISIBLE) {
                        showVoiceInput();
                    } else {
                        showTextInput();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        audioButton = (AudioRecorderButton) findViewById(R.id.id_recorder_button);
        audioButton.setAudioFinishRecorderListener(audioListener);
        // Tapping the normal recorder cancels any recording on the continuous one.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuousAudioButton.cancel();
            }
        });

        continuousAudioButton = (AudioRecorderButton_Continuous) findViewById(R.id.id_recorder_button_continuous);
        continuousAudioButton.setAudioFinishRecorderListener(continuousAudioListener);

        titleText.setText(displayTitle);
        selectPanel = (LinearLayout) findViewById(R.id.custom_service_detail_bottom_select_linearLayout);
        videoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_image);
        // Both video buttons start the continuous recorder view, this one passing false as the
        // second argument and the other passing true. They bring the view to the front and hide
        // the panels, and the finished file goes to recordFinishListener.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    continuousVideoView.startRecording(0, false);
                    continuousVideoView.bringToFront();
                    facePanel.setVisibility(View.GONE);
                    selectPanel.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        continuousVideoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_image_continuous);
        continuousVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    continuousVideoView.startRecording(0, true);
                    continuousVideoView.bringToFront();
                    facePanel.setVisibility(View.GONE);
                    selectPanel.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        audioChatButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_audio_chat_image);
        UserInfo userInfo = ChatHelper.findUser(targetId + "");
        // The audio chat button is hidden for a chat with oneself, for a user whose role is 1, in
        // file transfer mode and in group chats.
        if (TextUtils.equals(targetId + "", AccountManager.getInstance().getUserId()) || (userInfo != null && userInfo.getRole() == 1) || fileTransferMode || isGroupChat) {
            audioChatButton.setVisibility(View.INVISIBLE);
        }
        audioChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // callBusy blocks a second tap until checkStatus answers. A successful check
                    // shows a refusal toast. A failed one opens the meeting screen with a new
                    // 32-character room name, video muted and type 2.
                    if (callBusy == false) {
                        callBusy = true;
                        if (isGroupChat == false) {
                            FriendUtil.getInstance(getApplicationContext()).checkStatus(targetId + "", new FriendUtil.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    showToast("对方未添加你为同事");
                                    callBusy = false;
                                }

                                @Override
                                public void onFailure() {
                                    final String roomName = UUID.randomUUID().toString().replace("-", "");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(CustomServiceListDetail.this, JitsiMeetingAtivity.class);
                                                intent.putExtra("roomName", roomName);
                                                intent.putExtra("toUserID", targetId + "");
                                                intent.putExtra("isVideoMuted", true);
                                                intent.putExtra("isSendVideo", true);
                                                intent.putExtra("type", 2);
                                                intent.putExtra("finishType", 2);
                                                intent.putExtra("memberids", "");
                                                intent.putExtra("isWaitMember", true);
                                                intent.putExtra("titleType", 0);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            callBusy = false;
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        videoChatButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_video_chat_image);
        videoChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (callBusy == false) {
                        callBusy = true;
                        // In a group, the button opens the member picker to choose call members.
                        // In a single chat, the same check as audio chat runs, and the meeting
                        // opens with video on and type 1.
                        if (isGroupChat) {
                            Intent intent = new Intent(CustomServiceListDetail.this, MultSelectMemberActivity.class);
                            intent.putExtra("groupid", groupInfo.getGroupId());
                            intent.putExtra("isAddFriend", false);
                            startActivity(intent);
                            callBusy = false;
                        } else {
                            FriendUtil.getInstance(getApplicationContext()).checkStatus(targetId + "", new FriendUtil.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    showToast("对方未添加你为同事");
                                    callBusy = false;
                                }

                                @Override
                                public void onFailure() {
                                    final String roomName = UUID.randomUUID().toString().replace("-", "");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(CustomServiceListDetail.this, JitsiMeetingAtivity.class);
                                                intent.putExtra("roomName", roomName);
                                                intent.putExtra("toUserID", targetId + "");
                                                intent.putExtra("isVideoMuted", false);
                                                intent.putExtra("isSendVideo", true);
                                                intent.putExtra("type", 1);
                                                intent.putExtra("finishType", 1);
                                                intent.putExtra("memberids", "");
                                                intent.putExtra("isWaitMember", true);
                                                intent.putExtra("titleType", 0);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            callBusy = false;
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Each picker returns through onActivityResult under its request code: the album under
        // requestAlbum, any openable file under requestFile and a location under requestLocation.
        photoButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_photo_image);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlbum();
            }
        });
        fileButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_file_image);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
        locationButton = (ImageView) findViewById(R.id.custom_service_detail_bottom_location_image);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomServiceListDetail.this, SendLocation.class);
                startActivityForResult(intent, requestLocation);
            }
        });
        continuousVideoView = (MovieRecorderView_Continuous) findViewById(R.id.custom_service_detail_video_recored_continuous);
        continuousVideoView.setOnRecordFinishListener(recordFinishListener);

        facePanel = (LinearLayout) findViewById(R.id.face_ll);
        facePager = (ViewPager) findViewById(R.id.face_pager);
    }

    /**
     * Shows the edit row, hides both recorders and sets the send button from the trimmed text,
     * using the same rule as afterTextChanged. InputHabit stores text mode for the next open.
     */
    private void showTextInput() {
        try {
            InputHabit.setTextMode();
            bottomEditLayout.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.GONE);
            continuousAudioButton.setVisibility(View.GONE);
            voiceButton.setImageResource(R.drawable.custom_service_detail_bottom_voice);
            String content = editText.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
                sendDisabled = true;
            } else {
                sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_send);
                sendDisabled = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, both panels and the edit row, shows both recorders, and disables sending
     * so the send button only toggles panels.
     */
    private void showVoiceInput() {
        try {
            InputHabit.setVoiceMode();
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            facePanel.setVisibility(View.GONE);
            selectPanel.setVisibility(View.GONE);
            bottomEditLayout.setVisibility(View.GONE);
            audioButton.setVisibility(View.VISIBLE);
            continuousAudioButton.setVisibility(View.VISIBLE);
            voiceButton.setImageResource(R.drawable.custom_service_detail_bottom_keyboard);
            sendButton.setBackgroundResource(R.drawable.custom_service_detail_bottom_select);
            sendDisabled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Publishes this chat's target as PushUtil.lastMessage while the screen is visible; onPause
     * clears it. A pending forward reloads the full stored conversation, not the trimmed one, and
     * all labels. Contact data is refreshed before the recorders are reset.
     */
    @Override
    protected void onResume() {
        PushUtil.lastMessage = String.valueOf(targetId);
        if (ForwardMessageActivity.needRefresh) {
            loadSession(false);
            ForwardMessageActivity.needRefresh = false;
            reloadLabels();
        }
        if (intercomMode) {
            showToast("对讲机模式已开启");
        }
        refreshContactInfo();
        try {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            if (audioButton != null) {
                audioButton.reset();
            }
            if (continuousAudioButton != null) {
                continuousAudioButton.reset();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Leaving the screen stops playback and hides and stops the video recorder. It cancels any
     * recording in progress or resets idle recorders, turns off intercom mode and empties the
     * pending playback queue.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PushUtil.lastMessage = "";
        try {
            if (adapter != null) {
                adapter.stopPlaying();
                adapter.resetPlaying();
            }
            if (continuousVideoView != null) {
                continuousVideoView.setVisibility(View.GONE);
                continuousVideoView.stopRecording();
            }
            if (continuousAudioButton != null) {
                if (continuousAudioButton.recording) {
                    continuousAudioButton.cancel();
                } else {
                    continuousAudioButton.reset();
                }
            }
            if (audioButton != null) {
                if (audioButton.recording) {
                    audioButton.cancel();
                } else {
                    audioButton.finish();
                }
            }
            stopIntercom();
            clearPending();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openAlbum() {
        startActivityForResult(new Intent(this, AlbumActivity.class), requestAlbum);
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestFile);
    }

    /**
     * Result code 5 closes the chat without rewriting the session. Other results act only on
     * RESULT_OK, and intercom mode keeps the screen on before either.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (intercomMode) {
            keepScreenOn();
        }
        if (resultCode == 5) {
            exitChat(false);
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestAlbum:
                    try {
                        if (data == null) {
                            return;
                        }
                        // A photo taken by the camera comes back as one path. Picked photos come
                        // from BitmapUtils.bitmapHolders, which is recycled after all are sent.
                        // When the original is requested, the source path is also passed as the
                        // file argument; otherwise an empty string is passed.
                        boolean isTakePhoto = data.getBooleanExtra("isTakePhoto", false);
                        boolean isSendOriginal = data.getBooleanExtra("isSendOriginal", false);
                        if (isTakePhoto) {
                            String path = data.getStringExtra("url");
                            if (isSendOriginal) {
                                sendImage(path, path);
                            } else {
                                sendImage(path, "");
                            }
                        } else {
                            for (int index = 0; index < BitmapUtils.bitmapHolders.size(); index++) {
                                if (isSendOriginal) {
                                    sendImage(BitmapUtils.bitmapHolders.get(index).getUrl(), BitmapUtils.bitmapHolders.get(index).getUrl());
                                } else {
                                    sendImage(BitmapUtils.bitmapHolders.get(index).getUrl(), "");
                                }
                            }
                            BitmapUtils.recycleAll();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                case requestFile:
                    try {
                        sendFile(data);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                case requestLocation:
                    try {
                        sendLocation(data);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                case requestDetail:
                    try {
                        String nickname = "";
                        if (data != null) {
                            nickname = data.getStringExtra("nickname");
                        }
                        // A nickname from the detail screen is inserted at the cursor with "-99",
                        // so no mention is recorded. Without a nickname, the session, an older
                        // page and all labels are reloaded.
                        if (!TextUtils.isEmpty(nickname)) {
                            insertText(nickname, "-99");
                        } else {
                            loadSession(false);
                            loadOlderMessages();
                            reloadLabels();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                // Code 10 brings a token and its count. A non-empty token updates that label and
                // reapplies labels to messages.
                case 10:
                    try {
                        if (data != null) {
                            int count = data.getIntExtra("count", 0);
                            String token = data.getStringExtra("token");
                            if (!TextUtils.isEmpty(token)) {
                                updateLabel(token, count);
                                updateLabelStates();
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                case requestForward:
                    try {
                        loadSession(false);
                        reloadLabels();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 999:
                    try {
                        // Appends the picked member's nickname and a space after the existing
                        // text, and records the user id as a mention.
                        UserInfo userBean = (UserInfo) data.getSerializableExtra("userBean");
                        String textContent = editText.getText().toString();
                        editText.setText(textContent + userBean.getNickname() + " ");
                        editText.setSelection(editText.length());
                        mentionedIds.add(userBean.getUserId());
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Sends the location picked on SendLocation by passing its result intent on. The callbacks
     * follow the same pattern as the other senders.
     */
    private void sendLocation(Intent intent) {
        try {
            PushUtil.getInstance(getApplicationContext()).sendLocationMessageAsync(intent, isGroupChat, groupInfo, currentUserId + "", targetId + "", new PushUtil.PushCallback() {
                @Override
                public void onStarted(MessageInfo message) {
                    messages.add(message);
                    resetAdapter();
                    messageListView.setSelection(messages.size());
                }

                @Override
                public void onSucceeded(MessageInfo message) {
                    updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                    sortAndResetAdapter();
                }

                @Override
                public void onFailed(MessageInfo message) {
                    sortAndResetAdapter();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Without its own try, an exception from sendFileMessageAsync reaches the Throwable catch in
     * onActivityResult.
     */
    private void sendFile(Intent intent) {
        PushUtil.getInstance(getApplicationContext()).sendFileMessageAsync(intent, isGroupChat, groupInfo, currentUserId + "", targetId + "", new PushUtil.PushCallback() {
            @Override
            public void onStarted(MessageInfo message) {
                messages.add(message);
                resetAdapter();
                messageListView.setSelection(messages.size());
            }

            @Override
            public void onSucceeded(MessageInfo message) {
                updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                sortAndResetAdapter();
            }

            @Override
            public void onFailed(MessageInfo message) {
                sortAndResetAdapter();
            }
        });
    }

    /**
     * Re-encodes the image as JPEG into a new file under ImageUtil.imageDir, named by the current
     * time, then sends that path. The file argument is the original path to send alongside, or
     * empty.
     */
    private void sendImage(String source, final String file) {
        try {
            Bitmap bitmap = BitmapUtils.loadSafely(source);
            String tempPath = ImageUtil.imageDir + System.currentTimeMillis() + ".jpg1";
            String tempDirPath = tempPath.substring(0, tempPath.lastIndexOf('/'));
            File tempDir = new File(tempDirPath);
            tempDir.mkdirs();
            // Quality starts at 100, then steps through 80, 60, 40, 20 and 0 while the size in
            // whole KB stays above 200. An image of 900 KB at 100 that drops to 350 KB at 80 and
            // 180 KB at 60 stops at 60. If even quality 0 is over 200 KB, that result is sent.
            // Because of integer division, up to 200 KB plus 1023 bytes passes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Lower the quality step by step until the image is at most 200 KB
            for (int options = 80; bos.toByteArray().length / 1024 > 200 && options >= 0; options -= 20) {
                bos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempPath);
                fos.write(bos.toByteArray());
                // The bitmap is recycled once its bytes are written, before the async send starts.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                PushUtil.getInstance(getApplicationContext()).sendImageMessageAsync(isGroupChat, file, groupInfo, currentUserId + "", targetId + "", tempPath, new PushUtil.PushCallback() {
                    @Override
                    public void onStarted(MessageInfo message) {
                        messages.add(message);
                        resetAdapter();
                        messageListView.setSelection(messages.size());
                    }

                    @Override
                    public void onSucceeded(MessageInfo message) {
                        updateLabel(message.getToken(), isGroupChat ? (groupInfo.getMembers().size() - 1) : 1);
                        sortAndResetAdapter();
                    }

                    @Override
                    public void onFailed(MessageInfo message) {
                        sortAndResetAdapter();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Saves the untrimmed edit text as the draft when it holds anything besides spaces, otherwise
     * removes the draft, then persists drafts. It then detaches the chat listener, releases the
     * adapter and, when clearCache is true, writes the session before finishing.
     */
    public void exitChat(boolean clearCache) {
        try {
            String text = editText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                DraftStore.save(targetId + "", editText.getText().toString(), isGroupChat);
            } else {
                DraftStore.remove(targetId + "", isGroupChat);
            }
            DraftStore.persist(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            CustomServiceListView.listener = null;
            if (adapter != null) {
                adapter.release();
            }
            if (clearCache) {
                saveSession();
            }
            this.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // InputHabit.saveHabit stores the text or voice choice, and clearMessageStates resets the
        // tag and read flag that updateMessage sets.
        InputHabit.saveHabit(this);
        clearMessageStates();
        // A chat that closes other than through exitChat stops taking chat events too, so that
        // they do not reach the list view of the chat opened next.
        if (CustomServiceListView.listener == listener) {
            CustomServiceListView.listener = null;
        }
        super.onDestroy();
    }

    /**
     * Messages with isEnabled() false and an empty label take their head image and its local path
     * from current contact data. In groups the member is looked up by the message's getSenderId().
     */
    private synchronized void refreshContactInfo() {
        if (isGroupChat) {
            if (groupInfo == null) {
                groupInfo = GroupCache.findGroup(String.valueOf(targetId));
            }
            if (groupInfo != null) {
                // In a group, the title follows the cached group's current name.
                displayTitle = groupInfo.getName();
                titleText.setText(displayTitle);
                for (int index = 0; index < messages.size(); index++) {
                    MessageInfo message = messages.get(index);
                    if (message.isEnabled() == false && TextUtils.isEmpty(message.getLabel())) {
                        UserInfo userInfo = groupInfo.findMember(message.getSenderId());
                        if (userInfo != null) {
                            message.setFileSuffix(userInfo.getHeadImagePath());
                            message.setFileName(userInfo.getHeadImg());
                        }
                    }
                }
            }
        } else {
            // In a single chat, the title follows the contact's nickname except in file transfer
            // mode.
            UserInfo userInfo = ChatHelper.findUser(String.valueOf(targetId));
            if (userInfo != null) {
                if (fileTransferMode == false) {
                    displayTitle = userInfo.getNickname();
                }
                titleText.setText(displayTitle);
                for (int index = 0; index < messages.size(); index++) {
                    MessageInfo message = messages.get(index);
                    if (message.isEnabled() == false && TextUtils.isEmpty(message.getLabel())) {
                        message.setFileSuffix(userInfo.getHeadImagePath());
                        message.setFileName(userInfo.getHeadImg());
                    }
                }
            }
        }
    }

    /**
     * A list of exactly one message gets a full sort and adapter rebuild. Longer lists are sorted
     * in place and only redrawn through refreshHandler.
     */
    public synchronized void refreshMessages() {
        try {
            if (messages.size() == 1) {
                sortAndResetAdapter();
            } else {
                Collections.sort(messages, messageComparator);
                refreshHandler.sendMessage(refreshHandler.obtainMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both modes refresh contact data and sort first. With refresh true, an existing adapter is
     * kept and redrawn through refreshHandler, and a new one is built only if none exists. With
     * refresh false, a new adapter is built every time and the list jumps to the end.
     */
    private synchronized void loadAdapter(boolean refresh) {
        try {
            messageListView.setFocusable(true);
            messageListView.setFocusableInTouchMode(true);
            if (refresh) {
                refreshContactInfo();
                Collections.sort(messages, messageComparator);
                if (adapter == null) {
                    adapter = new CustomServiceDetailAdapter(CustomServiceListDetail.this, messages, CustomServiceListDetail.this);
                    messageListView.setAdapter(adapter);
                    messageListView.setSelection(messages.size());
                } else {
                    refreshHandler.sendMessage(refreshHandler.obtainMessage());
                }
            } else {
                refreshContactInfo();
                Collections.sort(messages, messageComparator);
                adapter = new CustomServiceDetailAdapter(CustomServiceListDetail.this, messages, CustomServiceListDetail.this);
                messageListView.setAdapter(adapter);
                messageListView.setSelection(messages.size());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter without sorting. Send callbacks use it in onStarted, where the new
     * message was just appended at the end.
     */
    private synchronized void resetAdapter() {
        try {
            messageListView.setFocusable(true);
            messageListView.setFocusableInTouchMode(true);
            refreshContactInfo();
            adapter = new CustomServiceDetailAdapter(CustomServiceListDetail.this, messages, CustomServiceListDetail.this);
            messageListView.setAdapter(adapter);
            messageListView.setSelection(messages.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes contact data, sorts, binds a new adapter and scrolls to the newest message.
     */
    private synchronized void sortAndResetAdapter() {
        try {
            messageListView.setFocusable(true);
            messageListView.setFocusableInTouchMode(true);
            refreshContactInfo();
            Collections.sort(messages, messageComparator);
            adapter = new CustomServiceDetailAdapter(CustomServiceListDetail.this, messages, CustomServiceListDetail.this);
            messageListView.setAdapter(adapter);
            messageListView.setSelection(messages.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves this chat's conversation to the front of the stored session list, with a fresh head
     * image, zero unread, the current title and the current messages. It then saves the list and
     * deletes this target's records in recordDao. Sessions [A, B, C] with C as this chat become
     * [C, A, B]. A group missing from the cache, or an unknown user other than oneself, returns
     * before saving.
     */
    private void saveSession() {
        try {
            List<Conversation> conversations = ChatSessionStore.getSessions();
            int index = -1;
            for (int cursor = 0; cursor < conversations.size(); cursor++) {
                if (conversations.get(cursor).matchesSession(targetId, isGroupChat)) {
                    index = cursor;
                    break;
                }
            }
            Conversation conversation;
            if (index >= 0) {
                conversation = conversations.get(index);
                conversations.remove(index);
            } else {
                conversation = new Conversation(isGroupChat);
            }
            if (isGroupChat) {
                GroupInfo groupInfo = GroupCache.findGroup(targetId + "");
                if (groupInfo == null) {
                    return;
                }
                conversation.setHeadImagePath(groupInfo.getHeadImagePath());
                conversation.setHeadImg(groupInfo.getHeadImg());
            } else {
                UserInfo userInfo = ChatHelper.findUser(targetId + "");
                if (userInfo != null) {
                    conversation.setHeadImagePath(userInfo.getHeadImagePath());
                    conversation.setHeadImg(userInfo.getHeadImg());
                } else {
                    if (!TextUtils.equals(targetId + "", AccountManager.getInstance().getUserId())) {
                        return;
                    }
                }
            }
            conversation.setTargetId(targetId);
            conversation.setUnreadCount(0);
            conversation.setTitle(displayTitle);
            conversation.setMessages(messages);

            if (conversations.size() > 0) {
                conversations.add(0, conversation);
            } else {
                conversations.add(conversation);
            }
            ChatSessionStore.save(conversations);
            recordDao.delete(targetId + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills messages from the stored conversation for this chat: trimMessages when refresh is
     * true, as on first open, otherwise the full getMessages list. In a group the title comes from
     * the cache first; a group missing there throws and is caught, and messages stays unchanged. A
     * true flag in prefsStore keyed by the target id is reset to false, and all selections are
     * cleared.
     */
    private void loadSession(boolean refresh) {
        try {
            if (isGroupChat) {
                groupInfo = GroupCache.findGroup(targetId + "");
                displayTitle = groupInfo.getName();
                titleText.setText(groupInfo.getName());
            }
            List<Conversation> conversations = ChatSessionStore.getSessions();
            if (conversations == null || conversations.size() == 0) {
                return;
            }
            int index = -1;
            for (int cursor = 0; cursor < conversations.size(); cursor++) {
                if (conversations.get(cursor).matchesSession(targetId, isGroupChat)) {
                    index = cursor;
                    break;
                }
            }
            if (index >= 0) {
                conversation = conversations.get(index);
                if (prefsStore.getBoolean(conversation.getTargetId() + "") == true) {
                    prefsStore.putBoolean(conversation.getTargetId() + "", false);
                }
                for (MessageInfo message : conversation.getMessages()) {
                    if (message.isSelected()) {
                        message.setSelected(false);
                    }
                }
                if (refresh) {
                    messages = conversation.trimMessages();
                } else {
                    messages = conversation.getMessages();
                }
                sortAndResetAdapter();
                messageListView.setSelection(messages.size());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops every label and restarts paging from the newest eligible message.
     */
    private void reloadLabels() {
        labels.clear();
        hasMore = true;
        cursorToken = "";
        loadLabels();
    }

    /**
     * Back closes the select or face panel first, then the video recorder, and only after that
     * exits with the session saved. The key is consumed unless one of these steps throws.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (selectPanel.getVisibility() == View.VISIBLE) {
                    selectPanel.setVisibility(View.GONE);
                    facePanel.setVisibility(View.GONE);
                } else if (facePanel.getVisibility() == View.VISIBLE) {
                    selectPanel.setVisibility(View.GONE);
                    facePanel.setVisibility(View.GONE);
                } else if (continuousVideoView.getVisibility() == View.VISIBLE) {
                    continuousVideoView.setVisibility(View.GONE);
                    continuousVideoView.stopRecording();
                } else {
                    exitChat(true);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Current face page, updated by the indicator's page listener and used to turn a grid position
     * into an emoji key index.
     */
    private int facePage = 0;

    /**
     * Builds six emoji grid pages from the keys of the application's emoji map, in the map's
     * iteration order, and starts with both panels hidden. When called on the UI thread,
     * runOnUiThread runs the refresh at once.
     */
    private void initFacePager() {
        Set<String> emojis = IMApplication.getInstance().getEmojiMap().keySet();
        emojiKeys = new ArrayList();
        emojiKeys.addAll(emojis);
        final List<View> views = new ArrayList<View>();
        for (int index = 0; index < 6; index++) {
            views.add(createFaceGrid(index));
        }
        final FacePagerAdapter adapter = new FacePagerAdapter(views);
        facePager.setAdapter(adapter);
        facePager.setCurrentItem(facePage);
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setViewPager(facePager);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();
            }
        });
        facePanel.setVisibility(View.GONE);
        selectPanel.setVisibility(View.GONE);
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                facePage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Seven-column grid for one page. The face touch listener swallows move events, so the grid
     * itself does not scroll.
     */
    private GridView createFaceGrid(int index) {
        GridView gridView = new GridView(this);
        gridView.setNumColumns(7);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setGravity(Gravity.CENTER);

        FaceGridAdapter adapter = new FaceGridAdapter(this, index);
        gridView.setAdapter(adapter);
        gridView.setOnTouchListener(faceTouchListener());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The last cell of a page is the delete key
                    if (position == IMApplication.emojiPerPage) {
                        int action = editText.getSelectionStart();
                        String originalText = editText.getText().toString();
                        // Deleting before the cursor removes a whole bracketed key. In "ab[x]"
                        // with the cursor at 5, the character before it is "]" and the last "["
                        // before that is at 2, so characters 2 to 5 are removed, leaving "ab".
                        // Otherwise one character is removed.
                        if (action > 0) {
                            String currentString = originalText.substring(action - 1, action);
                            if ("]".equals(currentString)) {
                                int tempLength = originalText.lastIndexOf("[", action - 1);
                                editText.getText().delete(tempLength, action);
                            } else {
                                editText.getText().delete(action - 1, action);
                            }
                        }
                    } else {
                        // Each page holds emojiPerPage emoji before its delete cell. For
                        // example, page 2 position 5 is key 2 * emojiPerPage + 5.
                        int count = (facePage * IMApplication.emojiPerPage) + position;
                        String originalText = editText.getText().toString();
                        int action = editText.getSelectionStart();
                        StringBuilder stringBuilder = new StringBuilder(originalText);
                        stringBuilder.insert(action, emojiKeys.get(count));
                        // The whole text is re-rendered with emoji spans, and the cursor is placed
                        // after the inserted key, clamped to the text length.
                        editText.setText(EmojiSpanner.createEmojiText(CustomServiceListDetail.this, stringBuilder.toString(), true));
                        int restartIndex = action + emojiKeys.get(count).length();
                        int editLength = editText.getEditableText().toString().length();
                        if (restartIndex > editLength) {
                            restartIndex = editLength;
                        }
                        editText.setSelection(restartIndex);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return gridView;
    }

    /**
     * Returns true only for ACTION_MOVE, consuming drags while taps still reach the grid.
     */
    private View.OnTouchListener faceTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * On the edit box, lifting a finger shows the keyboard and hides both panels. Any touch on the
     * list hides the keyboard and both panels and resets the adapter's lastClickTime. Returning
     * false leaves normal click and scroll handling in place.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            int id = v.getId();
            switch (id) {
                case R.id.custom_service_detail_bottom_edit:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        this.inputMethodManager.showSoftInput(this.editText, 0);
                        this.facePanel.setVisibility(View.GONE);
                        this.selectPanel.setVisibility(View.GONE);
                    }
                    break;
                case R.id.custom_service_detail_listView:
                    this.inputMethodManager.hideSoftInputFromWindow(CustomServiceListDetail.this.editText.getWindowToken(), 0);
                    this.facePanel.setVisibility(View.GONE);
                    this.selectPanel.setVisibility(View.GONE);
                    adapter.lastClickTime = 0;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts text at the cursor, switches to text input and records id as a mention.
     */
    public void insertText(String text, String id) {
        try {
            Editable editable = editText.getEditableText();
            int index = editText.getSelectionStart();
            editable.insert(index, text);
            showTextInput();
            // "-99" marks inserted text that carries no member to mention
            if (TextUtils.equals(id, "-99") == false) {
                mentionedIds.add(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In intercom mode, a message still playing is dropped from the head of the playing queue
     * before playback stops. The pending queue is emptied in every case.
     */
    public void stopPlaybackAndClear() {
        if (adapter != null) {
            if (adapter.isPlaying() && intercomMode) {
                removeFirstPlaying();
            }
            adapter.stopPlaying();
            adapter.resetPlaying();
        }
        clearPending();
    }

    /**
     * True only in intercom mode when the message is the same object as the head of the playing
     * queue, and false while either recorder is recording.
     */
    public boolean isPlayingMessage(MessageInfo messageInfo) {
        boolean value = false;
        try {
            value = intercomMode && playingMessages != null && playingMessages.size() > 0 && playingMessages.get(0) == messageInfo;
            if (continuousAudioButton != null && continuousAudioButton.recording) {
                value = false;
            }
            if (audioButton != null && audioButton.recording) {
                value = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Cancels the continuous recorder and, only if intercom was on, releases the screen and shows
     * a toast. It then turns the mode off and starts a new empty playing queue.
     */
    public void stopIntercom() {
        try {
            continuousAudioButton.cancel();
            if (intercomMode) {
                releaseScreenOn();
                showToast("对讲机模式已关闭");
            }
            intercomMode = false;
            playingMessages.clear();
            playingMessages = new ArrayList<MessageInfo>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the head only in intercom mode. An empty queue throws, and the error is printed.
     */
    public void removeFirstPlaying() {
        try {
            if (intercomMode) {
                playingMessages.remove(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addPlaying(MessageInfo messageInfo) {
        try {
            playingMessages.add(messageInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when message is the same object as the head of the pending queue.
     */
    public boolean isPending(MessageInfo message) {
        boolean result = false;
        try {
            result = pendingMessages != null && pendingMessages.size() > 0 && pendingMessages.get(0) == message;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void clearPending() {
        try {
            pendingMessages.clear();
            pendingMessages = new ArrayList<MessageInfo>();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeFirstPending() {
        try {
            if (pendingMessages.size() > 0) {
                pendingMessages.remove(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addPending(MessageInfo messageInfo) {
        try {
            pendingMessages.add(messageInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops intercom, then queues every message of type 3 or 31 from index to the end. With ten
     * messages, index 5 and those types at rows 6 and 8, the queue gains rows 6 and then 8. The
     * pending queue is not cleared first, so earlier entries stay ahead.
     */
    public void collectVoiceFrom(int index) {
        try {
            stopIntercom();
            for (int position = index; position < messages.size(); position++) {
                if (messages.get(position).getType() == 3 || messages.get(position).getType() == 31) {
                    addPending(messages.get(position));
                }
            }
            refreshMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as collectVoiceFrom, but it queues only type 3 or 31 messages with status 3 whose
     * isEnabled is false.
     */
    public void collectUnreadVoiceFrom(int index) {
        try {
            stopIntercom();
            for (int position = index; position < messages.size(); position++) {
                MessageInfo message = messages.get(position);
                if ((message.getType() == 3 || message.getType() == 31) && message.getStatus() == 3 && message.isEnabled() == false) {
                    addPending(messages.get(position));
                }
            }
            refreshMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static entry point that marks the message read, tags it with id, redraws the static adapter
     * and scrolls the static list view to position, so it acts on the most recently bound list.
     */
    public static void updateMessage(String id, int position, MessageInfo messageInfo) {
        messageInfo.setRead(true);
        messageInfo.setTag(id);
        adapter.notifyDataSetChanged();
        messageListView.setSelection(position);
    }

    /**
     * Clears the tag and the read flag that updateMessage sets, for every loaded message.
     */
    private void clearMessageStates() {
        for (MessageInfo messageInfo : messages) {
            messageInfo.setTag("");
            messageInfo.setRead(false);
        }
    }

    public void keepScreenOn() {
        if (rootLayout != null) {
            rootLayout.setKeepScreenOn(true);
        }
    }

    public void releaseScreenOn() {
        if (rootLayout != null) {
            rootLayout.setKeepScreenOn(false);
        }
    }

    /**
     * Moves focus and selection to the next message of type 3 or 31 after index. If none follows,
     * nothing changes.
     */
    public void focusNextItem(int index) {
        for (int position = index + 1; position < messages.size(); position++) {
            if (messages.get(position).getType() == 3 || messages.get(position).getType() == 31) {
                messageListView.requestFocus();
                messageListView.setItemChecked(position, true);
                messageListView.setSelection(position);
                messageListView.smoothScrollToPosition(position);
                break;
            }
        }
    }

    /**
     * Receives app-wide chat events. Each handler acts only when the event matches this chat's
     * target and group flag, except onSessionUpdated, which redraws for any conversation.
     */
    CustomServiceListView.CustomServiceListener listener = new CustomServiceListView.CustomServiceListener() {
        @Override
        public void onStateChanged(boolean isGroupChat, String groupId) {
            // A state change for this chat refetches every label from the newest message.
            if (CustomServiceListDetail.this.isGroupChat == isGroupChat && groupId.equals(targetId + "")) {
                reloadLabels();
            }
        }

        @Override
        public void onStatusChanged(final int userId, final String status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the single chat partner's status counts. "0001" and "0002" each set
                        // their own hint text, and any status resets hintCount and starts the hint
                        // chain if none is running.
                        if (isGroupChat == false && userId == targetId) {
                            hintCount = 0;
                            if ("0001".equals(status)) {
                                titleText.setText("对方正在输入..");
                            } else if ("0002".equals(status)) {
                                titleText.setText("对方正在讲话..");
                            }
                            if (hintShowing == false) {
                                hintRunnable.run();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onNoticeReceived(final String conversationId, final String messageId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In a single chat, the message with this token and its label drop to 0. The
                    // messages are updated before the redraw and the label afterwards.
                    if (isGroupChat == false && conversationId.equals(targetId + "")) {
                        for (int index = 0; index < messages.size(); index++) {
                            MessageInfo message = messages.get(index);
                            if (message.getToken().equals(messageId)) {
                                message.setUnreadCount(0);
                            }
                        }
                        loadAdapter(true);
                        for (int index = 0; index < labels.size(); index++) {
                            Label label = labels.get(index);
                            if (label.getText().equals(messageId)) {
                                label.setCount(0);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onRevokeReceived(final String conversationId, final String messageId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In a group, the message with this token and its label each go down by one, 4
                    // becoming 3. The count is not clamped at zero.
                    if (isGroupChat && conversationId.equals(targetId + "")) {
                        for (int index = 0; index < messages.size(); index++) {
                            MessageInfo message = messages.get(index);
                            if (message.getToken().equals(messageId)) {
                                message.setUnreadCount(message.getUnreadCount() - 1);
                            }
                        }
                        loadAdapter(true);
                        for (int index = 0; index < labels.size(); index++) {
                            Label label = labels.get(index);
                            if (label.getText().equals(messageId)) {
                                label.setCount(label.getCount() - 1);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onMessageAdded(final Conversation conversation, final MessageInfo messageInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // For this chat only, it reports the new token, clears the message's
                        // selection, deletes stored unread records and zeroes the conversation's
                        // unread count. It then updates the title unless in file transfer mode.
                        if (conversation != null && conversation.matchesSession(targetId, isGroupChat)) {
                            try {
                                if (isGroupChat) {
                                    GroupUtil.getInstance(getApplicationContext()).reportGroupEvent(targetId + "", messageInfo.getSenderId(), messageInfo.getToken(), true);
                                } else {
                                    FriendUtil.getInstance(getApplicationContext()).reportConditionalEvent(targetId + "", messageInfo.getToken(), true);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            messageInfo.setSelected(false);
                            recordDao.delete(targetId + "");
                            conversation.setUnreadCount(0);
                            if (fileTransferMode == false) {
                                displayTitle = conversation.getTitle();
                                titleText.setText(conversation.getTitle());
                            }
                            // In intercom mode, a voice message of type 3 or 31 joins the playing
                            // queue before the list is rebuilt.
                            if (intercomMode && (messageInfo.getType() == 3 || messageInfo.getType() == 31)) {
                                addPlaying(messageInfo);
                            }
                            sortAndResetAdapter();
                            messageListView.setSelection(messages.size());
                            // Types 6, 10 and 11 trigger a full label reload.
                            if (messageInfo.getType() == 6 || messageInfo.getType() == 10 || messageInfo.getType() == 11) {
                                reloadLabels();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onRefresh(String conversationId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A group that has left the cache closes this chat without rewriting the
                        // session. Otherwise the group's current name becomes the title.
                        if (isGroupChat) {
                            groupInfo = GroupCache.findGroup(String.valueOf(targetId));
                            if (groupInfo == null) {
                                exitChat(false);
                            } else {
                                displayTitle = groupInfo.getName();
                                titleText.setText(groupInfo.getName());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Runs on the caller's thread, not through runOnUiThread. The toast shows only when
        // MainActivity.isScreenOn is set and the conversation matches, but the list is redrawn for
        // any conversation.
        @Override
        public void onSessionUpdated(Conversation conversation) {
            try {
                if (MainActivity.isScreenOn && conversation != null && conversation.matchesSession(targetId, isGroupChat)) {
                    showToast("您的同事撤回一条消息");
                }
                loadAdapter(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onSessionDeleted(String conversationId) {
            try {
                // In a group, a deleted conversation whose id equals this group's id closes the
                // chat without saving the session.
                if (isGroupChat) {
                    if (groupInfo == null) {
                        groupInfo = GroupCache.findGroup(String.valueOf(targetId));
                    }
                    if (groupInfo.getGroupId().equals(conversationId)) {
                        exitChat(false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * A long press opens the action dialog for any message except types 6, 9, 10 and 11. Presses
     * on those are consumed with no dialog. The position and message are captured at the moment of
     * the press.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            try {
                final MessageInfo message = messages.get(position);
                if (message.getType() != 6 && message.getType() != 9 && message.getType() != 10 && message.getType() != 11) {
                    ForwardLongClickDialog longClickDialog = new ForwardLongClickDialog(CustomServiceListDetail.this, position, new MessageActionListener() {
                        @Override
                        public void onForward() {
                            try {
                                // The message is handed over through the static sharedMessage
                                // field. On return, requestForward reloads the session and labels.
                                ForwardMessageActivity.sharedMessage = message;
                                Intent intent = new Intent(CustomServiceListDetail.this, ForwardMessageActivity.class);
                                intent.putExtra("toUserID", targetId + "");
                                intent.putExtra("isGroupChat", isGroupChat);
                                startActivityForResult(intent, requestForward);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCopy() {
                            try {
                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // Copies the message's getSourceId value to the clipboard.
                                clipboardManager.setText(message.getSourceId());
                                showToast("复制成功");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public synchronized void onRecall() {
                            // After processFriendApply reports done, the delete runs on the UI
                            // thread.
                            OtherUtil.getInstance(getApplicationContext()).processFriendApply(message.getToken(), isGroupChat, targetId + "", groupInfo, new OtherUtil.DoneCallback() {
                                @Override
                                public void onDone() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDelete();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public synchronized void onDelete() {
                            try {
                                // Purges the stored record by token, removes the row at the
                                // position captured at press time, then redraws.
                                recordDao.purge(message.getToken());
                                messages.remove(position);
                                refreshMessages();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCollect() {
                            OtherUtil.getInstance(getApplicationContext()).sendMessage(message, isGroupChat, targetId + "");
                        }

                        @Override
                        public void onSaveToCloudDisk() {
                        }

                        @Override
                        public void onOrderPlay() {
                            collectVoiceFrom(position);
                        }

                        @Override
                        public void onSaveVideo() {
                            try {
                                // Copies the file at the message's label path into the app folder
                                // under a time-based .mp4 name. A non-empty result path is shown
                                // and passed to the media scanner so it enters the media store.
                                String sdcardPath = FileUtil.copyToAppDir(message.getLabel(), System.currentTimeMillis() + ".mp4");
                                if (TextUtils.isEmpty(sdcardPath) == false) {
                                    Toast.makeText(CustomServiceListDetail.this, "文件已保存至" + sdcardPath, Toast.LENGTH_LONG).show();
                                    MediaScannerConnection.scanFile(CustomServiceListDetail.this, new String[]{sdcardPath}, null, null);
                                } else {
                                    Toast.makeText(CustomServiceListDetail.this, "保存失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, message);
                    longClickDialog.show();
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
}
