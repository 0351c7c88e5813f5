/*
 * Builds the contacts tab: a friend list with a header of shortcut rows (new friends, group chats,
 * phone contacts, notices) and an alphabetic fast-scroll bar beside it. The constructor inflates
 * the layout, wires the header and row clicks, then shows the friends held by ChatHelper.
 * refresh() later redraws rows, updates badges through FriendUtil, and reloads friends or groups
 * when their stale flags are set. Every new list passes through setAdapter, which adds the current
 * user's own entry if it is absent and builds a fresh FriendListAdapter. The context is expected
 * to be a MainActivity, because several callbacks cast it to MainActivity or BaseActivity.
 */
package com.ralnozo.sdkdemo.friend;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.cache.SyncCallback;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.contacts.LocalPhoneContactsList;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.friend.adapter.FriendListAdapter;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkdemo.group.GroupMainActivity;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inherited View supplies the VISIBLE and GONE constants, OnClickListener and getResources().
 * The content to display is rootView, which is inflated with no parent, so the caller must attach
 * it to a container.
 */
public class FriendListView extends View {

    public View rootView;
    private Context context;

    private RelativeLayout noticeLayout;
    private TextView noticeText;
    private RelativeLayout fileTransferLayout;
    private RelativeLayout localPhoneContactsLayout;
    private LinearLayout companyContactsLayout;
    private ImageView companyInfoPhoto;
    private TextView companyInfoName;
    private TextView companyDepartmentName;
    private RelativeLayout companyInfoLayout;
    private RelativeLayout companyDepartmentLayout;

    private RelativeLayout newFriendLayout;
    private TextView newFriendNoticeText;
    private RelativeLayout groupChatLayout;
    private ListView listView;
    private FriendQuickAlphabeticBar alphabeticBar;

    /**
     * Starts empty and is replaced by ChatHelper.getFriends() in the constructor and after each
     * reload. setAdapter may append the file transfer entry to the list held here.
     */
    private List<UserInfo> friends = new ArrayList<UserInfo>();
    private FriendListAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * Set while a friend-info fetch started by openFriendInfo is in progress, so further row taps
     * do nothing; the fetch's onSuccess callback clears it.
     */
    private boolean pendingLookup = false;

    public FriendListView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.friend_list_view, null);

        imageLoader = new ImageLoader(context);

        // Must run before setAdapter, because setAdapter uses the listView and alphabeticBar that
        // this method looks up.
        initListView();

        // Shows the cached list first. refresh() reloads it through FriendUtil only when
        // ChatHelper.friendsStale is set.
        friends = ChatHelper.getFriends();
        setAdapter(friends);
    }

    /**
     * Runs in this order: redraw the current rows, update the badges, reload the list if it is
     * flagged stale, then sync groups when GroupCache.groupsStale is set.
     */
    public void refresh() {
        refreshAdapter();
        initFriendListeners();

        if(ChatHelper.friendsStale)
            loadFriends();

        // Groups are synced only when flagged stale. The success value is not read, so the session
        // reload and online update below run whether the sync succeeded or not.
        if(GroupCache.groupsStale) {
            GroupCache.syncGroups(context, new SyncCallback() {
                @Override
                public void onResult(boolean success) {
                    // This try only covers the casts and the posting of the Runnable; an exception
                    // thrown inside run() happens later on the UI thread and is not caught here.
                    try {
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatSessionStore.load(context);
                                ((MainActivity)context).updateCustomServiceOnline(true);
                            }
                        });
                    }catch(Exception e){e.printStackTrace();}
                }
            });
        }
    }

    /**
     * One query yields two results: onValue toggles the new-friend badge in the header, and
     * onComplete shows or hides the activity's address label.
     */
    private void initFriendListeners(){
        FriendUtil.getInstance(context).queryBooleanStatus(new FriendUtil.BooleanCallback() {
            @Override
            public void onValue(boolean hasNewFriend) {
                setNewFriendNoticeState(hasNewFriend);
            }

            @Override
            public void onComplete(boolean hasFriendListeners) {
                ((MainActivity)context).setAddressLabelVisible(hasFriendListeners);
            }
        });
    }

    /**
     * Sorts the fetched list, stores it in ChatHelper, saves it and clears friendsStale before
     * rebuilding the adapter, so the next refresh() skips the reload.
     */
    private void loadFriends() {
        FriendUtil.getInstance(context).fetchContactList(new FriendUtil.FriendListCallback() {
            @Override
            public void onListLoaded(List<UserInfo> list) {
                Collections.sort(list, UserInfo.sortComparator);
                ChatHelper.setFriends(list);
                ChatHelper.saveFriends(context);
                ChatHelper.friendsStale = false;
                // Reads the list back from ChatHelper instead of using the callback's list, so the
                // view shows what the cache holds.
                friends = ChatHelper.getFriends();
                setAdapter(friends);
                ChatSessionStore.persist(context);
                ((MainActivity)context).clearCustomServiceOnline();
            }
        });
    }

    /**
     * Toggles only the notice badge; the notice row stays visible, and its click handler does
     * nothing.
     */
    public void setNoticeState(boolean hasNotice) {
        try {
            if (hasNotice) {
                noticeText.setVisibility(VISIBLE);
            } else {
                noticeText.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNewFriendNoticeState(boolean hasNotice) {
        try {
            if (hasNotice) {
                newFriendNoticeText.setVisibility(VISIBLE);
            } else {
                newFriendNoticeText.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Of the rows looked up here, only phone contacts opens a screen. Friend zone and company
     * contacts are hidden, and the friend zone, company info and department click handlers are
     * empty. The other header rows are wired in initListView.
     */
    private void bindHeaderViews(View view){
        noticeText = (TextView) view.findViewById(R.id.notice_text);
        newFriendNoticeText = (TextView) view.findViewById(R.id.new_friend_notice_text);

        RelativeLayout friendZoneLayout = (RelativeLayout) view.findViewById(R.id.friend_zone_relativeLayout);
        friendZoneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        friendZoneLayout.setVisibility(GONE);


        localPhoneContactsLayout = (RelativeLayout) view.findViewById(R.id.local_phone_contacts_relativeLayout);
        localPhoneContactsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocalPhoneContactsList.class);
                context.startActivity(intent);
            }
        });

        companyContactsLayout = (LinearLayout) view.findViewById(R.id.company_contacts_relativelayout);
        companyContactsLayout.setVisibility(GONE);

        companyInfoPhoto = (ImageView) view.findViewById(R.id.company_info_headphoto);
        companyInfoName = (TextView) view.findViewById(R.id.company_info_name);
        companyDepartmentName = (TextView) view.findViewById(R.id.company_department_name);
        companyInfoLayout = (RelativeLayout) view.findViewById(R.id.company_info_relativeLayout);
        companyInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        companyDepartmentLayout = (RelativeLayout) view.findViewById(R.id.company_department_relativeLayout);
        companyDepartmentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The header is added before any adapter is set, so it occupies list position 0 and shifts
     * every friend row down by one.
     */
    private void initListView() {
        listView = (ListView) rootView.findViewById(R.id.contact_list);
        alphabeticBar = (FriendQuickAlphabeticBar) rootView.findViewById(R.id.fast_scroller);

        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.friend_list_head, null);
        bindHeaderViews(headerView);
        listView.addHeaderView(headerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the list header. The adapter shows only role 0 users, so the
                    // row is read from the adapter rather than from friends.
                    UserInfo friend = (UserInfo) adapter.getItem(position - 1);
                    // A tap on one's own entry opens a chat with oneself, titled with the
                    // file_transfer string; a tap on any other row opens that friend's profile.
                    if (TextUtils.equals(friend.getUserId(), AccountManager.getInstance().getUserId())) {
                        Intent intent = new Intent(context, CustomServiceListDetail.class);
                        intent.putExtra("isGroupChat", false);
                        // Integer.valueOf throws NumberFormatException for a non-numeric user id,
                        // and the catch below then drops the tap.
                        intent.putExtra("userid", Integer.valueOf(AccountManager.getInstance().getUserId()));
                        intent.putExtra("toNickName",getResources().getString(R.string.file_transfer));
                        context.startActivity(intent);
                    } else {
                        openFriendInfo(friend.getUserId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opening the new-friend screen also hides the activity's address label immediately,
        // without waiting for the screen's result.
        newFriendLayout = (RelativeLayout) headerView.findViewById(R.id.friend_new_relativeLayout);
        newFriendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, FriendNewActivity.class);
                    context.startActivity(intent);
                    ((MainActivity)context).setAddressLabelVisible(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        groupChatLayout = (RelativeLayout) headerView.findViewById(R.id.group_chat_relativeLayout);
        groupChatLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, GroupMainActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        noticeLayout = (RelativeLayout) headerView.findViewById(R.id.notice_relativeLayout);
        noticeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Hidden; its handler starts the same chat as tapping one's own row in the list.
        fileTransferLayout = (RelativeLayout) headerView.findViewById(R.id.file_transfer_relativeLayout);
        fileTransferLayout.setVisibility(GONE);
        fileTransferLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CustomServiceListDetail.class);
                intent.putExtra("isGroupChat", false);
                intent.putExtra("userid", Integer.valueOf(AccountManager.getInstance().getUserId()));
                intent.putExtra("toNickName",getResources().getString(R.string.file_transfer));
                context.startActivity(intent);
            }
        });
    }


    /**
     * Builds a new adapter on each call instead of updating the old one, so the section index and
     * the bar's mapping are rebuilt for the new list.
     */
    private void setAdapter(List<UserInfo> list) {
        try {
            // The current user's own entry serves as the file transfer assistant
            boolean hasFileTransfer = false;
            for(int i=0; i<list.size(); i++){
                if(TextUtils.equals(list.get(i).getUserId(), AccountManager.getInstance().getUserId())){
                    hasFileTransfer=true;
                    break;
                }
            }
            // Example: for [Ann, Bob] without the user's own id, a file transfer user is appended
            // and the list is resorted, so it sits where sortComparator places it rather than at
            // the end.
            if(!hasFileTransfer){
                UserInfo fileTransfer = AccountManager.getInstance().createFileTransferUser();
                fileTransfer.setNickname("文件传输助手");
                // Adds to the list object passed in, not to a copy.
                list.add(fileTransfer);
                Collections.sort(list, UserInfo.sortComparator);
            }

            alphabeticBar.setOverlay((TextView) rootView.findViewById(R.id.fast_position));
            alphabeticBar.setListView(listView);
            alphabeticBar.setHeight(alphabeticBar.getHeight());
            alphabeticBar.setVisibility(VISIBLE);

            // The adapter keeps only role 0 users, so its row count can be lower than list.size().
            adapter = new FriendListAdapter(context, list, alphabeticBar);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only redraws the adapter's existing rows. Changes to friends do not show here, because the
     * adapter copied the role 0 entries into its own list. adapter stays null if setAdapter failed
     * before creating it.
     */
    private void refreshAdapter() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the friend's details, then opens FriendPersinalInformation with the first returned
     * user set as currentFriend.
     */
    private void openFriendInfo(String userId){
        if(!pendingLookup){
            pendingLookup = true;
            FriendUtil.getInstance(context).fetchFriendInfo(userId, new FriendUtil.FriendListCallback() {
                @Override
                public void onListLoaded(List<UserInfo> list) {
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FriendPersinalInformation.currentFriend=list.get(0);
                            Intent intent = new Intent(context, FriendPersinalInformation.class);
                            ((BaseActivity)context).startActivity(intent);
                        }
                    });
                }
            }, new FriendUtil.ResultCallback() {
                @Override
                public void onSuccess() {
                    pendingLookup = false;
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }
}
