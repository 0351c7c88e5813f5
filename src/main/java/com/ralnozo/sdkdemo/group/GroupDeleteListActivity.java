/*
 * Lets the user pick members of one group and remove them. The group is looked up from the
 * "groupid" intent extra, and its members are listed in sorted order with a letter bar and a
 * search filter. Tapping a row toggles that member, adding or removing a head thumbnail in a row
 * above the list. Selection is kept in each member's vip flag and in two parallel lists. Confirm
 * passes the chosen members to GroupUtil; on success the returned message is written into the
 * group's conversation, which moves to the front of the session list, and the screen finishes with
 * RESULT_OK.
 */
package com.ralnozo.sdkdemo.group;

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
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.group.adapter.GroupDeleteItemBinder;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GroupDeleteListActivity extends BaseActivity {
	private ListView listView;
	private GroupDeleteItemBinder adapter;
	private FriendQuickAlphabeticBar alphaBar;
	private EditText searchEdit;
	private ImageView backButton;
	private TextView confirmButton;
	/**
	 * selectedContacts and toDeleteContacts are added to and removed from together in
	 * toggleSelect. The first drives the button count and the thumbnail download callback; the
	 * second is what confirm sends.
	 */
	private List<UserInfo> selectedContacts = new ArrayList<UserInfo>();
	private List<UserInfo> toDeleteContacts = new ArrayList<UserInfo>();
	private String groupId;
	private GroupInfo group;
	private List<UserInfo> allContacts;
	private List<UserInfo> visibleContacts = new ArrayList<UserInfo>();
	private RecordDao groupManager;
	private LinearLayout selectedHeadsLayout;
	/**
	 * Thumbnails are keyed by the member's user id parsed as an Integer, so removeHeadView can
	 * find the view to drop.
	 */
	private HashMap<Integer, ImageView> selectedHeadViews = new HashMap<Integer, ImageView>();
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.group_delete_list_activity);
		imageLoader = new ImageLoader(this);
		groupId = getIntent().getStringExtra("groupid");
		group = GroupCache.findGroup(groupId);
		groupManager = new RecordDao(this);
		// initViews must run before loadMembers, because showContacts uses the list view and
		// letter bar it looks up.
		initViews();
		loadMembers();
	}

	private void loadMembers() {
		allContacts = group.getMembers();
		// Both fields point to the same list object, so the in-place sort in showContacts orders
		// allContacts too.
		visibleContacts = allContacts;
		showContacts(visibleContacts);
	}

	private void initViews() {
		selectedHeadsLayout = (LinearLayout) findViewById(R.id.group_select_headphoto_linearLayout);
		searchEdit = (EditText) findViewById(R.id.forward_search_edittext);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int paramInt1,
									  int paramInt2, int paramInt3) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int paramInt1,
										  int paramInt2, int paramInt3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					String text = editable.toString().trim();
					// A non-empty query builds a new list of the members whose matchesKeyword
					// accepts it, and clearing the field restores the full list. Each change
					// rebuilds the adapter.
					if (!TextUtils.isEmpty(text)) {
						visibleContacts = new ArrayList<UserInfo>();
						for (int i = 0; i < allContacts.size(); i++) {
							if (allContacts.get(i).matchesKeyword(text)) {
								visibleContacts.add(allContacts.get(i));
							}
						}
					} else {
						visibleContacts = allContacts;
					}
					showContacts(visibleContacts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (TextView) findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the selection along with the full member list. The group returned in the
				// callback replaces the held one before the message is saved.
				GroupUtil.getInstance(GroupDeleteListActivity.this.getApplicationContext()).removeMembers(toDeleteContacts, allContacts, group,
						new GroupUtil.GroupUpdateCallback() {
							@Override
							public void onGroupUpdated(GroupInfo group, MessageInfo message) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										GroupDeleteListActivity.this.group = group;
										saveMemberToGroup(message, GroupDeleteListActivity.this.group, true);
										GroupDeleteListActivity.this.setResult(RESULT_OK);
										GroupDeleteListActivity.this.finish();
									}
								});
							}
						});
			}
		});
		listView = (ListView) findViewById(R.id.contact_list);
		alphaBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
									int paramInt, long paramLong) {
				try {
					// The position indexes visibleContacts, the same list the current adapter was
					// built from.
					UserInfo userInfo = visibleContacts.get(paramInt);
					GroupDeleteListActivity.this.toggleSelect(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void saveMemberToGroup(MessageInfo message, GroupInfo mGroup, boolean paramBoolean) {
		try {
			List<Conversation> conversations = ChatSessionStore.getSessions();
			int conversationIndex = -1;
			Conversation conversation;
			for (int i = 0; i < conversations.size(); i++) {
				// The group id string is parsed as an integer to match the session; a non-numeric
				// id throws and is swallowed by the catch below.
				if (conversations.get(i).matchesSession(Integer.valueOf(mGroup.getGroupId()), true)) {
					conversationIndex = i;
					break;
				}
			}

			// move the group conversation to the top of the list
			if (conversationIndex >= 0) {
				conversation = conversations.get(conversationIndex);
				conversations.remove(conversationIndex);
			} else {
				// No session matches yet, so a new group conversation is created and inserted at
				// the front below.
				conversation = new Conversation(true);
			}
			if (conversations.size() > 0) {
				conversations.add(0, conversation);
			} else {
				conversations.add(conversation);
			}

			if (mGroup != null) {
				conversation.setHeadImg(mGroup.getHeadImg());
				conversation.setHeadImagePath(mGroup.getHeadImagePath());
			}
			conversation.setTitle(mGroup.getName());
			conversation.setTargetId(Integer.valueOf(mGroup.getGroupId()));
			conversation.incrementUnread(getApplicationContext());
			List<MessageInfo> messageInfos = conversation.getMessages();
			if (messageInfos == null) {
				messageInfos = new ArrayList<MessageInfo>();
			}
			// The stored message is attributed to the current account, disabled and hidden. It
			// gets a fresh 32-character hex token: the UUID string with its four hyphens removed.
			message.setSenderId(AccountManager.getInstance().getUserId());
			message.setEnabled(false);
			message.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
			message.setVisible(false);
			messageInfos.add(message);
			conversation.setMessages(messageInfos);
			conversation.setCurrent(message);
			if (paramBoolean) {
				// If the save fails, the appended message and the unread increment are undone in
				// memory.
				boolean success = groupManager.saveConversation(conversation);
				if (!success) {
					messageInfos.remove(message);
					conversation.decrementUnread(getApplicationContext());
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void toggleSelect(UserInfo userInfo) {
		try {
			// The signed-in account's own row cannot be selected.
			if (!userInfo.getUserId().equals(AccountManager.getInstance().getUserId())) {
				// An unselected member (vip false) is added to both lists and gets a thumbnail,
				// while a selected one is removed. The flag is flipped only after that, so it
				// records the new state.
				if (!userInfo.isVip()) {
					selectedContacts.add(userInfo);
					toDeleteContacts.add(userInfo);
					addHeadView(userInfo);
					// Setting the text to empty fires afterTextChanged, which shows the full
					// member list again with a new adapter.
					if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
						searchEdit.setText("");
					}
				} else {
					selectedContacts.remove(userInfo);
					toDeleteContacts.remove(userInfo);
					removeHeadView(userInfo);
				}
				userInfo.setVip(!userInfo.isVip());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// With no selection the button is disabled and gray. Otherwise its label carries
				// the count, so three selected members add (3) to the label.
				if (selectedContacts.size() < 1) {
					confirmButton.setEnabled(false);
					confirmButton
							.setTextColor(getResources().getColor(R.color.detail_gray));
					confirmButton.setText("删除");
				} else {
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(R.color.white));
					confirmButton.setText("删除(" + selectedContacts.size() + ")");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showContacts(List<UserInfo> contacts) {
		try {
			Collections.sort(contacts, UserInfo.sortComparator);
			// A new adapter is built on each call and handed the letter bar.
			adapter = new GroupDeleteItemBinder(this, contacts, alphaBar);
			listView.setAdapter(adapter);
			TextView overlayText = (TextView) findViewById(R.id.fast_position);
			alphaBar.setOverlay(overlayText);
			alphaBar.setListView(listView);
			// The first call comes from onCreate, before layout, so this can be 0. The bar
			// re-reads its height on every touch anyway.
			float height = alphaBar.getHeight();
			alphaBar.setHeight(height);
			alphaBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// The vip flag marks selection on these member objects, so it is cleared on all of
			// them before the screen is destroyed.
			for (int i = 0; i < allContacts.size(); i++) {
				allContacts.get(i).setVip(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void addHeadView(UserInfo userInfo) {
		try {
			ImageView headImageView = new ImageView(this);
			// Each thumbnail is a 50 dp square with 10 dp margins on the left, top and bottom,
			// converted to pixels for this screen.
			int size = CommonUtil.dpToPx(this, 50f);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					size, size);
			layoutParams.leftMargin = CommonUtil.dpToPx(this, 10f);
			layoutParams.topMargin = CommonUtil.dpToPx(this, 10f);
			layoutParams.bottomMargin = CommonUtil.dpToPx(this, 10f);
			headImageView.setLayoutParams(layoutParams);
			selectedHeadsLayout.addView(headImageView);
			selectedHeadViews.put(Integer.valueOf(userInfo.getUserId()), headImageView);
			// A stored path is used only while ImageUtil.isCached accepts it for the member's
			// headImg. Otherwise the placeholder shows while avatarLoader downloads.
			if (!TextUtils.isEmpty(userInfo.getHeadImagePath())
					&& ImageUtil.isCached(userInfo.getHeadImg(),
					userInfo.getHeadImagePath())) {
				headImageView.setTag(userInfo.getHeadImagePath());
				imageLoader.displayWithFallback(headImageView, "",
						userInfo.getHeadImagePath(), bitmapCallback);
			} else {
				headImageView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(userInfo.getHeadImg())) {
					ImageUtil.loadImage(headImageView, userInfo.getHeadImg(),
							avatarLoader);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeHeadView(UserInfo userInfo) {
		try {
			// Uses the same Integer key as addHeadView.
			Integer key = Integer.valueOf(userInfo.getUserId());
			ImageView imageView = selectedHeadViews.get(key);
			selectedHeadsLayout.removeView(imageView);
			selectedHeadViews.remove(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download callback for thumbnails. It searches only selectedContacts, so it matches only
	 * members that are still selected when the file arrives.
	 */
	public class GroupAvatarLoader extends com.ralnozo.sdk.utils.ImageLoader {
		@Override
		public void load(String url, ImageView imageView, String path) {
			try {
				for (int i = 0; i < selectedContacts.size(); i++) {
					UserInfo userInfo = selectedContacts.get(i);
					// Every selected contact with this head URL gets the local path cached in
					// headImagePath, and the image is displayed.
					if (userInfo.getHeadImg().equals(url) && ImageUtil.isCached(userInfo.getHeadImg(), path)) {
						userInfo.setHeadImagePath(path);
						imageView.setTag(path);
						imageLoader
								.displayWithFallback(imageView, "", path,
										bitmapCallback);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private GroupAvatarLoader avatarLoader = new GroupAvatarLoader();
	private boolean pending = false;

	/**
	 * Shows a bitmap only if the first extra parameter still equals the view's tag, which is set
	 * to the path right before each display.
	 */
	ImageLoader.ImageCallback bitmapCallback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView mView, Bitmap mImage, Object... mParams) {
			if (mView == null || mImage == null) {
				return;
			}
			String mUrl = (String) mParams[0];
			if (mUrl != null && mUrl.equals(mView.getTag())) {
				mView.setImageBitmap(mImage);
			}
		}
	};
}
