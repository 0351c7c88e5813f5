/*
 * Shows the list returned by FriendUtil.fetchFriendList and lets a long press remove an entry.
 * Each onResume fetches the list and then, on the UI thread, replaces the friends field and binds
 * a fresh FriendNewListAdapter. A removal passes the same list to removeFriendFromList, stores the
 * list the callback returns and refreshes the view. The title bar offers back, a search image that
 * opens FriendAddSearch and a right-hand text that opens FriendAddActivity. When opened with the
 * isFromNotify extra, pending notifications are cleared first.
 */
package com.ralnozo.sdkdemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.friend.adapter.FriendNewListAdapter;
import com.ralnozo.sdkdemo.group.assistant.ActionSheetDialog;
import com.ralnozo.sdkdemo.group.assistant.ActionSheetListener;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.List;

public class FriendNewActivity extends BaseActivity {
    private ImageView backButton;
    private ImageView searchButton;
    private TextView newFriendButton;
    private ListView listView;
    /**
     * Replaced as a whole by each fetch and by each removal callback. It is null until the first
     * fetch returns, so a long press before then fails and is caught in the handler.
     */
    private List<UserInfo> friends;
    private FriendNewListAdapter adapter;
    private TextView loginNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_new_activity);

        // Only an intent that carries isFromNotify = true clears notifications. This runs once per
        // creation, not on later resumes.
        boolean isFromNotify = getIntent().getBooleanExtra("isFromNotify", false);
        if (isFromNotify) {
            NotificationHelper.cancelNotifications();
        }

        initViews();
    }

    @Override
    protected void onResume() {
        // Fetching in onResume reloads the list whenever the screen comes back to the front, for
        // example when returning from FriendAddSearch or FriendAddActivity.
        loadFriends();
        super.onResume();
    }

    private void initViews() {
        loginNameView = (TextView) findViewById(R.id.friend_add_my_loginname);
        loginNameView.setText("我的工作号:" + AccountManager.getInstance().getLoginName());

        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FriendNewActivity.this.finish();
            }
        });

        searchButton = (ImageView) findViewById(R.id.friend_add_search_image);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendNewActivity.this, FriendAddSearch.class);
                startActivity(intent);
            }
        });

        newFriendButton = (TextView) findViewById(R.id.title_right_textview);
        newFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendNewActivity.this, FriendAddActivity.class);
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.friend_new_list);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position is used directly as an index into friends. ListView positions count
                    // header rows, so the two match only while the list has no headers.
                    final UserInfo user = friends.get(position);
                    ActionSheetDialog dialog = new ActionSheetDialog(FriendNewActivity.this, new ActionSheetListener() {
                        @Override
                        public void onSelected() {
                            // The returned list becomes the new friends before refreshList updates
                            // the view.
                            FriendUtil.getInstance(getApplicationContext()).removeFriendFromList(user.getUserId(), friends, new FriendUtil.FriendListCallback() {
                                @Override
                                public void onListLoaded(List<UserInfo> userList) {
                                    friends = userList;
                                    refreshList();
                                }
                            });
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning false reports the long press to the ListView as not consumed.
                return false;
            }
        });
    }

    /**
     * Exceptions thrown while starting the fetch are printed and swallowed, leaving the current
     * list on screen.
     */
    private void loadFriends() {
        try {
            FriendUtil.getInstance(this).fetchFriendList(new FriendUtil.FriendListCallback() {
                @Override
                public void onListLoaded(final List<UserInfo> friendList) {
                    // The result is applied through runOnUiThread, so the field and the ListView
                    // change on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friends = friendList;
                            bindAdapter();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always builds a new adapter over the current friends and replaces the previous one.
     */
    private void bindAdapter() {
        try {
            adapter = new FriendNewListAdapter(this, friends);
            listView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an adapter only if none is bound yet. Otherwise it calls notifyDataSetChanged on the
     * existing adapter and does not give it the friends list.
     */
    private void refreshList() {
        try {
            if (adapter == null) {
                adapter = new FriendNewListAdapter(this, friends);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
