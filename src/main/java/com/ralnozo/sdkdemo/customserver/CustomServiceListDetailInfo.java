/*
 * Settings screen for one chat, opened with the extras "isHasData", "friendid" and "isGroupChat".
 * A grid shows the chat partner, and tapping the cell after the last entry opens group selection.
 * Other actions fetch the chat record after a password check, clear messages through ChatUtil or
 * local archive, open file records, or set intercom mode. Fetched items pass through
 * handleIncomingMessage, which moves the matching session in the list from ChatSessionStore to the
 * front, builds a MessageInfo from the JSON and saves it through RecordDao. Outcomes are reported
 * with setResult before finish.
 */
package com.ralnozo.sdkdemo.customserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.utils.ChatUtil;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.customserver.filerecord.FileRecordActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkdemo.group.GroupSelectListActivity;
import com.ralnozo.sdkdemo.group.adapter.FriendListAdapter;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CustomServiceListDetailInfo extends BaseActivity {
	private GridView groupGridView;
	private FriendListAdapter friendAdapter;
	private TextView getMessageText;
	private TextView deleteMessageText;
	private TextView deleteLocalMessageText;
	private TextView fileRecordText;
	private TextView intercomText;
	private String friendId;
	private List<UserInfo> friends = new ArrayList<UserInfo>();
	/**
	 * When true, handleIncomingMessage still updates and saves the conversation but does not
	 * append the new message to its list.
	 */
	private boolean hasData;
	private List<Conversation> chatSessions;
	/**
	 * In this class only archive and saveConversation are called on it.
	 */
	private RecordDao messageSender;
	private boolean isGroupChat; 

	/**
	 * Request code for group selection; an OK result for it closes this screen as well.
	 */
	private final int groupSelectRequestCode = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_service_list_detail_info_layout);

		hasData = getIntent().getBooleanExtra("isHasData", false);
		friendId = getIntent().getStringExtra("friendid");
		isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);

		chatSessions = ChatSessionStore.getSessions();

		messageSender = new RecordDao(this);

		// friends is filled before the adapter receives it, and initViews must run before
		// setupAdapter because the adapter is attached to groupGridView.
		loadFriendInfo();
		initViews();
		setupAdapter();
	}

	private void loadFriendInfo() {
		try {
			// findUser's result is added as-is, so friends can hold a null entry; grid positions
			// index this list.
			friends.add(ChatHelper.findUser(friendId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {// 退出时改变键盘状态
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getMessageText is assigned in initViews; if finish runs before that, the failure is
			// caught and the activity still finishes.
			imm.hideSoftInputFromWindow(getMessageText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	private void initViews() {
		ImageView leftBtn = (ImageView) findViewById(R.id.left_bnt);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		groupGridView = (GridView) findViewById(R.id.group_gridview);

		getMessageText = (TextView) findViewById(R.id.detail_info_get_message_text);
		getMessageText.setOnClickListener(getMessageListener);
		deleteMessageText = (TextView) findViewById(R.id.detail_info_delete_message_text);
		deleteMessageText.setOnClickListener(deleteMessageListener);
		deleteLocalMessageText = (TextView) findViewById(R.id.detail_info_delete_local_message_text);
		deleteLocalMessageText
				.setOnClickListener(deleteLocalMessageListener);
		fileRecordText = (TextView) findViewById(R.id.detail_info_file_record_text);
		fileRecordText.setOnClickListener(fileRecordListener);
		intercomText = (TextView) findViewById(R.id.detail_info_intercom_text);
		intercomText.setOnClickListener(intercomListener);
		UserInfo board = ChatHelper.findUser(friendId);
		if (TextUtils.equals(friendId, AccountManager.getInstance()
				.getUserId())
				|| (board != null && board.getRole() == 1)) {
			groupGridView.setVisibility(View.GONE);
		}
		groupGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try {
					// A position equal to the list size is the cell just after the last friend;
					// the extras tell group selection that it comes from the single chat with
					// friendId.
					if (position == friends.size()) {
						Intent intent = new Intent(
								CustomServiceListDetailInfo.this,
								GroupSelectListActivity.class);
						intent.putExtra("isAddFriend", false);
						intent.putExtra("singleChatAddFriend", true);
						intent.putExtra("singleChatFriendID", friendId);
						startActivityForResult(intent, groupSelectRequestCode);
					} else {
						openFriendDetail(position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void openFriendDetail(final int position) {
		FriendUtil friendUtil = FriendUtil.getInstance(this);
		friendUtil.fetchContactList(new FriendUtil.FriendListCallback() {

			@Override
			public void onListLoaded(List<UserInfo> users) {
				// Fetches the contact list, sorts it and stores it in ChatHelper, then rebuilds
				// friends so the chosen entry comes from the refreshed data before its profile
				// opens with request code 5.
				Collections.sort(users, UserInfo.sortComparator);
				ChatHelper.setFriends(users);
				ChatHelper.saveFriends(getApplicationContext());

				friends.clear();
				loadFriendInfo();
				// The user is handed to the profile screen through a static field, not the intent,
				// and position must still lie within the rebuilt list.
				FriendPersinalInformation.currentFriend = friends.get(position);
				Intent intent = new Intent(CustomServiceListDetailInfo.this,
						FriendPersinalInformation.class);
				intent.putExtra("isFromListDetail", true);

				startActivityForResult(intent, 5);
			}
		});

	}

	private OnClickListener getMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Nothing happens until the password is confirmed. Each fetched item then goes
				// through handleIncomingMessage, onSuccess sets RESULT_OK, and onFinish closes the
				// screen.
				new ConfirmPasswordDialog(CustomServiceListDetailInfo.this,
						new ConfirmPasswordDialog.PasswordCallback() {

							@Override
							public void onConfirmed() {
								final ChatUtil chatUtil = ChatUtil
										.getInstance(getApplicationContext());
								chatUtil.fetchChatRecord(friendId,
										new ChatUtil.ItemCallback() {

											@Override
											public void onItem(JSONObject item) {
												handleIncomingMessage(item);
											}
										}, new ChatUtil.CompletionCallback() {

											@Override
											public void onSuccess() {
												setResult(Activity.RESULT_OK);
											}

											@Override
											public void onFinish() {
												CustomServiceListDetailInfo.this
														.finish();
											}
										});
							}

							@Override
							public void onCancelled() {

							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener deleteMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				new ConfirmPasswordDialog(CustomServiceListDetailInfo.this,
						new ConfirmPasswordDialog.PasswordCallback() {

							@Override
							public void onConfirmed() {
								try {
									ChatUtil chatUtil = ChatUtil
											.getInstance(getApplicationContext());
									chatUtil.updateSetting(friendId,
											isGroupChat);
									// Integer.valueOf(friendId) throws for a null or non-numeric
									// id when the list is not empty, and the catch then skips
									// clearing, RESULT_OK and finish.
									int position = -1;
									for (int i = 0; i < chatSessions.size(); i++) {
										if (chatSessions.get(i).matchesSession(
												Integer.valueOf(friendId),
												isGroupChat)) {
											position = i;
											break;
										}
									}
									// Only the in-memory messages of the matching session are
									// emptied; if no session matches, the list is left alone.
									if (position >= 0) {
										chatSessions.get(position)
												.getMessages().clear();
									}
									setResult(Activity.RESULT_OK);
									CustomServiceListDetailInfo.this.finish();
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
	};

	private OnClickListener deleteLocalMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Archives first, then empties the matching session in memory the same way as
				// deleteMessageListener.
				messageSender.archive(friendId, isGroupChat);
				int position = -1;
				for (int i = 0; i < chatSessions.size(); i++) {
					if (chatSessions.get(i).matchesSession(
							Integer.valueOf(friendId), isGroupChat)) {
						position = i;
						break;
					}
				}
				if (position >= 0) {
					chatSessions.get(position).getMessages().clear();
				}
				setResult(Activity.RESULT_OK);
				CustomServiceListDetailInfo.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener fileRecordListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(CustomServiceListDetailInfo.this,
						FileRecordActivity.class);
				intent.putExtra("isGroupChat", false);
				intent.putExtra("friendid", friendId);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener intercomListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Intercom mode is signalled only through this static flag on
				// CustomServiceListDetail before the screen closes.
				CustomServiceListDetail.intercomMode = true;
				CustomServiceListDetailInfo.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private void setupAdapter() {
		try {
			// The first call wraps the friends list itself and later calls only notify, so friends
			// must be changed in place, never replaced.
			if (friendAdapter == null) {
				friendAdapter = new FriendListAdapter(this, friends, false);
				groupGridView.setAdapter(friendAdapter);
			} else {
				friendAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 5 from any child is passed upward and closes this screen too, and an OK from
		// group selection just closes it. Other results, including OK from the profile opened with
		// request 5, do nothing.
		if (resultCode == 5) {
			setResult(5);
			finish();
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case groupSelectRequestCode:
				finish();
				break;

			default:
				break;
			}
		}
	}

	// 接收消息
	private void handleIncomingMessage(JSONObject data) {
		try {
			// Each of these keys must exist or getString throws and the catch drops the item;
			// "yuantu" is the only optional key.
			String sender = data.getString("UserID");
			String type = data.getString("Type");
			String content = data.getString("StrText");
			String extra = data.getString("Length");
			String summary = data.getString("ServerDate");
			String imgPath = "";
			if (data.has("yuantu")) {
				imgPath = data.getString("yuantu");
			}
			long time = data.getLong("TimeStmp");
			boolean self = sender.equals(AccountManager.getInstance()
					.getUserId());
			int existed = -1;

			// Finds this chat's session by its numeric id and group flag.
			for (int i = 0; i < chatSessions.size(); i++) {
				if (chatSessions.get(i).matchesSession(
						Integer.valueOf(friendId), isGroupChat)) {
					existed = i;
					break;
				}
			}

			Conversation conversation;
			// The found or new session ends up at index 0, e.g. sessions [A,B,C] with B matching
			// become [B,A,C]. The size check only picks between inserting at 0 and appending to an
			// empty list, and both put it first.
			if (existed >= 0) {
				conversation = chatSessions.get(existed);
				chatSessions.remove(existed);
			} else {
				conversation = new Conversation(isGroupChat);
			}
			if (chatSessions.size() > 0) {
				chatSessions.add(0, conversation);
			} else {
				chatSessions.add(conversation);
			}
			// Title and head images are refreshed from the group cache or the friend cache, and
			// are left unchanged when nothing is found.
			if (isGroupChat) {
				GroupInfo group = GroupCache.findGroup(friendId);
				if (group != null) {
					conversation.setHeadImagePath(group.getHeadImagePath());
					conversation.setHeadImg(group.getHeadImg());
					conversation.setTitle(group.getName());
				}
			} else {
				UserInfo friend = ChatHelper.findUser(friendId);
				if (friend != null) {
					conversation.setHeadImagePath(friend.getHeadImagePath());
					conversation.setHeadImg(friend.getHeadImg());
					conversation.setTitle(friend.getNickname());
				}
			}
			conversation.setTargetId(Integer.valueOf(friendId));
			// Unread is raised before saving; decrementUnread below undoes it if the save fails.
			conversation.incrementUnread(getApplicationContext());

			List<MessageInfo> results = conversation.getMessages();
			// A null or empty list is swapped for a fresh ArrayList, which setMessages installs
			// below.
			if (results == null || results.size() == 0) {
				results = new ArrayList<MessageInfo>();
			}

			MessageInfo message = new MessageInfo();
			// Maps the type code to a local message type and fills the fields that type uses, e.g.
			// "0100" gives type 1 with a source id and "0103" gives type 2 with an image URL and
			// link. An unknown code gets no setType call, but the message is still completed and
			// saved.
			if (type.equals("5000")) {
				message.setType(9);
				message.setSourceId(content);
			} else if (type.equals("5001")) {
				message.setType(10);
				message.setSourceId(content);
			} else if (type.equals("5002")) {
				message.setType(11);
				message.setSourceId(content);
			} else if (type.equals("0105")) {
				message.setType(6);
				message.setSourceId(content);
			} else if (type.equals("0100")) {
				message.setType(1);
				message.setSourceId(content);
			} else if (type.equals("0315")) {
				message.setType(100);
				message.setSourceId(content);
			} else if (type.equals("0316")) {
				message.setType(101);
				message.setSourceId(content);
			} else if (type.equals("0355")) {
				message.setType(102);
				message.setSourceId(content);
			} else if (type.equals("0356")) {
				message.setType(103);
				message.setSourceId(content);
			} else if (type.equals("0103")) {
				message.setType(2);
				message.setImageUrl(content);
				message.setLink(imgPath);
			} else if (type.equals("0101")) {
				message.setType(3);
				message.setExtra(content);
				// Integer.valueOf throws for a non-numeric Length, and the catch drops the item.
				message.setReplyCount(Integer.valueOf(extra));
			} else if (type.equals("0108")) {
				message.setType(31);
				message.setExtra(content);
				message.setReplyCount(Integer.valueOf(extra));
			}

			else if (type.equals("0104")) {
				// A 0104 item whose content contains jpg, png, jpeg or gif is stored like a 0103
				// image; otherwise content and Length go into the file fields.
				if (content.contains("jpg") || content.contains("png")
						|| content.contains("jpeg") || content.contains("gif")) {
					message.setType(2);
					message.setImageUrl(content);
					message.setLink(imgPath);
				} else {
					message.setType(4);
					message.setProvince(content);
					message.setFilePath(content);
					message.setCountry(extra);
				}
			} else if (type.equals("0102")) {
				message.setType(5);
				message.setRemark(content);
			} else if (type.equals("0106")) {
				message.setType(7);
				message.setHint(content);
				// Length is a comma list of latitude, longitude, location and an optional address,
				// e.g. "30.5,114.3,Park" sets no address. Fewer than three parts throws and drops
				// the item.
				String[] split = extra.split(",");
				message.setLatitude(Double.valueOf(split[0]));
				message.setLongitude(Double.valueOf(split[1]));
				message.setLocation(split[2]);
				if (split.length > 3) {
					message.setAddress(split[3]);
				}
			} else if (type.equals("0107")) {
				message.setType(8);
				message.setSourceId(content);
				message.setReply(extra);
			} else if (type.equals("0150")) {
				message.setType(12);
				message.setSourceId(content);
				message.setPayload(extra);
			}
			message.setSendState(3);
			// In group chats the sender is the JSON UserID, while in single chats it is always the
			// friend; messages from this user are marked instead through setEnabled(self).
			if (isGroupChat) {
				message.setSenderId(sender);
			} else {
				message.setSenderId(friendId);
			}

			message.setDate(summary);
			message.setTimestamp(time);
			message.setEnabled(self);// status

			if (isGroupChat) {// 如果是群聊
				GroupInfo boardInfo = GroupCache
						.findGroup(friendId);
				// The group must be present in GroupCache here because its result is used
				// directly; otherwise the catch drops the item.
				UserInfo member = boardInfo.findMember(sender);
				if (member != null) {
					message.setFileSuffix(member.getHeadImagePath());
					message.setFileName(member.getHeadImg());
				}
			} else {
				message.setFileSuffix(conversation.getHeadImagePath());
				message.setFileName(conversation.getHeadImg());
			}
			// A missing Token or Remark throws here, after the session has been moved to the front
			// and its unread count raised, but before the message is added or saved.
			message.setToken(data.getString("Token"));
			message.setSender(data.getString("Remark"));

			// With hasData set, the message is not appended, but it still becomes the current
			// message and the conversation is still saved.
			if (!hasData) {
				results.add(message);
			}

			conversation.setMessages(results);
			conversation.setCurrent(message);
			boolean saved = messageSender.saveConversation(conversation);
			// On a failed save, the message is taken back out and the unread increment undone,
			// while the session stays at the front of the list in memory.
			if (!saved) {
				results.remove(message);
				conversation.decrementUnread(getApplicationContext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
