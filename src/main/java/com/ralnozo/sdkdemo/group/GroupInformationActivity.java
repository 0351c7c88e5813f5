/*
 * Shows and edits one group's details: its avatar, name, do-not-disturb flag and member grid, plus
 * actions to pull server messages, clear or archive the chat, open file records, and quit or
 * dissolve the group. Everything is keyed off the static groupInfo, which must be set before the
 * activity starts; onCreate copies its id, loads the cached members and the shared session list,
 * then builds the views. Screens started for a result report back through onActivityResult, which
 * re-syncs the cache and rebinds the grid. A push listener, registered in onCreate and removed in
 * onDestroy, closes the screen when a pushed text names this group. Message-changing actions move
 * or edit this group's Conversation in the session list and persist it through messageStore.
 */
package com.ralnozo.sdkdemo.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.customserver.ConfirmPasswordDialog;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.filerecord.FileRecordActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkdemo.group.adapter.FriendListAdapter;
import com.ralnozo.sdkdemo.personal.PersonalInformationChange;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.ImageLoader.ImageCallback;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 群组信息界面
 * 
 */
public class GroupInformationActivity extends BaseActivity {

	// 群组id
	private String groupId = "";

	// 标题
	private TextView titleText;
	// 群组成员人数
	private TextView memberCountText;
	// 是否是群主
	private boolean isOwner = false;
	// 群组成员
	private List<UserInfo> members = new ArrayList<>();

	// 增加成员
	private final int requestAddMembers = 1;
	// 删除成员
	private final int requestDeleteMembers = 2;
	// 变更群昵称
	private final int requestEditName = 11;

	/**
	 * Besides closing the screen, its window token is what finish() uses to hide the soft
	 * keyboard.
	 */
	private ImageView backButton;
	private TextView getMessageText;
	private TextView deleteMessageText;
	private TextView deleteLocalMessageText;
	private TextView fileRecordText;
	private TextView quitText;
	private TextView intercomText;

	private GridView memberGrid;
	private FriendListAdapter memberAdapter;
	/**
	 * Read in onCreate before anything else; if it is null the exception lands in onCreate's catch
	 * and the screen closes at once.
	 */
	public static GroupInfo groupInfo;

	// 是否有数据
	private boolean hasData;
	private RecordDao messageStore;
	/**
	 * Fetched once in onCreate; every handler below searches this list for the group's
	 * Conversation by its integer id.
	 */
	private List<Conversation> sessionList;

	// 设置群昵称
	private RelativeLayout nicknameLayout;
	private TextView nicknameText;

	// 设置群免打扰
	private RelativeLayout notDisturbLayout;
	private ImageView notDisturbImage;

	private ImageView headImage;
	private ImageLoader imageLoader;
	/**
	 * Only onPushText does anything; pushed events and messages are ignored here.
	 */
	private PushListener pushListener = new PushListener() {

		@Override
		public void onPushEvent(PushEvent arg0) {

		}

		@Override
		public void onPushMessage(PushMessage arg0) {

		}

		@Override
		public void onPushText(String message) {
			// Each separator-delimited element is checked on its own: a "1211" element closes the
			// screen when its group id equals groupId, and a "1212" element does so only when the
			// user id it carries is not the current user.
			try {
				// Dropping a leading separator keeps split from yielding an empty leading element.
				String msg = message.replaceFirst("^ぼ∨", "");
				String[] array = msg.split("ぼ∨");
				for (int i = 0; i < array.length; i++) {
					String content = array[i];
					if (content.startsWith("1211")) {
						// The group id is cut from the current element, at the offsets given to
						// substringTrimmed.
						String gid = TextWidthUtils.substringTrimmed(content, 24, 20);
						if (TextUtils.equals(groupId, gid)) {
							// runOnUiThread makes finish run on the UI thread, whichever thread
							// delivers the push.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									finish();
								}
							});
						}
					}else if (content.startsWith("1212")) {
						// Twenty characters after the four-character prefix are read as a user id;
						// when it is the current user's own id, the element is skipped.
						String userid = TextWidthUtils.substringTrimmed(content, 4, 20);
						if (!TextUtils.equals(userid, AccountManager.getInstance().getUserId())) {
							String gid = TextWidthUtils.substringTrimmed(content, 24, 20);
							if (TextUtils.equals(groupId, gid)) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										finish();
									}
								});
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception thrown by one element also skips every element after it.
				e.printStackTrace();
			}
		}

	};
	/**
	 * Used only when the head image has no cached local copy; see GroupHeadLoader.
	 */
	private GroupHeadLoader headLoader = new GroupHeadLoader();
	/**
	 * params[0] must be the URL string the load was started with. The bitmap is applied only while
	 * the view's tag still equals that URL, so a late result from an earlier load can't overwrite
	 * a newer image.
	 */
	private ImageCallback headLoadListener = new ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap imageBitmap, Object... params) {
			if (imageView != null && imageBitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(imageBitmap);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_imformation_activity);
		try {
			groupId = groupInfo.getGroupId();
			sessionList = ChatSessionStore.getSessions();
			messageStore = new RecordDao(this);
			// Paired with the unregister call in onDestroy.
			PushUtil.registerListener(pushListener);
			// 初始化数据
			initData();
			// 初始化界面
			initViews();

			refreshMembers();
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		try {
			if (memberAdapter != null) {
				int countOfRows = 0;
				if (isOwner) {
					countOfRows = (members.size() + 2) / 4;
					if ((members.size() + 2) % 4 != 0) {
						++countOfRows;
					}
				} else {
					countOfRows = (members.size() + 1) / 4;
					if ((members.size() + 1) % 4 != 0) {
						++countOfRows;
					}
				}
				// The dp value is converted to pixels before being set on the layout params.
				memberGrid.getLayoutParams().height = CommonUtil.dpToPx(this, 90 * countOfRows);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		GroupCache.setMembers((List<UserInfo>) null);
		PushUtil.unregisterListener(pushListener);
		super.onDestroy();
	}

	@Override
	public void finish() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(backButton.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestAddMembers:
				try {
					// The member list is taken from GroupCache only after the sync call returns.
					GroupCache.syncGroups(this,null);
					members = GroupCache.getMembers();
					// The adapter is rebuilt around the reloaded list; the grid height is
					// recomputed in the following onResume.
					memberAdapter = new FriendListAdapter(this, members, isOwner);
					memberGrid.setAdapter(memberAdapter);
					titleText.setText("工作组信息" + "(" + members.size() + ")");
					memberCountText.setText("" + members.size());
					setResult(RESULT_OK);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case requestDeleteMembers:
				try {
					GroupCache.syncGroups(this,null);
					members = GroupCache.getMembers();
					memberAdapter = new FriendListAdapter(this, members, isOwner);
					memberGrid.setAdapter(memberAdapter);
					titleText.setText("工作组信息" + "(" + members.size() + ")");
					memberCountText.setText("" + members.size());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case requestEditName:
				try {
					// The new name comes back in the "result" extra of the editor screen opened by
					// the name row.
					updateGroupName(data.getStringExtra("result"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Asks GroupUtil to rename the group. Its callback updates the shown name on the UI thread and
	 * records the returned message in this group's conversation.
	 */
	private void updateGroupName(final String newName) {
		GroupUtil.getInstance(this).renameGroup(newName, groupInfo, new GroupUtil.GroupUpdateCallback() {

			@Override
			public void onGroupUpdated(final GroupInfo group, final MessageInfo message) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The name is set on the GroupInfo passed to the callback, at the same
						// time as the label.
						group.setName(newName);
						nicknameText.setText(newName);
						setResult(RESULT_OK);
					}
				});
				
				// Runs directly on the callback's thread, not through runOnUiThread; false means
				// the message is added in memory but not saved through messageStore.
				saveMessage(message, group, false);
			}
		});
	}

	/**
	 * hasData comes from the "isHasData" extra and later decides whether pulled messages are
	 * appended. isOwner is true only when the group's owner id equals the signed-in user id.
	 */
	private void initData() {
		hasData = getIntent().getBooleanExtra("isHasData", false);
		members = GroupCache.getMembers();
		if (groupInfo.getOwnerId().equals(AccountManager.getInstance().getUserId())) {
			isOwner = true;
		}
	}

	/**
	 * Wires every view and click handler. The head image is shown from its local path when that
	 * copy is cached; otherwise a placeholder is shown and, if a remote image exists, it is
	 * fetched through headLoader.
	 */
	private void initViews() {
		headImage = (ImageView) findViewById(R.id.iv_group_head);
		imageLoader = new ImageLoader(this);
		if (!TextUtils.isEmpty(groupInfo.getHeadImagePath()) && ImageUtil.isCached(groupInfo.getHeadImg(), groupInfo.getHeadImagePath())) {
			// The tag must be set before display so headLoadListener's tag check passes.
			headImage.setTag(groupInfo.getHeadImagePath());
			imageLoader.displayWithFallback(headImage, "", groupInfo.getHeadImagePath(), headLoadListener);
		} else {
			headImage.setImageResource(R.drawable.touxiang);
			if (!TextUtils.isEmpty(groupInfo.getHeadImg())) {
				ImageUtil.loadImage(headImage, groupInfo.getHeadImg(), headLoader);
			}
		}

		// 群组免打扰设置
		notDisturbLayout = (RelativeLayout) findViewById(R.id.group_info_not_disturb);
		// The click flips the flag first, then updates the icon, then sends the new value with the
		// group id to GroupUtil.
		notDisturbLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					groupInfo.setNotDisturb(!groupInfo.isNotDisturb());
					if (groupInfo.isNotDisturb()) {
						notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
					} else {
						notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
					}
					GroupUtil.getInstance(getApplicationContext()).updateSetting(groupInfo.isNotDisturb(), groupInfo.getGroupId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Assigned after the click listener is attached, which works because the listener only
		// reads it when a click happens.
		notDisturbImage = (ImageView) findViewById(R.id.group_info_not_disturb_image);
		if (groupInfo != null) {
			if (groupInfo.isNotDisturb()) {
				notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on);
			} else {
				notDisturbImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off);
			}
		}

		// 修改群昵称
		nicknameLayout = (RelativeLayout) findViewById(R.id.group_info_nickname_relativelayout);
		// Opens the editor prefilled with the current name; its answer returns under
		// requestEditName.
		nicknameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(GroupInformationActivity.this, PersonalInformationChange.class);
				i.putExtra("content", groupInfo.getName());
				i.putExtra("title", "更改名称");
				startActivityForResult(i, requestEditName);
			}
		});
		nicknameText = (TextView) findViewById(R.id.group_info_nickname_textview);
		nicknameText.setText(groupInfo.getName());

		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.title_textview);
		titleText.setText("工作组信息" + "(" + members.size() + ")");
		memberGrid = (GridView) findViewById(R.id.group_gridview);
		// Positions 0 to size-1 are members, position size is the add cell and, for the owner
		// only, size+1 is the delete cell. For example, an owner with 3 members gets 0-2 as
		// profiles, 3 as add and 4 as delete, the same extra cells that onResume counts.
		memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					if (isOwner) {
						// 群主
						if (arg2 == members.size() + 1) {
							// 删除
							Intent i = new Intent(GroupInformationActivity.this, GroupDeleteListActivity.class);
							i.putExtra("groupid", groupInfo.getGroupId());
							startActivityForResult(i, requestDeleteMembers);
						} else if (arg2 == members.size()) {
							// 添加
							Intent i = new Intent(GroupInformationActivity.this, GroupSelectListActivity.class);
							i.putExtra("isAddFriend", true);
							i.putExtra("groupid", groupInfo.getGroupId());
							startActivityForResult(i, requestAddMembers);
						} else {
							openMemberProfile(members.get(arg2).getUserId());
						}
					} else {
						// 非群主
						if (arg2 == members.size()) {
							// 添加
							Intent i = new Intent(GroupInformationActivity.this, GroupSelectListActivity.class);
							i.putExtra("isAddFriend", true);
							i.putExtra("groupid", groupInfo.getGroupId());
							startActivityForResult(i, requestAddMembers);
						} else {
							openMemberProfile(members.get(arg2).getUserId());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		memberCountText = (TextView) findViewById(R.id.group_info_members_count_text);
		memberCountText.setText("" + members.size());

		getMessageText = (TextView) findViewById(R.id.group_info_get_message_text);
		// The listener is a field initialized when the instance is built, so it already exists
		// here.
		getMessageText.setOnClickListener(getMessageClickListener);

		deleteMessageText = (TextView) findViewById(R.id.group_info_delete_message_text);
		// Needs a password confirmation. It then removes the group's messages through GroupUtil
		// and empties the matching conversation's message list, leaving the conversation entry in
		// the list.
		deleteMessageText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new ConfirmPasswordDialog(GroupInformationActivity.this, new ConfirmPasswordDialog.PasswordCallback() {

						@Override
						public void onConfirmed() {
							try {
								GroupUtil.getInstance(getApplicationContext()).removeGroup(groupInfo.getGroupId());
								int index = -1;
								for (int i = 0; i < sessionList.size(); ++i) {
									Conversation sessionInfo = sessionList.get(i);
									// The group id must parse as an int; if it doesn't, the
									// exception is caught and the screen stays open.
									if (sessionInfo.matchesSession(Integer.parseInt(groupInfo.getGroupId()), true)) {
										index = i;
										break;
									}
								}
								if (index >= 0) {
									sessionList.get(index).getMessages().clear();
								}
								setResult(RESULT_OK);
								finish();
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
		});
		// Archives the local records through messageStore with no password prompt, then empties
		// the conversation's messages in memory as above.
		deleteLocalMessageText = (TextView) findViewById(R.id.group_info_delete_local_message_text);
		deleteLocalMessageText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					messageStore.archive(groupInfo.getGroupId(), true);
					int index = -1;
					for (int i = 0; i < sessionList.size(); ++i) {
						Conversation sessionInfo = sessionList.get(i);
						if (sessionInfo.matchesSession(Integer.parseInt(groupInfo.getGroupId()), true)) {
							index = i;
							break;
						}
					}
					if (index >= 0) {
						sessionList.get(index).getMessages().clear();
					}
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The group id travels in the "friendid" extra, with isGroupChat marking it as a group.
		fileRecordText = (TextView) findViewById(R.id.group_info_file_record_text);
		fileRecordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupInformationActivity.this, FileRecordActivity.class);
				intent.putExtra("isGroupChat", true);
				intent.putExtra("friendid", groupInfo.getGroupId());
				startActivity(intent);
			}
		});
		// The label changes only for non-owners; the click handler itself calls dissolveOrQuit
		// either way and leaves the choice to GroupUtil.
		quitText = (TextView) findViewById(R.id.group_info_delete_textview);
		if (!TextUtils.equals(groupInfo.getOwnerId(), AccountManager.getInstance().getUserId())) {
			quitText.setText("退出群组");
		}
		quitText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On completion the caller gets result code 5 rather than RESULT_OK. finish() only
				// schedules closing, so removeSession and the cache removal after it still run.
				GroupUtil.getInstance(getApplicationContext()).dissolveOrQuit(groupInfo, new GroupUtil.DoneCallback() {

					@Override
					public void onDone() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setResult(5);
								finish();
								removeSession();
								GroupCache.removeGroup(groupInfo.getGroupId());
							}
						});
					}
				});
			}
		});
		intercomText = (TextView) findViewById(R.id.detail_info_intercom_text);
		intercomText.setOnClickListener(intercomClickListener);
	}

	/**
	 * Callback for ImageUtil.loadImage. Once the fetched image is cached, its path is saved on
	 * groupInfo so the next initViews takes the cached branch, and the view is tagged and filled
	 * through headLoadListener.
	 */
	public class GroupHeadLoader extends com.ralnozo.sdk.utils.ImageLoader {
		
		@Override
		public void load(String userId, ImageView imageView, String imageUrl) {
			try {
				if (ImageUtil.isCached(groupInfo.getHeadImg(), imageUrl)) {
					groupInfo.setHeadImagePath(imageUrl);
					imageView.setTag(imageUrl);
					imageLoader.displayWithFallback(imageView, "", imageUrl, headLoadListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the delete handlers, which only empty the message list, this removes the whole
	 * conversation for the group from sessionList after the GroupUtil removal.
	 */
	private void removeSession() {
		GroupUtil.getInstance(getApplicationContext()).removeGroup(groupInfo.getGroupId());
		int index = -1;
		for (int i = 0; i < sessionList.size(); ++i) {
			Conversation sessionInfo = sessionList.get(i);
			if (sessionInfo.matchesSession(Integer.parseInt(groupInfo.getGroupId()), true)) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			sessionList.remove(index);
		}
	}

	/**
	 * The first call builds and binds the adapter; later calls only notify it of changes to the
	 * list it already holds.
	 */
	private void refreshMembers() {
		try {
			if (memberAdapter == null) {
				memberAdapter = new FriendListAdapter(this, members, isOwner);
				memberGrid.setAdapter(memberAdapter);
			} else {
				memberAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After password confirmation, asks GroupUtil for the group's records. Each JSON item is
	 * posted to the UI thread and turned into a message, success sets RESULT_OK, and the finish
	 * callback closes the screen.
	 */
	private View.OnClickListener getMessageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				new ConfirmPasswordDialog(GroupInformationActivity.this, new ConfirmPasswordDialog.PasswordCallback() {

					@Override
					public void onConfirmed() {
						GroupUtil.getInstance(getApplicationContext()).loadMembers(groupInfo.getGroupId(), new GroupUtil.JsonItemHandler() {

							@Override
							public void handleItem(final JSONObject json) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Posting keeps every edit to sessionList on the UI
										// thread, the same thread the click handlers use.
										addMessageFromJson(json);
									}
								});
							}
						}, new GroupUtil.CompletionCallback() {

							@Override
							public void onSuccess() {
								setResult(RESULT_OK);
							}

							@Override
							public void onFinish() {
								finish();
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

	// 纯讲话
	private View.OnClickListener intercomClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				CustomServiceListDetail.intercomMode = true;
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Turns one server record into a MessageInfo and adds it to the group's conversation, which is
	 * moved, or created, at the front of sessionList. The required keys use getString, so a
	 * missing one throws; the catch then drops the record. "yuantu" is optional and defaults to
	 * empty.
	 */
	private void addMessageFromJson(JSONObject json) {
		try {
			String userId = json.getString("UserID");
			String messageType = json.getString("Type");
			String messageContent = json.getString("StrText");
			String duration = json.getString("Length");
			String createTime = json.getString("ServerDate");
			String from = json.getString("UserID");
			String reciverId = json.getString("FriendID");
			String oldUrl = "";
			if (json.has("yuantu")) {
				oldUrl = json.getString("yuantu");
			}
			// TimeStmp is read as a long, while ServerDate stays a string.
			long timestamp = json.getLong("TimeStmp");
			boolean isSelf = AccountManager.getInstance().getUserId().equals(from);
			int index = -1;
			for (int i = 0; i < sessionList.size(); ++i) {
				Conversation sessionInfo = sessionList.get(i);
				// The conversation is matched on FriendID, which must parse as an int.
				if (sessionInfo.matchesSession(Integer.parseInt(reciverId), true)) {
					index = i;
					break;
				}
			}
			Conversation sessionInfo = null;
			if (index >= 0) {
				sessionInfo = sessionList.get(index);
				sessionList.remove(index);
			} else {
				sessionInfo = new Conversation(true);
			}
			// Both branches leave the conversation at index 0.
			if (sessionList.size() > 0) {
				sessionList.add(0, sessionInfo);
			} else {
				sessionList.add(sessionInfo);
			}
			// This local groupInfo hides the static field for the rest of the method and is looked
			// up by FriendID in GroupCache.
			GroupInfo groupInfo = GroupCache.findGroup(reciverId);
			if (groupInfo != null) {
				sessionInfo.setHeadImagePath(groupInfo.getHeadImagePath());
				sessionInfo.setHeadImg(groupInfo.getHeadImg());
			}
			sessionInfo.setTitle(groupInfo.getName());
			sessionInfo.setTargetId(Integer.parseInt(reciverId));
			sessionInfo.incrementUnread(getApplicationContext());
			List<MessageInfo> messages = sessionInfo.getMessages();
			// An empty list is replaced too, not only a null one.
			if (messages == null || messages.size() == 0) {
				messages = new ArrayList<MessageInfo>();
			}
			MessageInfo messageInfo = new MessageInfo();
			// 服务端消息类型转换为本地消息类型
			if (messageType.equals("5000")) {
				messageInfo.setType(9);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("5001")) {
				messageInfo.setType(10);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("5002")) {
				messageInfo.setType(11);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0105")) {
				messageInfo.setType(6);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0100")) {
				messageInfo.setType(1);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0315")) {
				messageInfo.setType(100);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0316")) {
				messageInfo.setType(101);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0355")) {
				messageInfo.setType(102);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0356")) {
				messageInfo.setType(103);
				messageInfo.setSourceId(messageContent);
			} else if (messageType.equals("0103")) {
				messageInfo.setType(2);
				messageInfo.setImageUrl(messageContent);
				messageInfo.setLink(oldUrl);
			} else if (messageType.equals("0101")) {
				messageInfo.setType(3);
				messageInfo.setExtra(messageContent);
				messageInfo.setReplyCount(Integer.parseInt(duration));
			} else if (messageType.equals("0108")) {
				messageInfo.setType(31);
				messageInfo.setExtra(messageContent);
				messageInfo.setReplyCount(Integer.parseInt(duration));
			} else if (messageType.equals("0104")) {
				messageInfo.setType(4);
				messageInfo.setProvince(messageContent);
				messageInfo.setFilePath(messageContent);
				messageInfo.setCountry(duration);
			} else if (messageType.equals("0102")) {
				messageInfo.setType(5);
				messageInfo.setRemark(messageContent);
			} else if (messageType.equals("0106")) {
				messageInfo.setType(7);
				messageInfo.setHint(messageContent);
				// Length must hold at least three comma-separated parts, latitude, longitude and a
				// place, with an optional fourth address. For example, "31.2,121.5,Plaza" sets
				// three fields; fewer parts throw and the record is dropped.
				String location[] = duration.split(",");
				messageInfo.setLatitude(Double.parseDouble(location[0]));
				messageInfo.setLongitude(Double.parseDouble(location[1]));
				messageInfo.setLocation(location[2]);
				if (location.length > 3) {
					messageInfo.setAddress(location[3]);
				}
			} else if (messageType.equals("0107")) {
				messageInfo.setType(8);
				messageInfo.setSourceId(messageContent);
				messageInfo.setReply(duration);
			} else if (messageType.equals("0150")) {
				messageInfo.setType(12);
				messageInfo.setSourceId(messageContent);
				messageInfo.setPayload(duration);
			}
			// Every pulled message gets send state 3.
			messageInfo.setSendState(3);
			messageInfo.setSenderId(userId);
			messageInfo.setDate(createTime);
			messageInfo.setTimestamp(timestamp);
			// Enabled is true only when the sender is the current user.
			messageInfo.setEnabled(isSelf);
			// The sender's avatar path and image come from the group's member record, when there
			// is one.
			UserInfo friend = groupInfo.findMember(userId);
			if (friend != null) {
				messageInfo.setFileSuffix(friend.getHeadImagePath());
				messageInfo.setFileName(friend.getHeadImg());
			}
			messageInfo.setToken(json.getString("Token"));
			messageInfo.setSender(json.getString("Remark"));
			// When hasData is true the message is not appended, yet the current message, unread
			// count and save below still happen.
			if (!hasData) {
				messages.add(messageInfo);
			}
			sessionInfo.setMessages(messages);
			sessionInfo.setCurrent(messageInfo);
			// A failed save takes the message back out and undoes the unread increment; the
			// conversation stays at the front of the list.
			if (!messageStore.saveConversation(sessionInfo)) {
				messages.remove(messageInfo);
				sessionInfo.decrementUnread(getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records a message made by a group update in that group's conversation, moving or creating it
	 * at the front of a freshly fetched session list. The message is marked as the current user's
	 * own, disabled, invisible, and given a fresh token. It is persisted only when needToSave is
	 * true; the one call here passes false.
	 */
	private void saveMessage(MessageInfo messageInfo, GroupInfo groupInfo, boolean needToSave) {
		try {
			List<Conversation> sessionList = ChatSessionStore.getSessions();
			int index = -1;
			for (int i = 0; i < sessionList.size(); ++i) {
				Conversation conversation = sessionList.get(i);
				if (conversation.matchesSession(Integer.parseInt(groupInfo.getGroupId()), true)) {
					index = i;
					break;
				}
			}
			Conversation sessionInfo = null;
			if (index >= 0) {
				sessionInfo = sessionList.get(index);
				sessionList.remove(index);
			} else {
				sessionInfo = new Conversation(true);
			}
			if (sessionList.size() > 0) {
				sessionList.add(0, sessionInfo);
			} else {
				sessionList.add(sessionInfo);
			}
			if (groupInfo != null) {
				sessionInfo.setHeadImagePath(groupInfo.getHeadImagePath());
				sessionInfo.setHeadImg(groupInfo.getHeadImg());
			}
			sessionInfo.setTitle(groupInfo.getName());
			sessionInfo.setTargetId(Integer.parseInt(groupInfo.getGroupId()));
			sessionInfo.incrementUnread(getApplicationContext());
			List<MessageInfo> messages = sessionInfo.getMessages();
			if (messages == null) {
				messages = new ArrayList<MessageInfo>();
			}
			messageInfo.setSenderId(AccountManager.getInstance().getUserId());
			messageInfo.setEnabled(false);
			// A random UUID is 36 characters; removing its four dashes leaves a 32-character hex
			// token.
			messageInfo.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
			messageInfo.setVisible(false);
			messages.add(messageInfo);
			sessionInfo.setMessages(messages);
			sessionInfo.setCurrent(messageInfo);
			if (needToSave) {
				if (!messageStore.saveConversation(sessionInfo)) {
					messages.remove(messageInfo);
					sessionInfo.decrementUnread(getApplicationContext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores repeated taps while a profile lookup is in flight; it is cleared only when
	 * onUserInfo runs.
	 */
	private boolean isOpeningProfile = false;

	/**
	 * Fetches the member's details, hands them to the profile screen through its static
	 * currentFriend field, then starts it with isFromListDetail set.
	 */
	private void openMemberProfile(final String memberId) {
		if (!isOpeningProfile) {
			isOpeningProfile = true;
			OtherUtil.getInstance(GroupInformationActivity.this).fetchUserInfo(memberId, new OtherUtil.UserInfoCallback() {

				@Override
				public void onUserInfo(final UserInfo user) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							FriendPersinalInformation.currentFriend = user;
							Intent i = new Intent(GroupInformationActivity.this, FriendPersinalInformation.class);
							i.putExtra("isFromListDetail", true);
							startActivity(i);
							isOpeningProfile = false;
						}
					});
				}
			}, null);
		}
	}
}
