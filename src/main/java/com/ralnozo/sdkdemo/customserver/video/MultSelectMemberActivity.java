/*
 * Lets the user pick group members for a multi-party video call or, when isAddFriend is set, add
 * members. The group is taken from GroupCache by the groupid extra, and its members are copied
 * into allMembers. The vip flag on each copy serves as that member's selected mark: the list
 * adapter reads it and toggleMember flips it. Searching narrows the shown list, and tapping a row
 * toggles selection while keeping the avatar strip and the confirm button in step. Confirming
 * outside add mode starts JitsiMeetingAtivity with a fresh room name and the chosen ids, and
 * onDestroy clears the marks again.
 */
package com.ralnozo.sdkdemo.customserver.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.view.JitsiMeetingAtivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.chatutil.KeyboardUtil;
import com.ralnozo.sdkdemo.customserver.video.adapter.MultSelectMemberAdapter;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultSelectMemberActivity extends BaseActivity {

    private ListView memberList;

    private List<UserInfo> allMembers;
    private MultSelectMemberAdapter memberAdapter;

    private MultVideoQuickAlphabeticBar quickBar;

    private LinearLayout avatarContainer;

    //选中的成员（包括自己）
    private List<UserInfo> selectedMembers = new ArrayList<UserInfo>();

    //本次新添加的成员
    private List<UserInfo> addedMembers = new ArrayList<UserInfo>();

    /**
     * The list currently in the adapter, into which row positions from clicks index. It is the
     * same object as allMembers whenever no keyword is entered.
     */
    private List<UserInfo> filteredMembers = new ArrayList<UserInfo>();

    private String groupId;
    private GroupInfo groupInfo;

    /**
     * Chooses between starting a call (false) and adding members (true). It changes the
     * confirm-button rule and whether a confirm tap does anything.
     */
    private boolean isAddFriend = false;

    private ImageLoader imageLoader;

    /**
     * Avatar-strip views keyed by the member's user id parsed as an integer, so removeAvatar can
     * find the view again.
     */
    private HashMap<Integer, ImageView> avatarViews = new HashMap<Integer, ImageView>();

    private EditText searchInput;
    private TextView confirmButton;
    private ImageView leftButton;

    /**
     * Guards against re-entry while a confirm tap is being handled.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mult_video_select_list_activity);

        imageLoader = new ImageLoader(this);

        isAddFriend = getIntent().getBooleanExtra("isAddFriend", false);
        groupId = getIntent().getStringExtra("groupid");
        // If this is null, loadMembers throws inside its try block, only the stack trace is
        // printed, and no list is shown.
        groupInfo = GroupCache.findGroup(groupId);

        // Views come first, since loadMembers ends by filling the list view and the quick bar.
        initViews();

        loadMembers();
    }

    private void loadMembers() {

        try {
            allMembers = new ArrayList<UserInfo>();
            for (int i = 0; i < groupInfo.getMembers().size(); i++) {
                // The current user is marked on the cached group member before copying, so their
                // entry in allMembers starts out selected. toggleMember later refuses to unselect
                // it.
                if (TextUtils.equals(groupInfo.getMembers().get(i).getUserId(), AccountManager.getInstance()
                        .getUserId())) {
                    groupInfo.getMembers().get(i).setVip(true);
                }

                // Rows use the objects copy() returns, and selection flips vip on those objects.
                allMembers.add(groupInfo
                        .getMembers().get(i).copy());
            }

            if (!isAddFriend) {
                // In call mode the current user counts as the first selected member, so the
                // confirm threshold of 3 means the user plus two others.
                UserInfo self = AccountManager.getInstance().getCurrentUser();
                self.setVip(true);
                selectedMembers.add(self);
            } else {
                for (int i = 0; i < selectedMembers.size(); i++) {
                    for (int j = 0; j < allMembers.size(); j++)
                        if (allMembers.get(j).getUserId().equals(selectedMembers.get(i).getUserId())) {
                            allMembers.get(j).setVip(true);
                        }
                }
            }

            // Because the two fields share one list, the in-place sort in showMembers also orders
            // allMembers.
            filteredMembers = allMembers;
            showMembers(filteredMembers);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {

        avatarContainer = (LinearLayout) this.findViewById(R.id.group_select_headphoto_linearLayout);

        searchInput = (EditText) findViewById(R.id.forward_search_edittext);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String keyword = s.toString().trim();
                    // A blank or whitespace-only entry restores the full list. Otherwise a new
                    // list keeps the members whose matchesKeyword accepts the trimmed text; for
                    // example, " Li " is searched as "Li".
                    if (!TextUtils.isEmpty(keyword)) {
                        filteredMembers = new ArrayList<UserInfo>();

                        for (int i = 0; i < allMembers.size(); i++) {
                            if (allMembers.get(i).matchesKeyword(keyword)) {
                                filteredMembers.add(allMembers.get(i));
                            }
                        }
                    } else {
                        filteredMembers = allMembers;
                    }

                    // Each change rebuilds the adapter rather than notifying the old one.
                    showMembers(filteredMembers);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        leftButton = (ImageView) findViewById(R.id.left_bnt);
        leftButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is reset at the end of this same handler. Since the click arrives on
                // the UI thread, runOnUiThread runs the posted work at once, before that reset.
                if (!submitting) {
                    submitting = true;

                    // In add mode a confirm tap does nothing further here.
                    if (!isAddFriend) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each id is prefixed with a comma, so ids 7, 12 and 15 give
                                    // ",7,12,15": a leading comma and none at the end.
                                    String memberids = "";
                                    for (int i = 0; i < selectedMembers.size(); i++) {
                                        memberids += "," + selectedMembers.get(i).getUserId();
                                    }

                                    UUID id = UUID.randomUUID();
                                    // A random UUID with its hyphens removed gives a 32-character
                                    // hex room name, new on every confirm.
                                    String roomName = id.toString().replace("-", "");


                                    Intent it = new Intent(MultSelectMemberActivity.this,
                                            JitsiMeetingAtivity.class);
                                    it.putExtra("roomName", roomName);
                                    it.putExtra("toUserID", groupInfo.getGroupId() + "");
                                    it.putExtra("isVideoMuted", false);
                                    it.putExtra("isSendVideo", true);
                                    it.putExtra("type", 3);
                                    it.putExtra("finishType", 3);
                                    it.putExtra("memberids", memberids);
                                    it.putExtra("isWaitMember", true);
                                    it.putExtra("titleType", 2);
                                    startActivity(it);

                                    // The overridden finish also hides the search keyboard.
                                    finish();
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    submitting = false;
                }
            }
        });

        memberList = (ListView) findViewById(R.id.contact_list);

        quickBar = (MultVideoQuickAlphabeticBar) findViewById(R.id.fast_scroller);

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Positions map into filteredMembers because that is the list the current
                    // adapter was built from.
                    UserInfo userInfo = filteredMembers.get(i);
                    toggleMember(userInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void toggleMember(UserInfo userInfo) {

        try {
            if (isAddFriend) {
            }

            // The current user can never be toggled, which keeps them selected in call mode.
            if (TextUtils.equals(userInfo.getUserId(), AccountManager.getInstance().getUserId())) {
                return;
            }

            if (!userInfo.isVip()) {
                // Adding is refused once the selection already holds maxMeetingMembers entries.
                // With a limit of 6, a pick is accepted at size 5 (5 > 5 is false) and refused at
                // size 6.
                if (selectedMembers.size() > CommonUtil.maxMeetingMembers - 1) {
                    showToast("超过视频成员上限");
                    return;
                } else {
                    selectedMembers.add(userInfo);
                    addedMembers.add(userInfo);

                    addAvatar(userInfo);

                    // Clearing a non-empty search triggers afterTextChanged, which brings back the
                    // full list with a new adapter.
                    if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        searchInput.setText("");
                    }
                }
            } else {
                // Removal matches by equals against the same objects that were added above.
                selectedMembers.remove(userInfo);
                addedMembers.remove(userInfo);

                removeAvatar(userInfo);
            }

            // The flag is flipped only after the lists and avatars are updated, since the branch
            // above reads its old value. An early return leaves it unchanged.
            userInfo.setVip(!userInfo.isVip());

            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }

            // Add mode needs at least one newly added member. Call mode needs at least three
            // selected, including the user: the user plus one other gives 2 and stays disabled,
            // while the user plus two gives 确定(3).
            if (isAddFriend) {
                if (addedMembers.size() < 1) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + addedMembers.size() + ")");
                }
            } else {
                if (selectedMembers.size() < 3) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
                    confirmButton.setText("确定");
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.white));
                    confirmButton.setText("确定(" + selectedMembers.size() + ")");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showMembers(List<UserInfo> communityUsers) {
        // Sorts the given list in place, which also reorders allMembers whenever the two are the
        // same list.
        Collections.sort(communityUsers, UserInfo.sortComparator);

        // A new adapter is built on every call, and the quick bar is rebound to the list view and
        // made visible each time.
        memberAdapter = new MultSelectMemberAdapter(this, communityUsers, quickBar);
        memberList.setAdapter(memberAdapter);
        quickBar.bindTipView((TextView) findViewById(R.id.fast_position));
        quickBar.setListView(memberList);
        quickBar.setHeight(quickBar.getHeight());
        quickBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {

        try {
            // The selection marks live on the copies in allMembers, so they are cleared when the
            // screen goes away.
            for (int i = 0; i < allMembers.size(); i++) {
                allMembers.get(i).setVip(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    private void addAvatar(UserInfo userInfo) {

        try {
            ImageView imageView = new ImageView(this);

            // Each avatar is a 50dp square with 10dp left, top and bottom margins, appended to the
            // end of the strip.
            int width = CommonUtil.dpToPx(MultSelectMemberActivity.this, 50);
            int height = CommonUtil.dpToPx(MultSelectMemberActivity.this, 50);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.leftMargin = CommonUtil.dpToPx(MultSelectMemberActivity.this, 10);
            layoutParams.topMargin = CommonUtil.dpToPx(MultSelectMemberActivity.this, 10);
            layoutParams.bottomMargin = CommonUtil.dpToPx(MultSelectMemberActivity.this, 10);

            imageView.setLayoutParams(layoutParams);

            avatarContainer.addView(imageView);

            // userId must parse as an integer; otherwise Integer.valueOf throws, and the rest of
            // this method is skipped.
            avatarViews.put(Integer.valueOf(userInfo.getUserId()), imageView);

            // A cached local file is shown directly. Otherwise the placeholder stays until
            // defaultCallback receives the download.
            if (!TextUtils.isEmpty(userInfo.getHeadImagePath()) &&
                    ImageUtil.isCached(userInfo.getHeadImg(), userInfo.getHeadImagePath())) {
                imageView.setTag(userInfo.getHeadImagePath());

                imageLoader.displayWithFallback(imageView, "", userInfo.getHeadImagePath(), bitmapCallback);
            } else {
                imageView.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(userInfo.getHeadImg())) {
                    ImageUtil.loadImage(imageView, userInfo.getHeadImg(), defaultCallback);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void removeAvatar(UserInfo userInfo) {
        try {
            // Looks the view up by the same integer key that addAvatar used.
            ImageView imageView = avatarViews.get(Integer.valueOf(userInfo.getUserId()));

            avatarContainer.removeView(imageView);

            avatarViews.remove(Integer.valueOf(userInfo.getUserId()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private HeadPhotoCallback defaultCallback = new HeadPhotoCallback();

    /**
     * Download callback for avatar-strip images. It finds the selected members whose remote photo
     * URL equals photoUrl, records the cached file path on each, and displays that file on the
     * given view.
     */
    public class HeadPhotoCallback extends com.ralnozo.sdk.utils.ImageLoader {

        @Override
        public void load(String photoUrl, ImageView bnHead, String filePath) {

            try {
                for (int i = 0; i < selectedMembers.size(); i++) {
                    UserInfo userInfo = selectedMembers.get(i);

                    if (userInfo.getHeadImg().equals(photoUrl) &&
                            ImageUtil.isCached(userInfo.getHeadImg(), filePath)) {
                        userInfo.setHeadImagePath(filePath);

                        bnHead.setTag(filePath);

                        imageLoader.displayWithFallback(bnHead, "", filePath, bitmapCallback);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    ImageLoader.ImageCallback bitmapCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap bitmap, Object... objects) {
            if (imageView != null && bitmap != null) {
                // Sets the bitmap only when the first extra value matches the tag set on the view
                // before display, so a view retagged since then keeps its current image.
                String firstPhotoUrl = (String) objects[0];

                if (firstPhotoUrl != null) {
                    if (firstPhotoUrl.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    };

    @Override
    public void finish() {
        try {
            KeyboardUtil.hideKeyboard(this, searchInput);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.finish();
    }
}
