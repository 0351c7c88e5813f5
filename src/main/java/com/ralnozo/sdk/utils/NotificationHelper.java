/*
 * Turns text pushes into call screens, cached conversations and system notifications, using static
 * state only. handlePushMessage splits a payload into items and dispatches each one on its
 * four-character prefix, reading the remaining fields at fixed offsets. Chat items go through
 * handleChatMessage, which fetches the messages. handleIncomingMessage turns each fetched JSON
 * item into a MessageInfo at the front of the shared sessions list. Depending on
 * PushUtil.conversationListShown, the conversation is then either persisted and announced, or only
 * announced. Call items open a ringing screen, or send an automatic reply when a call screen
 * already exists. init must run first, because appContext, chatService and notificationManager are
 * only assigned there.
 */
package com.ralnozo.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.R;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdk.view.JitsiMeetingAtivity;
import com.ralnozo.sdk.view.MultAllDealVideoRequestActivity;
import com.ralnozo.sdk.view.MultDealVideoRequestActivity;
import com.ralnozo.sdk.view.SingleDealAudioRequestActivity;
import com.ralnozo.sdk.view.SingleDealVideoRequestActivity;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ChatCallback;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationHelper {
	
	/**
	 * Assigned in init. The push and notification paths use these without null checks, except
	 * cancelNotifications.
	 */
	private static NotificationManager notificationManager;
	private static RecordDao chatService;
	
	/**
	 * In-memory conversation list, kept most recent first: handleIncomingMessage moves the
	 * matching conversation to index 0, and ChatSessionStore.save persists the whole list.
	 */
	public static List<Conversation> sessions = new ArrayList<Conversation>();
	
    /**
     * Target screens for notification taps. When unset, coworkerActivity and defaultActivity fall
     * back to chatActivity, and showChatNotification posts nothing while chatActivity is null.
     */
    public static Class chatActivity, coworkerActivity, defaultActivity;

	/**
	 * Message and event callbacks do nothing, so only text pushes have any effect.
	 */
	private static PushListener pushListener = new PushListener() {
		@Override
		public void onPushMessage(PushMessage message) {
		}
		@Override
		public void onPushEvent(PushEvent event) {
		}
		@Override
		public void onPushText(String text) {
			handlePushMessage(text);
		}
	};
	
	private static Context appContext;
	
	/**
	 * Must be called before registerPushListener or any push handling. The context is kept for
	 * starting activities and building notifications.
	 */
	public static void init(Context context) {
		appContext = context;
		chatService = new RecordDao(context);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private static CallbackListener callbackListener;
	/**
	 * The listener is called without null checks from handlePushMessage and from the busy-reply
	 * callbacks, so it should be set before pushes arrive.
	 */
	public static void setListener(CallbackListener listener) {
		callbackListener = listener;
	}
	
	/**
	 * After this, each text push is routed to handlePushMessage through pushListener.
	 */
	public static void registerPushListener() {
		PushUtil.registerListener(pushListener);
	}
	
	/**
	 * Each item's first four characters choose the branch. The other fields are read with
	 * TextWidthUtils.substringTrimmed as start and width: 4/20 for the sender, 24/20 for a group
	 * or multi id, 44/32 for a chat id or room name, and 76 to the end for member ids. A single
	 * try wraps the loop, so an exception in one item skips every later item in the same payload.
	 */
	public static void handlePushMessage(String message) {
		try {
			// A push payload may carry several items, each prefixed by the "ぼ∨" separator
			message = message.replaceFirst("^ぼ∨","");
			// Because the leading separator was removed first, a payload holding two items splits
			// into exactly two elements, with no empty first element.
			String[] items = message.split("ぼ∨");
			
			for (int k=0;k<items.length;k++) {
				String item = items[k];
				
				if (item.startsWith("0000")) {
					
				} else if (item.startsWith("1001")) {
					// onNeedLogin only fires while the conversation list is not shown, but the
					// push service is restarted in both cases.
					if (!PushUtil.conversationListShown) {
						callbackListener.onNeedLogin();
					}
					PushUtil.startPushService(appContext);
				} else if (item.startsWith("1100")) {
					if (PushUtil.conversationListShown) {
						// When PushUtil.conversationListShown is set, the session list is rebuilt from scratch
						// for this message.
						sessions = new ArrayList<Conversation>();
					}
					handleChatMessage(item, "1100");
				} else if (item.startsWith("1110")) {
					// Only the requester id is read. The notification is posted from the fetch
					// callback, so it may appear after later items in the payload have been
					// handled.
					final String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
						@Override
						public void onUserInfo(UserInfo userInfo) {
							showCoworkerNotification(userInfo);
						}
					}, null);
				} else if (item.startsWith("1111")) {
					// Plays the default notification sound once, without posting any notification.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(appContext, notification);
					r.play();
				} else if (item.startsWith("1112")) {
				} else if (item.startsWith("1200")) {
					 handleChatMessage(item, "1200");
				} else if (item.startsWith("1210")) {
					GroupCache.groupsStale = true;
				} else if (item.startsWith("1211")) {
					// Here the group id sits at offset 24. The group is archived locally and the
					// group cache is flagged stale so it is reloaded.
					String groupID = TextWidthUtils.substringTrimmed(item, 24, 20);
					chatService.archive(groupID, true);
					GroupCache.groupsStale = true;
				} else if (item.startsWith("1212")) {
					// Unlike 1211, the group is archived only when the user in the item is not the
					// signed-in account.
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					if (!TextUtils.equals(userID, AccountManager.getInstance().getUserId())) {
						String groupID = TextWidthUtils.substringTrimmed(item, 24, 20);
						chatService.archive(groupID, true);
						GroupCache.groupsStale = true;
					}
				} else if (item.startsWith("1310")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					// The room name starts at offset 44, past the unused 20-character field at
					// offset 24.
					String roomName = TextWidthUtils.substringTrimmed(item, 44, 32) ;
					startVideoCall(userID, roomName);
				} else if (item.startsWith("1350")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					String roomName = TextWidthUtils.substringTrimmed(item, 44, 32);
					startAudioCall(userID, roomName);
				} else if (item.startsWith("1410")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					String multID = TextWidthUtils.substringTrimmed(item, 24, 20) ;
					String roomName = TextWidthUtils.substringTrimmed(item, 44, 32) ;
					// The member list runs from offset 76 to the end of the item, so its width is
					// item.length() minus 76.
					String memberids = TextWidthUtils.substringTrimmed(item, 76, item.length()-76);
					startMultiCall(userID, multID, memberids, roomName);
				} else if (item.startsWith("1414")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					String multID = TextWidthUtils.substringTrimmed(item, 24, 20) ;
					String roomName = TextWidthUtils.substringTrimmed(item, 44, 32) ;
					// Unlike 1410, the caller is appended to the member list: members "7,9" with
					// caller "5" give "7,9,5".
					String memberids = TextWidthUtils.substringTrimmed(item, 76, item.length()-76) + "," + userID;
					startMultiCall(userID, multID, memberids, roomName);
				} else if (item.startsWith("1510")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					// 1510 and 1514 carry no multi id, so the room name moves up to offset 24
					// (width 32) and the member list starts at 56.
					String roomName = TextWidthUtils.substringTrimmed(item, 24, 32);
					String memberids = TextWidthUtils.substringTrimmed(item, 56, item.length()-56);
					startMultiAllCall(userID, memberids, roomName);
				} else if (item.startsWith("1514")) {
					String userID = TextWidthUtils.substringTrimmed(item, 4, 20);
					String roomName = TextWidthUtils.substringTrimmed(item, 24, 32);
					String memberids = TextWidthUtils.substringTrimmed(item, 56, item.length()-56) + "," + userID;
					startMultiAllCall(userID, memberids, roomName);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * True if BaseActivity reports any of the five call or meeting screens as existing. The call
	 * handlers use this to choose between an automatic reply and a ringing screen.
	 */
	public static boolean isCallActivityShowing() {
		return BaseActivity.isExistActivity(MultDealVideoRequestActivity.class) || BaseActivity.isExistActivity(SingleDealVideoRequestActivity.class) || 
				BaseActivity.isExistActivity(SingleDealAudioRequestActivity.class) ||
				BaseActivity.isExistActivity(MultAllDealVideoRequestActivity.class) || BaseActivity.isExistActivity(JitsiMeetingAtivity.class);
	}
	
	/**
	 * Handles an incoming one-to-one video call. If a call screen is already up, it answers
	 * automatically with a "0312" push. Otherwise it resolves the caller, from the local friends
	 * or by fetching, and opens SingleDealVideoRequestActivity with the room name.
	 */
	public static void startVideoCall(final String userID, final String roomName) {
		try {
			if (isCallActivityShowing()) {
				// The reply is addressed from the signed-in account to the caller and carries the
				// incoming room name. Once it is sent, the listener's onSendDone runs.
				ImApi.getInstance(appContext).checkVersionAndPush(10, "0312", AccountManager.getInstance().getUserId(), userID, roomName,  null, false, new ChatCallback() {

                    @Override
                    public void callback(MessageInfo msgInfo) {
                        // The reply message is only recorded when ChatSessionStore already holds a
                        // conversation for this caller.
                        Conversation c = ChatSessionStore.getSession(userID, false);
                        if (c != null) {
                            c.getMessages().add(msgInfo);
                        }
                    }
                    @Override
                    public void exit(String message) {
                    }
                    @Override
                    public void onSent() {
                    	callbackListener.onSendDone();
                    }
                });
			} else {
				// A caller missing from the local friends is fetched. If the fetch yields null, no
				// screen is opened.
				final UserInfo friend = ChatHelper.findUser(userID);
				if (friend == null) {
					OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
						@Override
						public void onUserInfo(UserInfo caller) {
							if (caller != null) {
								// The caller is handed over through a static field, set before
								// startActivity so the screen finds it when it starts.
								SingleDealVideoRequestActivity.caller = caller;
								Intent intent = new Intent(appContext, SingleDealVideoRequestActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("roomName", roomName);
								appContext.startActivity(intent);
							}
						}
					}, null);
				}
				else {
					SingleDealVideoRequestActivity.caller = friend;
					Intent intent = new Intent(appContext, SingleDealVideoRequestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("roomName", roomName);
					appContext.startActivity(intent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same flow as startVideoCall, but for audio calls with a "0352" reply. A fetched caller is
	 * first added to the friends and then used even when the fetch returns null.
	 */
	public static void startAudioCall(final String userID, final String roomName) {
		try {
			if (isCallActivityShowing()) {
				ImApi.getInstance(appContext).checkVersionAndPush(11, "0352", AccountManager.getInstance().getUserId(), userID, roomName,  null, false, new ChatCallback() {

                    @Override
                    public void callback(MessageInfo msgInfo) {
                        Conversation c = ChatSessionStore.getSession(userID, false);
                        if (c != null) {
                            c.getMessages().add(msgInfo);
                        }
                    }
                    @Override
                    public void exit(String message) {
                    }
                    @Override
                    public void onSent() {
                    	callbackListener.onSendDone();
                    }
                });
			} else {
				final UserInfo friend = ChatHelper.findUser(userID);
				if (friend == null) {
					OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
						@Override
						public void onUserInfo(UserInfo caller) {
							ChatHelper.addFriend(caller);
							SingleDealAudioRequestActivity.caller = caller;
							Intent intent = new Intent(appContext, SingleDealAudioRequestActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("roomName", roomName);
							appContext.startActivity(intent);
						}
					}, null);
				}
				else {
					SingleDealAudioRequestActivity.caller = friend;
					Intent intent = new Intent(appContext, SingleDealAudioRequestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("roomName", roomName);
					appContext.startActivity(intent);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shared by startMultiCall and ringMultiCall, so a group call can ring from whichever lookup
	 * finishes last. handleChatMessage also writes currentGroup when it loads a group.
	 */
	private static UserInfo currentUser;
	private static GroupInfo currentGroup;
	
	/**
	 * Handles an incoming group video call. The user and group lookups may both be asynchronous,
	 * and each path ends in ringMultiCall, which opens the screen only once both fields are set.
	 */
	private static void startMultiCall(final String userID, final String multId, final String memberids, final String roomName) {
		try {
			if (isCallActivityShowing()) {
				// With a call screen already showing, the group call is answered with a "0412"
				// push carrying the multi id, member list and room name.
				PushUtil.sendMessageDirect("0412", AccountManager.getInstance().getUserId(), "", multId, "", memberids, roomName, false);
			} else {
				currentUser = ChatHelper.findUser(userID);
				// The screen opens once both user and group are known, whichever comes last.
				if (currentUser == null) {
					OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
						@Override
						public void onUserInfo(UserInfo caller) {
							currentUser = caller;
							ringMultiCall(multId, memberids, roomName);
						}
					}, null);
				}
				// If the group is not cached, it is loaded by multi id. The first group returned
				// becomes currentGroup and is added to GroupCache before ringing.
				currentGroup = GroupCache.findGroup(multId);
				if (currentGroup == null) {
					GroupUtil.getInstance(appContext).loadGroups(multId, new GroupUtil.GroupListCallback() {
						@Override
						public void onGroups(final List<GroupInfo> groups) {
							currentGroup = groups.get(0);
							GroupCache.addGroup(currentGroup);
							ringMultiCall(multId, memberids, roomName);
						}
						@Override
						public void onGroup(GroupInfo group) {}
					}, null);
				} else {
					// With the group cached but the user still being fetched, this call finds
					// currentUser null and does nothing; the user callback then rings. With both
					// cached, this is the only ring.
					ringMultiCall(multId, memberids, roomName);
				}
			}
		} catch (Throwable t) {t.printStackTrace();}
	}

	/** Opens the ringing screen of a group video call once its caller and group are known. */
	private static void ringMultiCall(String multId, String memberids, String roomName) {
		// The guard makes the earlier of two asynchronous callbacks a no-op, so the screen opens
		// once the second value arrives.
		if (currentUser != null && currentGroup != null) {
			MultDealVideoRequestActivity.caller = currentUser;
			Intent intent = new Intent(appContext, MultDealVideoRequestActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.putExtra("roomName", roomName);
			intent.putExtra("multID", multId);
			intent.putExtra("memberids", memberids);
			appContext.startActivity(intent);
		}
	}
	
	/**
	 * Group call without a multi id. The busy reply is a "0512" push, and the screen receives only
	 * the room name and member list.
	 */
	private static void startMultiAllCall(final String userID, final String memberids, final String roomName) {
		try {
			if (isCallActivityShowing()) {
				PushUtil.sendMessageDirect("0512", AccountManager.getInstance().getUserId(), "", "", "", memberids, roomName, false);
			} else {
				final UserInfo currentUser = ChatHelper.findUser(userID);
				if (currentUser == null) {
					OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
						@Override
						public void onUserInfo(final UserInfo caller) {
							MultAllDealVideoRequestActivity.caller = caller;
							Intent intent = new Intent(appContext, MultAllDealVideoRequestActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							intent.putExtra("roomName", roomName);
							intent.putExtra("memberids", memberids);
							appContext.startActivity(intent);
						}
					}, null);
				} else {
					MultAllDealVideoRequestActivity.caller = currentUser;
					Intent intent = new Intent(appContext, MultAllDealVideoRequestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.putExtra("roomName", roomName);
					intent.putExtra("memberids", memberids);
					appContext.startActivity(intent);
				}
			}
		} catch (Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * The kind of the last handled chat message; each fetch's callbacks use their own message's.
	 */
	private static boolean isGroupMessage = false;

    /**
     * Reads the sender, group id and chat id from the push item and makes sure the friend or group
     * is known. It then fetches the new messages, passing each JSON item to handleIncomingMessage.
     * The friend or group fetch and the message fetch run independently, and the fetchingUser and
     * groupsStale flags cover the gap in between.
     */
    @SuppressLint("SimpleDateFormat")
	private static void handleChatMessage(String message, final String eventID) {
    	try {

    		String userID = TextWidthUtils.substringTrimmed(message, 4, 20);
    		String groupID = TextWidthUtils.substringTrimmed(message, 24, 20);
    		final String chatID = TextWidthUtils.substringTrimmed(message, 44, 32);
    		// An item without a chat id is dropped before anything is fetched.
    		if (TextUtils.isEmpty(chatID)) {
    			return;
    		}
    		// Only eventID "1200" marks a group message. This local copy is what the fetch
    		// callbacks capture, so each one keeps its own kind even if isGroupMessage changes
    		// later.
    		boolean isGroup = eventID.equals("1200");
    		if (!isGroup) {
    			if (!ChatHelper.isFriend(userID)) {
    				// Set before the fetch and cleared when it answers. While the conversation list is shown,
    				// handleIncomingMessage sends no notification when it is true.
    				ChatHelper.fetchingUser = true;
    				OtherUtil.getInstance(appContext).fetchUserInfo(userID, new OtherUtil.UserInfoCallback() {
    					@Override
    					public void onUserInfo(final UserInfo user) {
    						if (user != null) {
    							ChatHelper.getFriends().add(user);
    						}
    						ChatHelper.fetchingUser = false;
    					}
    				}, null);
    			}
    		} else {
    			if (GroupCache.findGroup(groupID) == null) {
    				// Also suppresses notifications from handleIncomingMessage while the list is shown.
    				GroupCache.groupsStale = true;
    				GroupUtil.getInstance(appContext).loadGroups(groupID, new GroupUtil.GroupListCallback() {
						@Override
						public void onGroups(final List<GroupInfo> groups) {
							currentGroup = groups.get(0);
							if (currentGroup != null) {
								// The loaded group goes straight into GroupCache's list. The
								// message fetch below can run before this callback, so findGroup
								// may still miss this group.
								GroupCache.getGroups().add(currentGroup);
							}
						}
						@Override
						public void onGroup(final GroupInfo group) {}
					}, null);
    			}
    		}

            // Both branches below choose the same way as isGroup, since both come from the same
            // eventID test.
            isGroupMessage =eventID.equals("1200");
    		
    		if (isGroupMessage) {
	    		// Group messages are synced by sender and group id. One-to-one messages below are
	    		// fetched by sender and chat id. In both cases the third argument is the inverse
	    		// of PushUtil.conversationListShown.
	    		GroupUtil.getInstance(appContext).syncMessages(userID, groupID, !PushUtil.conversationListShown, new GroupUtil.DoneCallback() {
	
					@Override
					public void onDone() {
					}
					
				}, new GroupUtil.JsonItemHandler() {
					@Override
					public void handleItem(JSONObject item) {
						handleIncomingMessage(item, isGroup);
					}
				});
    		} else {
    			ChatUtil.getInstance(appContext).fetchMessages(userID, chatID, !PushUtil.conversationListShown, new ChatUtil.ItemCallback() {
	
					@Override
					public void onItem(JSONObject item) {
						handleIncomingMessage(item, isGroup);
					}
					
				}, new ChatUtil.DoneCallback() {
	
					@Override
					public void onDone() {
					}
					
				});
    		}
    		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Converts one fetched JSON message into a MessageInfo, appends it to its conversation and
	 * moves that conversation to the front of sessions. Missing required keys, or a non-numeric
	 * FriendID, throw, and the catch below drops just this message.
	 */
	private static void handleIncomingMessage(JSONObject item, boolean isGroupChat) {
		try {
			String friendID = item.getString("FriendID");
			String userID = item.getString("UserID");
			String typeCode = item.getString("Type");
			String strText = item.getString("StrText");
			String length = item.getString("Length");
			String serverDate = item.getString("ServerDate");
			boolean atUsers = false;
			if (item.has("atUsers")) {
				atUsers = item.getBoolean("atUsers");
			}
			String history = "";
			if (item.has("yuantu")) {
				history = item.getString("yuantu");
			}
			long stamp = item.getLong("TimeStmp");
			
			boolean isMine = false;
			
			// In a group, the message is the signed-in user's own when UserID matches. In a
			// one-to-one chat the check is on FriendID, and the peer is then taken from UserID, so
			// friendID always identifies the other party.
			if (isGroupChat) {
				if (userID.equals(AccountManager.getInstance().getUserId())) {
					isMine = true;
				}
			} else {
				if (friendID.equals(AccountManager.getInstance().getUserId())) {
					isMine = true;
					friendID = userID;
				}
			}
			
			int index = -1;
			Conversation session = null;

			// A linear search for the conversation with this target id and kind. FriendID must
			// parse as an integer here and again at setTargetId.
			for (int i = 0; i < sessions.size(); i++) {
				if (sessions.get(i).matchesSession(Integer.valueOf(friendID), isGroupChat)) {
					index = i;
					break;
				}
			}

			// Example: with sessions [A, B, C] and a message for C, C is removed and reinserted at
			// index 0, giving [C, A, B]. An unknown peer gets a new Conversation, placed at the
			// front as well.
			if (index >= 0) {
				session = sessions.get(index);
				sessions.remove(index);
			} else {
				session = new Conversation(isGroupChat);
			}
			
			if (sessions.size() > 0) {
				sessions.add(0, session);
			} else {
				sessions.add(session);
			}
			
			// Title, avatar and, for groups, the mute flag are refreshed on every message. A peer
			// missing from the caches keeps whatever the conversation already had.
			if (isGroupChat) {
				GroupInfo group = GroupCache.findGroup(friendID);
				if (group != null) {
					session.setMuted(group.isNotDisturb());
					session.setHeadImg(group.getHeadImg());
					session.setTitle(group.getName());
					session.setHeadImagePath(group.getHeadImagePath());
				}
			} else {
				UserInfo user = ChatHelper.findUser(friendID);
				if (user != null) {
					session.setHeadImg(user.getHeadImg());
					session.setTitle(user.getNickname());
					session.setHeadImagePath(user.getHeadImagePath());
				}
			}
			
			session.setTargetId(Integer.valueOf(friendID));
			
			// A conversation without a message list gets a new one, which setMessages attaches
			// below.
			List<MessageInfo> messages = session.getMessages();
			if (messages == null) {
				messages = new ArrayList<MessageInfo>();
			}
			
			// Maps the server type code to a local message type and fills the fields that type
			// uses. A code not listed here sets no type-specific field.
			MessageInfo chat = new MessageInfo();
			if (typeCode.equals("5000")) {
				chat.setType(9);
				chat.setSourceId(strText);
			} else if (typeCode.equals("5001")) {
				chat.setType(10);
				chat.setSourceId(strText);
			} else if (typeCode.equals("5002")) {
				chat.setType(11);
				chat.setSourceId(strText);
			} else if (typeCode.equals("0105")) {
				chat.setType(6);
				chat.setSourceId(strText);
			} else if (typeCode.equals("0100")) {
				chat.setType(1);
				chat.setSourceId(strText);
			} else if (typeCode.equals("0315")) {
				chat.setType(100);
				chat.setSourceId(strText);
			} else if (typeCode.equals("0316") ) {
				chat.setType(101);
				chat.setSourceId(strText);
			} else if (typeCode.equals("0355")) {
	        	chat.setType(102);
	        	chat.setSourceId(strText);
	        } else if (typeCode.equals("0356")) {
	        	chat.setType(103);
	        	chat.setSourceId(strText);
	        } else if (typeCode.equals("0103")) {
				chat.setType(2);
				chat.setImageUrl(strText);
				chat.setLink(history);
			} else if (typeCode.equals("0101")) {
				chat.setType(3);
				chat.setExtra(strText);
				// For voice messages the Length field must parse as an integer, or the whole
				// message is dropped by the catch.
				chat.setReplyCount(Integer.valueOf(length));
			} else if (typeCode.equals("0108")) {
				chat.setType(31);
				chat.setExtra(strText);
				chat.setReplyCount(Integer.valueOf(length));
			} else if (typeCode.equals("0104")) {
				// A 0104 item is shown as an image when its text contains jpg, png, jpeg or gif.
				// Example: "a.png" becomes type 2 with an image URL, while "a.pdf" becomes a type
				// 4 file.
				if (strText.contains("jpg") || strText.contains("png")
						|| strText.contains("jpeg")
						|| strText.contains("gif")) {
					chat.setType(2);
					chat.setImageUrl(strText);
					chat.setLink(history);
				} else {
					chat.setType(4);
					chat.setProvince(strText);
					chat.setFilePath(strText);
					chat.setCountry(length);
				}
			} else if (typeCode.equals("0102")) {
				chat.setType(5);
				chat.setRemark(strText);
			} else if (typeCode.equals("0106")) {
				chat.setType(7);
				chat.setHint(strText);
				// Length holds comma-separated latitude, longitude, location and an optional
				// address. Example: "31.2,121.5,Home" sets those three and no address. Fewer than
				// three parts throw and drop the message.
				String[] arrString = length.split(",");
				chat.setLatitude(Double.valueOf(arrString[0]));
				chat.setLongitude(Double.valueOf(arrString[1]));
				chat.setLocation(arrString[2]);
				if (arrString.length > 3) {
					chat.setAddress(arrString[3]);
				}
			} else if (typeCode.equals("0107")) {
				chat.setType(8);
				chat.setSourceId(strText);
				chat.setReply(length);
			} else if (typeCode.equals("0150")) {
				chat.setType(12);
				chat.setSourceId(strText);
				chat.setPayload(length);
			}
			
			// In a group the sender is the author in UserID. In a one-to-one chat it is the peer
			// resolved above.
			if (isGroupChat) {
				chat.setSenderId(userID);
			} else {
				chat.setSenderId(friendID);
			}
			
			chat.setDate(serverDate);
			chat.setTimestamp(stamp);
			
			// Own messages are marked sent and visible. Messages from others stay hidden and raise
			// the unread count. The notification methods read the enabled flag to skip the user's
			// own messages.
			chat.setEnabled(isMine);
			if (isMine) {
				chat.setSendState(3);
				chat.setVisible(true);
			} else {
				chat.setVisible(false);
				session.incrementUnread(appContext);
			}
			
			// A group message whose group id equals the signed-in user id is also treated as the
			// user's own.
			if (isGroupChat && friendID.equals(AccountManager.getInstance().getUserId())) {
				chat.setEnabled(true);
				chat.setSenderId(AccountManager.getInstance().getUserId());
			}

			// The avatar comes from the group member who wrote the message, or in one-to-one chats
			// from the conversation's image.
			if (isGroupChat) {
				GroupInfo group = GroupCache.findGroup(friendID);
				if (group != null) {
					UserInfo user = group.findMember(userID);
					if (user != null) {
						chat.setFileName(user.getHeadImg());
					}
				}
			} else {
				chat.setFileName(session.getHeadImg());
			}
			
			chat.setToken(item.getString("Token"));
			chat.setSender(item.getString("Remark"));
			
            messages.add(chat);

			session.setMessages(messages);
			session.setCurrent(chat);
			
			// While the conversation list is not shown, the message is saved to the database. If
			// the save fails, the message and its unread increment are rolled back, but the
			// conversation stays at the front of the in-memory list.
			if (!PushUtil.conversationListShown) {
				if (!chatService.saveConversation(session)) {
					messages.remove(chat);
					session.decrementUnread(appContext);
				}
			
				PushUtil.getInstance(appContext);
				PushUtil.showNotification(appContext, 0, null);
				
				// The full session list is persisted before the notification is posted.
				ChatSessionStore.save(sessions);
				
				showChatNotification(session, atUsers);
			} else {
				// With the screen on, no notification is posted when the peer equals
				// PushUtil.lastMessage.
				if (BaseActivity.isScreenOn) {
					if (friendID.equals(PushUtil.lastMessage)) {
						return;
					}
				}
				
				// 正在保存好友数据时不要通知
				if (ChatHelper.fetchingUser) return;
				
				// 正在保存群组数据时不要通知
				if (GroupCache.groupsStale) return;
				
				showGroupNotification(session, atUsers);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the text of the newest message and posts it under id 1001, opening chatActivity with
	 * the conversation's target, title and kind. It does nothing when the conversation is muted
	 * and the user was not mentioned, when the newest message is the user's own, or when
	 * chatActivity is unset.
	 */
	private static void showChatNotification(Conversation session, boolean atUsers) {
		try {
			if (session.isMuted()&&!atUsers) {
				return;
			}
			String chat_content = "";
			// With no messages, the text stays empty but the notification is still posted.
			List<MessageInfo> chats = session.getMessages();
			if (chats != null && chats.size() > 0) {
				MessageInfo chat = chats.get(chats.size() - 1);
				if (chat.isEnabled()) {
					// 如果是自己发的消息，不要提示
					return;
				}
				
				// Plain text, payload and call-record types show their stored text. Media and
				// location types show fixed bracketed labels, and unlisted types fall back to the
				// source id.
				switch (chat.getType()) {
				case 1:
				case 12:
                case 100:
                case 101:
                case 102:
                case 103:
					chat_content = chat.getSourceId();
					break;
				case 2:
					chat_content = "[图片]";
					break;
				case 3:
				case 31:
					chat_content = "[语音]";
					break;
				case 4:
					// File messages are labelled by the value of getOwner: an image extension
					// gives the image label, "mp4" the video label, and anything else the file
					// label.
					if (TextUtils.equals(chat.getOwner(), "jpg") ||
							TextUtils.equals(chat.getOwner(), "png") ||
							TextUtils.equals(chat.getOwner(), "jpeg") ||
							TextUtils.equals(chat.getOwner(), "gif")) {
						chat_content = "[图片]";
					} else if (TextUtils.equals(chat.getOwner(), "mp4")) {
						chat_content = "[视频]";
					} else {
						chat_content = "[文件]";
					}
					break;
				case 5:
					chat_content = "[视频]";
					break;
				case 7:
					chat_content = "[位置]";
					break;
				case 8:
					chat_content = "[链接]";
					break;
				default:
					chat_content = chat.getSourceId();
					break;
				}
			}

            if (chatActivity != null) {
                Intent intent = new Intent(appContext, chatActivity);
                intent.putExtra("userid", session.getTargetId());
                intent.putExtra("toNickName", session.getTitle());
                intent.putExtra("isGroupChat", session.isGroup());
                intent.putExtra("isFromNotify", true);

                // With request code 0 and FLAG_CANCEL_CURRENT, each notification replaces the
                // previous pending intent, so only the latest extras are delivered.
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, createChannel(appContext));
                mBuilder.setAutoCancel(true);
                if (TextUtils.isEmpty(session.getTitle())) {
                    mBuilder.setContentTitle((CharSequence) "新消息");
                } else {
                    mBuilder.setContentTitle((CharSequence) session.getTitle());
                }
                mBuilder.setContentText(chat_content);
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                if (NotificationSettings.isNoticeEnabled(appContext)) {
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
                mBuilder.setSmallIcon(R.drawable.ic_launcher);
                Notification noti = mBuilder.build();
                PushUtil.showNotification(appContext, 0, noti);
                // This method, showGroupNotification and showCoworkerNotification all use id 1001,
                // so a new notification replaces the one already shown.
                notificationManager.notify(1001, noti);
            }
		} catch (Throwable t) {t.printStackTrace();}
	}
	
	public static int pendingCount = 0;
	/**
	 * Used from handleIncomingMessage while the conversation list is shown. The text is built as
	 * in showChatNotification, but the tap target is defaultActivity (falling back to
	 * chatActivity), the title is not defaulted, and PushUtil.showNotification receives 1 instead
	 * of 0.
	 */
	private static void showGroupNotification(Conversation session, boolean atUsers) {
		try {
			if (session.isMuted()&&!atUsers) {
				return;
			}
			String chat_content = "";
			List<MessageInfo> chats = session.getMessages();
			if (chats != null && chats.size() > 0) {
				MessageInfo chat = chats.get(chats.size() - 1);
				
				if (chat.isEnabled()) {
					// 如果是自己发的消息，不要提示
					return;
				}
				
				switch (chat.getType()) {
				case 1:
				case 12:
                case 100:
                case 101:
				case 102:
				case 103:
					chat_content = chat.getSourceId();
					break;
				case 2:
					chat_content = "[图片]";
					break;
				case 3:
				case 31:
					chat_content = "[语音]";
					break;
				case 4:
					if (TextUtils.equals(chat.getOwner(), "jpg") ||
							TextUtils.equals(chat.getOwner(), "png") ||
							TextUtils.equals(chat.getOwner(), "jpeg") ||
							TextUtils.equals(chat.getOwner(), "gif")) {
						chat_content = "[图片]";
					} else if (TextUtils.equals(chat.getOwner(), "mp4")) {
						chat_content = "[视频]";
					} else {
						chat_content = "[文件]";
					}
					break;
				case 5:
					chat_content = "[视频]";
					break;
				case 7:
					chat_content = "[位置]";
					break;
				case 8:
					chat_content = "[链接]";
					break;
				default:
					chat_content = chat.getSourceId();
					break;
				}
			}

            // The fallback is written back into the static field, so it persists for later calls.
            if (defaultActivity == null) defaultActivity = chatActivity;
			Intent intent = new Intent(appContext, defaultActivity);
            intent.putExtra("userid", session.getTargetId());
            intent.putExtra("toNickName", session.getTitle());
            intent.putExtra("isGroupChat", session.isGroup());
            intent.putExtra("isFromNotify", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, createChannel(appContext));

			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentTitle((CharSequence) session.getTitle());
			mBuilder.setContentText(chat_content);
			mBuilder.setContentIntent(pendingIntent);

            if (NotificationSettings.isNoticeEnabled(appContext)) {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
			Notification noti = mBuilder.build();

			PushUtil.showNotification(appContext, 1, noti);
            notificationManager.notify(1001, noti);
		} catch (Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * Posts a request notification naming the requester's nickname. The tap opens
	 * coworkerActivity, or chatActivity when unset, with only the isFromNotify extra.
	 */
	private static void showCoworkerNotification(UserInfo userInfo) {
		try {
            if (coworkerActivity == null) {
                coworkerActivity = chatActivity;
            }
            Intent intent = new Intent(appContext, coworkerActivity);
            intent.putExtra("isFromNotify", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, createChannel(appContext));
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle((CharSequence) appContext.getResources().getString(R.string.app_name));
            mBuilder.setContentText(userInfo.getNickname()+"请求添加你为同事");
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (NotificationSettings.isNoticeEnabled(appContext)) {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            Notification noti = mBuilder.build();
			// The same id 1001 as chat notifications, so this replaces any chat notification that
			// is showing.
			notificationManager.notify(1001, noti);
		} catch (Throwable t) {t.printStackTrace();}
	}
	
	/**
	 * Removes every notification this app has posted through the manager. Before init it does
	 * nothing.
	 */
	public static void cancelNotifications() {
		try {
			if (notificationManager != null) {
                notificationManager.cancelAll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Returns the channel id used by every builder in this helper. On Android O and later it also
     * registers the channel with lights and vibration.
     */
    public static String createChannel(Context context) {
        NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Channels exist only from Android O on. On older versions the compat builder ignores the
        // id, so the same string is returned without registering anything.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String channelId = "channel_01";
            String channelName = "channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =new NotificationChannel(channelId,channelName,importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Android reads this array as alternating wait and vibrate durations in milliseconds:
            // wait 0, vibrate 1000, wait 0, vibrate 1000.
            long[] pattern = {0,1000,0,1000};
            channel.setVibrationPattern(pattern);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        }
        else
            return "channel_01";
    }
	
	/**
	 * onNeedLogin is called for "1001" items unless PushUtil.conversationListShown is set. onSendDone is called
	 * after an automatic busy reply is sent.
	 */
	public interface CallbackListener {
		public void onNeedLogin();
		public void onSendDone();
	}
}
