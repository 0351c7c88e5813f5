package com.ralnozo.sdkdemo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.CustomServiceListView;
import com.ralnozo.sdkdemo.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.draft.DraftStore;
import com.ralnozo.sdkdemo.friend.FriendListView;
import com.ralnozo.sdkdemo.personal.PersonalMainView;
import com.ralnozo.sdkdemo.search.SearchMainActivity;
import com.ralnozo.sdkjar.data.Conversation;

import java.util.List;

/**
 * The main screen: the conversations, contacts and personal pages as tabs, with the unread
 * badge, the contacts label, search and the work page. A chat notification opens it, and it
 * opens that chat.
 */
public class MainActivity extends BaseActivity {
    /** The app is in front with the screen on. */
    public static boolean isScreenOn = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CustomServiceListView customServiceListView;
    private FriendListView friendListView;
    private PersonalMainView personalMainView;
    private FrameLayout pages;
    private TextView unreadBadge;
    private View addressLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        pages = (FrameLayout) findViewById(R.id.main_pages);
        unreadBadge = (TextView) findViewById(R.id.main_unread_badge);
        addressLabel = findViewById(R.id.main_address_label);

        // the drafts that the last run left, for the list and the chats
        DraftStore.restore(this);
        customServiceListView = new CustomServiceListView(this);
        friendListView = new FriendListView(this);
        personalMainView = new PersonalMainView(this);
        pages.addView(customServiceListView.contentView);
        pages.addView(friendListView.rootView);
        pages.addView(personalMainView.rootView);

        findViewById(R.id.main_tab_message).setOnClickListener(tab(0));
        findViewById(R.id.main_tab_address).setOnClickListener(tab(1));
        findViewById(R.id.main_tab_personal).setOnClickListener(tab(2));
        findViewById(R.id.main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchMainActivity.class));
            }
        });
        // the all-chat meeting with chosen contacts, which no other screen starts
        findViewById(R.id.main_meeting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MultAllSelectMemberActivity.class));
            }
        });
        // while the conversation page is up it keeps the messages, and the SDK only notifies
        PushUtil.conversationListShown = true;
        showPage(0);
        openNotifiedChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotifiedChat(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScreenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
        customServiceListView.refresh(false);
        friendListView.refresh();
        personalMainView.refresh();
    }

    @Override
    protected void onPause() {
        isScreenOn = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        customServiceListView.unregisterPushListener();
        PushUtil.conversationListShown = false;
        super.onDestroy();
    }

    /** Shows the number of unread messages of all conversations on the conversations tab. */
    public void updateUnreadBadge(List<Conversation> sessions) {
        int unread = 0;
        for (Conversation session : sessions) {
            unread += session.getUnreadCount();
        }
        unreadBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /** Reloads the contacts page; callable from any thread. */
    public void refreshFriendList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                friendListView.refresh();
            }
        });
    }

    /** Marks the contacts tab while new friend requests wait. */
    public void setAddressLabelVisible(boolean visible) {
        addressLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The groups were synced: the conversations get their titles and heads again. */
    public void updateCustomServiceOnline(boolean showLoad) {
        customServiceListView.refresh(showLoad);
    }

    /** The friends were reloaded: the conversations are redrawn. */
    public void clearCustomServiceOnline() {
        customServiceListView.refresh(false);
    }

    private View.OnClickListener tab(final int page) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page);
            }
        };
    }

    private void showPage(int page) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
        if (page == 2) {
            personalMainView.refresh();
        }
    }

    private void openNotifiedChat(Intent intent) {
        if (intent != null && intent.getBooleanExtra("isFromNotify", false)) {
            NotificationHelper.cancelNotifications();
            Intent chat = new Intent(this, CustomServiceListDetail.class);
            chat.putExtras(intent);
            startActivity(chat);
        }
    }
}
