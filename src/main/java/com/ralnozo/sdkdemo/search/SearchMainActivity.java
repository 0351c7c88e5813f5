/*
 * Searches the signed-in user's groups and friends as the user types, and opens a chat for the
 * tapped result. onCreate runs initViews before loadData, which copies the cached groups and
 * friends into groupItems and allItems once. The logged-in account's own entry is either rewritten
 * in place or appended, under the file-transfer name. Each text change rebuilds filteredFriends
 * and filteredGroups with SearchResultItem.matchesKeyword, toggles the two section layouts and
 * binds new adapters to both lists. Item clicks read from the same filtered lists, which match
 * what the adapters were built on.
 */
package com.ralnozo.sdkdemo.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.ListViewForScrollView;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchMainActivity extends BaseActivity {
    //所有联系人列表数据
    private List<SearchResultItem> allItems = new ArrayList<>();
    //所有群组列表数据
    private List<SearchResultItem> groupItems = new ArrayList<>();
    //筛选过的联系人列表
    private List<SearchResultItem> filteredFriends = new ArrayList<>();
    //筛选过的群组列表
    private List<SearchResultItem> filteredGroups = new ArrayList<>();
    /**
     * Each list gets a new adapter on every text change.
     */
    private ListViewForScrollView friendListView, groupListView;
    /**
     * Holds whichever adapter was bound last; each list view keeps its own adapter reference.
     */
    private SearchResultAdapter adapter;
    //输入框
    private EditText searchInput;

    //联系人标签
    private LinearLayout friendLayout;
    //群组标签
    private LinearLayout groupLayout;

    /**
     * 记录联系人数据中是否含有当前登录账号的信息
     */
    private boolean selfFound = false;

	/**
	 * initViews must run first so the layouts and listeners exist. loadData fills only the source
	 * lists and binds nothing, so both sections stay hidden until the first text change.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_main_activity);
		initViews();
		// 加载数据
		this.loadData();
		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    selfFound = false;
	}

	//加载数据
    private void loadData() {
        // An exception from either cache stops the rest of loading, and any items added before it
        // stay in the lists.
        try {
			List<GroupInfo> allGroups = GroupCache.getGroups();
            List<UserInfo> friends = ChatHelper.getFriends();
            for (int i = 0; i < allGroups.size(); i++) {
                GroupInfo group = allGroups.get(i);
                SearchResultItem item = new SearchResultItem();
                item.setUserId(group.getGroupId());
                item.setGroupChat(true);
                item.setImageUrl(group.getHeadImagePath());
                item.setNickName(group.getName());
                item.setAvatarUrl(group.getHeadImg());
                item.setSignature(group.getSignature());
                // Members are kept so a group can also match on its members through
                // matchesKeyword.
                item.setMembers(group.getMembers());
                // Storing the pinyin lets Latin input match Chinese names. setPinyin strips
                // spaces, so an input of "zhang san" is stored as "zhangsan".
                item.setPinyin(SdkUtils.toPinyin(group.getName()));
                groupItems.add(item);
            }
            //联系人信息
		    for (int i = 0; i < friends.size(); i++) {
                UserInfo friend = friends.get(i);
                SearchResultItem item = new SearchResultItem();

                //如果联系人列表中含有当前登录的账号，则替换名称为“文件传输助手”
                if (TextUtils.equals(friend.getUserId(), AccountManager.getInstance().getUserId())) {
                    //设置标记为true
                    selfFound = true;
                    // The self entry gets no image, avatar or pinyin, so only its display name can
                    // match, and it is drawn with the fixed picture.
                    item.setUserId(AccountManager.getInstance().getUserId());
                    item.setGroupChat(false);
                    //替换名称为“文件传输助手”
                    item.setNickName(getResources().getString(R.string.file_transfer));
                } else {
                    item.setUserId(friend.getUserId());
                    item.setGroupChat(false);
                    item.setImageUrl(friend.getHeadImagePath());
                    item.setNickName(friend.getNickname());
                    item.setAvatarUrl(friend.getHeadImg());
                    item.setPinyin(SdkUtils.toPinyin(friend.getNickname()));
                }
                allItems.add(item);
            }

            //在不含有登录账号的情况下要手动添加到联系人列表中
            if (!selfFound) {
                SearchResultItem item = new SearchResultItem();
                item.setUserId(AccountManager.getInstance().getUserId());
                item.setGroupChat(false);
                //替换名称为“文件传输助手”
                item.setNickName(getResources().getString(R.string.file_transfer));
                allItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //绑定布局适配器-筛选过的群组View
    private void bindGroupAdapter() {
        try {
            // Each call creates a new adapter, and with it a new ImageLoader. The list passed in
            // is the current filtered list object.
            adapter = new SearchResultAdapter(this, filteredGroups);
            groupListView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //绑定布局适配器-筛选过的联系人View
    private void bindFriendAdapter() {
        try {
            adapter = new SearchResultAdapter(this, filteredFriends);
            friendListView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        ImageView b = (ImageView) findViewById(R.id.left_bnt);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //筛选过的联系人View
        friendListView = (ListViewForScrollView) findViewById(R.id.serach_friend_list);
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes filteredFriends, the same list object the friend adapter
                    // was last built on.
                    SearchResultItem item = filteredFriends.get(position);
                    Intent intent = new Intent(SearchMainActivity.this, CustomServiceListDetail.class);
                    intent.putExtra("isGroupChat", item.getGroupChat());
                    // The id is sent as an Integer. An id that is not a decimal number throws
                    // NumberFormatException, and the catch skips opening the chat.
                    intent.putExtra("userid", Integer.valueOf(item.getUserId()));
                    intent.putExtra("toNickName", item.getNickName());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //筛选过的群聊View
        groupListView = (ListViewForScrollView) findViewById(R.id.serach_group_list);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The same lookup as for friends, against filteredGroups and the group
                    // adapter.
                    SearchResultItem item = filteredGroups.get(position);
                    Intent intent = new Intent(SearchMainActivity.this, CustomServiceListDetail.class);
                    intent.putExtra("isGroupChat", item.getGroupChat());
                    intent.putExtra("userid", Integer.valueOf(item.getUserId()));
                    intent.putExtra("toNickName", item.getNickName());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //输入框
        searchInput = (EditText) findViewById(R.id.search_main_edittext);
        //设置输入框改变监听
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Trimmed, so input made only of spaces counts as empty and clears the
                    // results.
                    String key = s.toString().trim();

                    //如果不是空的
                    if (!TextUtils.isEmpty(key)) {
                        //重新初始化筛选过的联系人列表
                        filteredFriends = new ArrayList<>();
                        //重新初始化筛选过的群组列表
                        filteredGroups = new ArrayList<>();

                        //筛选联系人列表
                        for (int i = 0; i < allItems.size(); i++) {
                            // Worked example: the key "san" matches a friend whose stored pinyin
                            // is "zhangsan", even if the nickname itself does not contain it.
                            if (allItems.get(i).matchesKeyword(key)) {
                                filteredFriends.add(allItems.get(i));
                            }
                        }

                        //如果筛选过的联系人列表大于0，则显示布局
                        if (filteredFriends.size() > 0) {
                            friendLayout.setVisibility(View.VISIBLE);
                        } else {
                            //否则隐藏
                            friendLayout.setVisibility(View.GONE);
                        }

                        //筛选群组列表
                        for (int i = 0; i < groupItems.size(); i++) {
                            if (groupItems.get(i).matchesKeyword(key)) {
                                filteredGroups.add(groupItems.get(i));
                            }
                        }
                        //如果筛选过的群组列表大于0，则显示布局
                        if (filteredGroups.size() > 0) {
                            groupLayout.setVisibility(View.VISIBLE);
                        } else {
                            //否则隐藏
                            groupLayout.setVisibility(View.GONE);
                        }

                        // A toast appears only for a non-empty key with no hits in either list.
                        if (filteredGroups.size() == 0 && filteredFriends.size() == 0) {
                            showToast("没有搜索结果");
                        }
                    } else {
                        //如果筛选框内容为空。则清空筛选过的数据，并且隐藏布局
                        filteredFriends = new ArrayList<>();
                        // Empty input still goes through the rebinding below, which leaves both
                        // lists showing nothing.
                        filteredGroups = new ArrayList<>();
                        friendLayout.setVisibility(View.GONE);
                        groupLayout.setVisibility(View.GONE);
                    }
                    //绑定筛选结果
                    bindFriendAdapter();
                    // Runs on both branches, so both list views always show the lists that were
                    // just built.
                    bindGroupAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //联系人布局
        friendLayout = (LinearLayout) findViewById(R.id.serach_friend_list_linearLayout);
        //群组布局
        groupLayout = (LinearLayout) findViewById(R.id.serach_group_list_linearLayout);
        //初始化设置布局隐藏
        friendLayout.setVisibility(View.GONE);
        // Both sections start hidden; only the text watcher shows them.
        groupLayout.setVisibility(View.GONE);
    }
}
