/*
 * Keeps an in-memory list of recent conversations behind a ListView. The list is seeded from
 * RecordDao, written back through ChatSessionStore after edits, and redrawn by posting to the
 * handler. Push text from PushUtil is split into entries, and each entry's four-character prefix
 * decides what happens: refresh the friend list, fetch new messages, drop a group session, purge
 * one message, or forward a notice to the static listener. Every fetched JSON item passes through
 * handleIncomingMessage, which moves or creates the matching conversation at the head of the list
 * and saves the new message with RecordDao. refresh reloads the sessions from the store, adds the
 * group assistant entry and fills titles and images from the user and group caches; it may then
 * chain a remote chat load into a group load.
 */
package com.ralnozo.sdkdemo.customserver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.AssistantMessage;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.AssistantCache;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.utils.ChatUtil;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.group.assistant.GroupAssistantListActivity;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.PrefsStore;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 最近联系人列表
 */
public class CustomServiceListView extends View {
    /**
     * Callbacks raised through the static listener field. Every call site checks the field for
     * null first. onRefresh is always passed an empty string, and onSessionUpdated receives null
     * once a remote load has finished.
     */
    public interface CustomServiceListener {
        public void onMessageAdded(Conversation session, MessageInfo message);
        public void onSessionUpdated(Conversation session);
        public void onSessionDeleted(String sessionId);
        public void onStatusChanged(int userId, String status);
        public void onNoticeReceived(String target, String notice);
        public void onRevokeReceived(String target, String message);
        public void onStateChanged(boolean typing, String target);
        public void onRefresh(String platformId);
    }

    /**
     * Sorted with pinned conversations first, then by newest last message. handleIncomingMessage
     * inserts at index 0. The reference is replaced in initViews by recordDao.queryAll and in
     * refresh by ChatSessionStore.getSessions.
     */
    private List<Conversation> sessions = new ArrayList<>();
    private ListView listView;
    private CustomServiceAdapter customServiceAdapter;
    private Context context;
    public View contentView;
    private TextView textViewNo;
    private RecordDao recordDao;
    private View headerView;
    /**
     * While true, the error header occupies list position 0, so click and long-click positions are
     * reduced by one before they index sessions.
     */
    private boolean headerVisible = false;
    private String userId;
    private PrefsStore preferences;
    /**
     * Set only after both the chat and the group remote loads have succeeded; from then on every
     * refresh starts another remote load.
     */
    private boolean reloadPending = false;
    
    
    /**
     * Static, so it is shared by all instances and receives the events of whichever list raises
     * them.
     */
    public static CustomServiceListener listener = null;

    public CustomServiceListView(Context context) {
        super(context);
        this.context = context;
        // The list and the empty-state text live in contentView, not in this View. The header is
        // inflated separately so setHeaderVisible can add it to the ListView and remove it again.
        contentView = LayoutInflater.from(context).inflate(
                R.layout.custom_service_list_layout, null);
        headerView = LayoutInflater.from(context).inflate(
                R.layout.custom_list_error_net_head, null);
        recordDao = new RecordDao(context);
        // the group assistant's records kept by earlier runs, which refresh shows as an entry
        AssistantCache.loadAssistants(context);
        // initViews must run first: it fills sessions from recordDao, and loadChats then passes
        // that list to pruneMessages.
        initViews();
        loadChats();
    }

    private void initViews() {
        // Captured once at construction; the push handlers and handleIncomingMessage ask
        // AccountManager again rather than reading this field.
        userId = AccountManager.getInstance().getUserId();
        listView = (ListView) contentView.findViewById(R.id.custom_service_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        textViewNo = (TextView) contentView.findViewById(R.id.textViewNo);
        // Paired with unregisterPushListener; until that call, pushListener keeps receiving push
        // text for this instance.
        PushUtil.registerListener(pushListener);
        sessions = recordDao.queryAll();
        // Putting the database list into the store means ChatSessionStore.getSessions in refresh
        // and loadGroupAssistantMessage start from the same conversations.
        ChatSessionStore.save(sessions);
        // Preferences file "sp". The item click resets a per-conversation boolean in it, keyed by
        // the target id as a string.
        preferences = PrefsStore.getInstance(context, "sp");
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * GET_MESSAGE_LIST runs refreshList, which also creates or notifies the adapter. REFRESH_LIST
     * only re-sorts and updates the badge and the empty text, without touching the adapter.
     */
    private final static int GET_MESSAGE_LIST = 0;
    private final static int REFRESH_LIST = 1;

    /**
     * A Handler built with no Looper argument uses the constructing thread's Looper, so callbacks
     * that post here have their list updates run on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case GET_MESSAGE_LIST:// 刷新列表
                refreshList();
                break;
            case REFRESH_LIST:
                try {
                    ChatSessionStore.refreshState(context);
                    Collections.sort(sessions, sessionComparator);
                    ((MainActivity)context).updateUnreadBadge(sessions);
                    if (sessions.size() == 0) {
                        textViewNo.setVisibility(View.VISIBLE);
                    } else {
                    	textViewNo.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            try {
                // Example: with the header shown, tapping row 3 opens sessions.get(2); tapping row
                // 0 does nothing.
                int position = arg2;
                if (headerVisible) {
                    if (position == 0) {// 点击的是HeaderView
                        return;
                    }
                    position--;// 因为有headView,所以要减1
                }

                // All chat notifications are cancelled before either screen opens.
                NotificationHelper.cancelNotifications();
                Conversation conversation = sessions.get(position);
                // The unread count is cleared in both branches, but only the ordinary-chat branch
                // saves the list to the store and posts REFRESH_LIST.
                conversation.setUnreadCount(0);
                // Type 2 marks the group assistant entry built by loadGroupAssistantMessage, which
                // opens its own list screen instead of a chat.
                if (conversation.getType() == 2) {
                	Intent intent = new Intent(context, GroupAssistantListActivity.class);
                    context.startActivity(intent);
                } else {
                	// Clears the per-target boolean, for example key "42" for target 42, before
                	// the chat opens.
                	preferences.putBoolean("" + conversation.getTargetId(), false);
                	if (conversation.getCurrent() != null) {
                		conversation.getCurrent().setSelected(false);
                	}
                    ChatSessionStore.save(sessions);
                    Intent intent = new Intent(context, CustomServiceListDetail.class);
                    // CustomServiceListDetail receives the target id, the title, the group flag
                    // and the head image under these extra keys.
                    intent.putExtra("userid", sessions.get(position).getTargetId());
                    intent.putExtra("toNickName", sessions.get(position).getTitle());
                    intent.putExtra("isGroupChat", sessions.get(position).isGroup());
                    intent.putExtra("groupHeadImg", conversation.getHeadImg());
                    context.startActivity(intent);

                    // Re-sorts after the unread reset so the badge reflects the cleared count.
                    handler.sendEmptyMessage(REFRESH_LIST);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true when the press is handled, including a press on the header, which opens no
     * dialog. If anything throws before the dialog is shown, it returns false.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            boolean consumed = false;
            try {
                if (position == 0 && headerVisible) {
                    consumed = true;
                } else {
                    int actualIndex = position;
                    if (headerVisible) {
                        actualIndex = position - 1;
                    }
                    // Captured as final so the delete and pin callbacks act on this object even if
                    // the list is re-sorted or replaced while the dialog is open.
                    final Conversation conversation = sessions.get(actualIndex);
                    new ConversationLongClickDialog(context, new ConversationMenuListener() {
                        
                        @Override
                        public void onDelete() {
                            try {
                                // The conversation pressed is deleted, wherever the list has moved
                                // it since.
                                // Deleting the assistant entry empties and persists the assistant
                                // cache. loadGroupAssistantMessage only rebuilds the entry when
                                // that cache is non-empty, so it does not come back on the next
                                // refresh.
                                if (conversation.getType() == 2) {
                                	AssistantCache.getAssistants().clear();
                                    AssistantCache.saveAssistants(context);
                                } else {
                                    // Ordinary conversations are archived in RecordDao by the
                                    // target id string plus the group flag.
                                    recordDao.archive(""+conversation.getTargetId(), conversation.isGroup());
                                }
                                // Removed by object reference, so the current position of the
                                // conversation does not matter.
                                sessions.remove(conversation);
                                ChatSessionStore.save(sessions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Posted outside the try, so the list is redrawn even when the
                            // deletion threw.
                            handler.sendEmptyMessage(GET_MESSAGE_LIST);
                        }
                        @Override
                        public void onSetTop(boolean setTop) {
                            if (setTop) {
                            	// The pin key joins the target id and the group flag. For example,
                            	// target 42 in a group gives "42true" and a one-to-one chat with
                            	// 42 gives "42false".
                            	ChatSessionStore.pin(context, ""+conversation.getTargetId()+conversation.isGroup());
                            } else {
                            	ChatSessionStore.unpin(context, ""+conversation.getTargetId()+conversation.isGroup());
                            }
                            // hasMore carries the pin state in memory; sessionComparator places
                            // conversations with hasMore set ahead of the rest.
                            conversation.setHasMore(setTop);
                            handler.sendEmptyMessage(GET_MESSAGE_LIST);
                        }
                    }, conversation).show();

                    consumed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return consumed;
        }
    };

    /**
     * Pinned conversations go first. Among equals, newer last-message timestamps come first: with
     * last timestamps 200 and 100 it returns -1, so the first stays ahead. It returns 0 when
     * either list is empty or when anything throws, for example on a null message list.
     */
    private Comparator<Conversation> sessionComparator = new Comparator<Conversation>() {

        @Override
        public int compare(Conversation lhs, Conversation rhs) {
            int i = 0;
            try {
                if (lhs.isHasMore() && !rhs.isHasMore()) {
                    i = -1;
                } else if (!lhs.isHasMore() && rhs.isHasMore()) {
                    i = 1;
                } else if (lhs.getMessages().size() > 0 && rhs.getMessages().size() > 0) {
                    MessageInfo message = lhs.getMessages().get(lhs.getMessages().size() - 1);
                    MessageInfo message2 = rhs.getMessages().get(rhs.getMessages().size() - 1);

                    long a = message.getTimestamp();
                    long b = message2.getTimestamp();
                    i = a == b ? 0 : (a > b ? -1 : 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i;
        }

    };

    /**
     * Ascending by String.compareTo on the message dates; a null date throws and the pair is
     * treated as equal.
     */
    private Comparator<MessageInfo> messageComparator = new Comparator<MessageInfo>() {

        @Override
        public int compare(MessageInfo lhs, MessageInfo rhs) {
            int i = 0;
            try {
                String a = lhs.getDate();
                String b = rhs.getDate();
                i = a.compareTo(b);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return i;
        }

    };

    /**
     * Each flag is only ever set to true in the shown code, so once both loads have succeeded,
     * every later onFinish sets reloadPending again.
     */
    boolean chatLoaded = false;
    boolean groupLoaded = false;

    /**
     * Trims the messages held by the database sessions. The completion callback then posts
     * GET_MESSAGE_LIST, whose first run creates the adapter.
     */
    private void loadChats() {
        try {
        	ChatUtil.getInstance(context).pruneMessages(sessions, new ChatUtil.DoneCallback() {
				
				@Override
				public void onDone() {
					handler.sendEmptyMessage(GET_MESSAGE_LIST);
				}
			});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks for an existing type-2 entry in the store's list and reuses it, or else starts a new
     * one-to-one Conversation. The entry is filled only when the assistant cache holds records,
     * and only a new entry is appended to sessions.
     */
    private void loadGroupAssistantMessage() {
    	int index = 0;
    	List<Conversation> existingSessions = ChatSessionStore.getSessions();
    	Conversation session = new Conversation(false);
    	if (existingSessions != null && existingSessions.size() > 0) {
    		for (int i = 0; i < existingSessions.size(); i++) {
    			if (existingSessions.get(i).getType() == 2) {
    				session = existingSessions.get(i);
    				// index acts as a found flag: 1 means the entry already sits in the list and
    				// must not be added a second time.
    				index = 1;
    				break;
    			}
    		}
    		
    	}
        List<AssistantMessage> assistantMessages = AssistantCache.getAssistants();
        if (assistantMessages != null && assistantMessages.size() != 0) {
           // Only the newest assistant record is shown. It becomes the entry's single message,
           // replacing any earlier message list.
           AssistantMessage message = assistantMessages.get(assistantMessages.size() - 1);
           session.setType(2);
           session.setTitle("群发助手");
           List<MessageInfo> messages = new ArrayList<>();
           MessageInfo messageInfo = new MessageInfo();
           messageInfo.setDate(message.getDate());
           messageInfo.setTimestamp(message.getTimeStamp());
           // An image URL makes the message type 2 and a voice URL type 3. Otherwise it is type 1
           // with the record's text as sourceId.
           if (!TextUtils.isEmpty(message.getServerImageUrl())) {
            messageInfo.setType(2);
           } else if (!TextUtils.isEmpty(message.getServerVoiceUrl())) {
            messageInfo.setType(3);
           } else {
            messageInfo.setType(1);
            messageInfo.setSourceId(message.getContent());
           }
           messages.add(messageInfo);
           session.setMessages(messages);
           if (index == 0) {
        	   sessions.add(session);
           }
        } 
    }

    /**
     * synchronized on this instance, so two refresh calls cannot interleave. showLoad both forces
     * the store reload in syncSessionInfo and notifies the listener.
     */
    public synchronized void refresh(boolean showLoad) {
        try {
            // From here on, sessions and the store share one list object, which is what
            // loadGroupAssistantMessage searches.
            sessions = ChatSessionStore.getSessions();
            
            loadGroupAssistantMessage();
            syncSessionInfo(showLoad);

            if (showLoad && listener != null) {
                listener.onRefresh("");
            }
            
            // A remote load runs after a completed full load, or while the store still has a sync
            // pending. The pending case is skipped while ChatHelper.friendsStale or
            // GroupCache.groupsStale is set, which unknown senders and several push entries do.
            if (reloadPending || (ChatSessionStore.syncPending && !ChatHelper.friendsStale && !GroupCache.groupsStale)) {
            	loadRemoteSessions();
            }
            
            // Persists the store after the assistant entry and the cache details have been
            // applied.
            ChatSessionStore.persist(context);
            
            handler.sendEmptyMessage(GET_MESSAGE_LIST);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the value changes, so the header is never added twice and the position offset
     * in the click handlers stays at one.
     */
    public void setHeaderVisible(boolean headerVisible) {
        try {
            if (this.headerVisible != headerVisible) {
                this.headerVisible = headerVisible;
                if (headerVisible) {
                    listView.addHeaderView(headerView);
                } else {
                    listView.removeHeaderView(headerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * With needReload set, the store is reloaded and every conversation is refreshed; otherwise
	 * only those missing a head image path or head image are. Group entries take their name and
	 * images from GroupCache and each message takes its sender's images. One-to-one entries take
	 * them from ChatHelper.
	 */
	private void syncSessionInfo(boolean needReload) {
		try {
      	  if (needReload) {
      		  ChatSessionStore.load(context);
      	  }
          // 更新用户或群信息
          for (int i = 0; i < sessions.size(); i++) {
              Conversation session = sessions.get(i);
              if (TextUtils.isEmpty(session.getHeadImagePath()) || TextUtils.isEmpty(session.getHeadImg()) || needReload) {
            	  if (session.isGroup()) {
            		  GroupInfo group = GroupCache.findGroup(""+session.getTargetId());
            		  if (group != null) {
            			  session.setTitle(group.getName());
            			  session.setHeadImagePath(group.getHeadImagePath());
            			  session.setHeadImg(group.getHeadImg());
            			  
            			  List<MessageInfo> messages = session.getMessages();
            			  for (int j = 0; j < messages.size(); j++) {
            				  MessageInfo messageInfo = messages.get(j);
            				  if (group != null) {
                                  // A sender who is not a member leaves that message's images
                                  // unchanged.
                                  UserInfo userInfo = group.findMember(messageInfo.getSenderId());
                                  if (userInfo != null) {
                                	  messageInfo.setFileSuffix(userInfo.getHeadImagePath());
                                	  messageInfo.setFileName(userInfo.getHeadImg());
                                  }
                              }
            			  }
            			 
						}
            	  } else {
	                  UserInfo user = ChatHelper.findUser(""+session.getTargetId());
	                  if (user != null) {
		                  session.setTitle(user.getNickname());
	                  	  session.setHeadImagePath(user.getHeadImagePath());
	                  	  session.setHeadImg(user.getHeadImg());
	                  }
	                  
	                  List<MessageInfo> messages = session.getMessages();
      			      for (int j = 0; j < messages.size(); j++) {
      				    MessageInfo messageInfo = messages.get(j);
		                // Every message in a one-to-one chat copies the conversation's image path
		                // into fileSuffix and its image into fileName, even when the user lookup
		                // found nothing.
		                messageInfo.setFileSuffix(session.getHeadImagePath());
		                messageInfo.setFileName(session.getHeadImg());
      			      }
            	  }
              }
          }
          
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Replays the store's latest message. Stored push data goes to handlePushMessage; otherwise
     * type 100 starts a video call and type 102 an audio call for its sender and country. The
     * pending state is cleared afterwards unless something threw.
     */
    private void showLatestNotice() {
    	try {
    		MessageInfo latestMessage = ChatSessionStore.getLatestMessage();
    		if (latestMessage != null) {
    			String data = latestMessage.getPushData();
    			if (!TextUtils.isEmpty(data)) {
					NotificationHelper.handlePushMessage(data);
				} else {
					if (latestMessage.getType() == 100) {
						NotificationHelper.startVideoCall(latestMessage.getSenderId(), latestMessage.getCountry());
					} else if (latestMessage.getType() == 102) {
						NotificationHelper.startAudioCall(latestMessage.getSenderId(), latestMessage.getCountry());
					}
				}
    		}
    		
    		ChatSessionStore.clearPending();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private void loadRemoteSessions() {
        try {
        	// Items from this chat fetch are the only ones handled with needNotify true, so call
        	// messages are saved to the store for showLatestNotice.
        	ChatUtil.getInstance(context).fetchChats(new ChatUtil.ItemCallback() {
				
				@Override
				public void onItem(JSONObject item) {
					handleIncomingMessage(item, false, true);
				}
			}, new ChatUtil.CompletionCallback() {
				
				@Override
				public void onSuccess() {
					handler.sendEmptyMessage(GET_MESSAGE_LIST);
					// Runs after the redraw is posted and before chatLoaded is set.
					showLatestNotice();
					chatLoaded = true;
				}
				
				@Override
				public void onFinish() {
					 // The group load starts from the chat load's onFinish rather than its
					 // onSuccess, and its items are handled as group messages without
					 // notification.
					 GroupUtil.getInstance(context).loadItems(new GroupUtil.JsonItemHandler() {
							
							@Override
							public void handleItem(JSONObject item) {
								handleIncomingMessage(item, true, false);
							}
						}, new GroupUtil.CompletionCallback() {
							
							@Override
							public void onSuccess() {
								handler.sendEmptyMessage(GET_MESSAGE_LIST);
								groupLoaded = true;
							}

							@Override
							public void onFinish() {
								if (groupLoaded && chatLoaded) {
									// syncPending is cleared so refresh no longer starts a load
									// through that branch; reloadPending takes its place.
									ChatSessionStore.syncPending = false;
									reloadPending = true;
								}
								
								// The work below needs at least one successful load; if both
								// failed, nothing is sorted or announced.
								if (chatLoaded || groupLoaded) {
									Collections.sort(sessions, sessionComparator);
				                    int j = 0;
				                    try {
				                        while (j < sessions.size()) {
				                            // Orders each conversation's messages by date string;
				                            // sessionComparator and the item click read the last
				                            // element of these lists.
				                            Collections.sort(sessions.get(j).getMessages(), messageComparator);
				                            j++;
				                        }
				                    } catch (Exception e) {
				                        e.printStackTrace();
				                    }

				                    handler.sendEmptyMessage(GET_MESSAGE_LIST);

				                    ((Activity)context).runOnUiThread(new Runnable() {
				                        @Override
				                        public void run() {
				                            if (listener != null) {
				                                listener.onSessionUpdated(null);
				                            }
				                        }
				                    });
								}
							}
						});
				}
			});
        } catch (Exception e) {
        	// If starting the fetch throws, the list is still redrawn from what is in memory.
        	handler.sendEmptyMessage(GET_MESSAGE_LIST);
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of the registration in initViews; any exception is only printed.
     */
    public void unregisterPushListener() {
       try {
            PushUtil.unregisterListener(pushListener);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Only onPushText does any work; push messages and events are ignored.
     */
    private PushListener pushListener = new PushListener() {
        @Override
        public void onPushMessage(PushMessage pushMsg) {
        }

        @Override
        public void onPushEvent(PushEvent event) {
        }

        @Override
        public void onPushText(String text) {
        	try {
        		// The leading delimiter is stripped before splitting. Otherwise text of the form
        		// delimiter+A+delimiter+B would give an empty first element instead of just [A,
        		// B]. Empty text gives one empty entry, which matches no prefix, so only the save
        		// at the end runs.
        		final String[] actions = text.replaceFirst("^ぼ∨", "").split("ぼ∨");
        		for (int i = 0; i < actions.length; i++) {
            		final String targetId = actions[i];
            		if (!targetId.startsWith("1999")) {
					}
            		
            		// Each entry is matched by its first four characters, in this order. Fields
            		// are read with substringTrimmed using the argument pairs (4, 20), (24, 20)
            		// and (44, 32 or 4).
            		if (targetId.startsWith("1000") || targetId.startsWith("1110")
            				|| targetId.startsWith("1800")) {
            			((MainActivity) context).refreshFriendList();
            		} else if (targetId.startsWith("1001")) {
            			BaseActivity.kickOut(context);
            		} else if (targetId.startsWith("1112")) {
            			
            		} else if (targetId.startsWith("1111")) {
            			// friendsStale holds back the pending remote load in refresh until the
            			// flag is cleared elsewhere.
            			ChatHelper.friendsStale = true;
            			((MainActivity) context).refreshFriendList();
            			
            		} else if (targetId.startsWith("1100")) {
            			// The prefix is passed on as the type, and fetchMessages treats only
            			// "1200" as a group message.
            			fetchMessages(targetId, "1100");

            		} else if (targetId.startsWith("1200")) {
            			fetchMessages(targetId, "1200");
            		} else if (targetId.startsWith("1202")) {
            			// The listener receives the field at 24 as the session and the field at 44
            			// as the message id.
            			String sessionId = TextWidthUtils.substringTrimmed(targetId, 24, 20);
            			String messageId = TextWidthUtils.substringTrimmed(targetId, 44, 32);

            			if (listener != null) {
            				listener.onRevokeReceived(sessionId, messageId);
            			}
            		} else if (targetId.startsWith("1203")) {
            			String sessionId = TextWidthUtils.substringTrimmed(targetId, 24, 20);

            			if (listener != null) {
            				listener.onStateChanged(true, sessionId);
            			}
            		} else if (targetId.startsWith("1191")) {
            			// Unlike the 1202 and 1203 entries, these read the session from the field
            			// at 4, not the one at 24.
            			String sessionId = TextWidthUtils.substringTrimmed(targetId, 4, 20);
            			String message = TextWidthUtils.substringTrimmed(targetId, 44, 32);

            			if (listener != null) {
            				listener.onNoticeReceived(sessionId, message);
            			}
            		} else if (targetId.startsWith("1192")) {
            			String sessionId = TextWidthUtils.substringTrimmed(targetId, 4, 20);

            			if (listener != null) {
            				listener.onStateChanged(false, sessionId);
            			}
            		} else if (targetId.startsWith("1210")) {
            			// Like friendsStale, groupsStale holds back the pending remote load in
            			// refresh.
            			GroupCache.groupsStale = true;
            			((MainActivity)context).refreshFriendList();
            		} else if (targetId.startsWith("1211")) {
            			String groupId = TextWidthUtils.substringTrimmed(targetId, 24, 20);
            			// The group field at 24 is removed from GroupCache and from the list in
            			// removeSession.
            			removeSession(groupId);
            		} else if (targetId.startsWith("1212")) {
            			String userId = TextWidthUtils.substringTrimmed(targetId, 4, 20);
            			// The removal happens only when the user field at 4 differs from the
            			// current account.
            			if (!TextUtils.equals(userId, AccountManager.getInstance().getUserId())) {
            				String groupId = TextWidthUtils.substringTrimmed(targetId, 24, 20);
                			removeSession(groupId);
						}
            		}else if (targetId.startsWith("1120")) {
            			// The state is the four-character field at 44, passed on to the listener
            			// as a string.
            			String state = TextWidthUtils.substringTrimmed(targetId, 44, 4);
            			String senderId = TextWidthUtils.substringTrimmed(targetId, 4, 20);

            			if (listener != null) {
            				// Integer.valueOf throws on a non-numeric sender id. The outer catch then
            				// also skips the remaining entries and the save at the end.
            				listener.onStatusChanged(Integer.valueOf(senderId), state);
            			}
            		} else if (targetId.startsWith("1199")
            				|| targetId.startsWith("1201")) {
            			// The message is purged from recordDao first. In memory, only the first
            			// session holding a message whose token equals messageId loses it, and
            			// the return stops the scan there.
            			final String messageId = TextWidthUtils.substringTrimmed(targetId, 44, 32);
            			recordDao.purge(messageId);

            			((Activity)context).runOnUiThread(new Runnable() {
            				@Override
            				public void run() {
            					for (int j = 0; j < sessions.size(); j++) {
            						Conversation session = sessions.get(j);
            						int index = -1;
            						for (int i = 0; i < session.getMessages().size(); i++) {
            							if (messageId.equals(session.getMessages().get(i).getToken())) {
            								index = i;
            								break;
            							}
            						}

            						if (index >= 0) {
            							session.getMessages().remove(index);
            							// The unread count is reduced by one for the removed
            							// message, and the listener gets the edited session.
            							session.setUnreadCount(session.getUnreadCount() - 1);
            							handler.sendMessage(handler.obtainMessage(
            									GET_MESSAGE_LIST));

            							if (listener != null) {
            								listener.onSessionUpdated(session);
            							}
            							return;
            						}
            					}
            				}
            			});
            		}
            	}
            	
            	// Saved once after all entries have been dispatched, including when none matched a
            	// prefix.
            	ChatSessionStore.save(sessions);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };

    /**
     * Instance field written on each call to fetchMessages, so concurrent fetches share it.
     */
    boolean isGroupMessage = false;

    @SuppressLint("SimpleDateFormat")
    private void fetchMessages(String message, String type) {
        try {
            final String sessionId = TextWidthUtils.substringTrimmed(message, 4, 20);
            String platformId = TextWidthUtils.substringTrimmed(message, 24, 20);
            String messageId = TextWidthUtils.substringTrimmed(message, 44, 32);

            if (TextUtils.isEmpty(messageId)) {
				return;
			}

            if (type.equals("1200")) {
                isGroupMessage = true;// 表示是群消息
            } else {
                isGroupMessage = false;
            }
            if (isGroupMessage) {
            	GroupUtil.getInstance(context).syncMessages(sessionId, platformId, true, new GroupUtil.DoneCallback() {
					
					@Override
					public void onDone() {
						handler.sendEmptyMessage(GET_MESSAGE_LIST);
					}
				}, new GroupUtil.JsonItemHandler() {
					
					@Override
					public void handleItem(JSONObject item) {
						// In this branch type is "1200", so items are handled as group messages.
						handleIncomingMessage(item, type.equals("1200"), false);
					}
				});
            } else {
            	ChatUtil.getInstance(context).fetchMessages(sessionId, messageId, true, new ChatUtil.ItemCallback() {
					
					@Override
					public void onItem(JSONObject item) {
						// In this branch type is "1100", so items are handled as one-to-one
						// messages.
						handleIncomingMessage(item, type.equals("1200"), false);
					}
				}, new ChatUtil.DoneCallback() {
					
					@Override
					public void onDone() {
						handler.sendEmptyMessage(GET_MESSAGE_LIST);
					}
				});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Turns one server JSON item into a MessageInfo, attaches it to its conversation at the head
	 * of the list and saves it with RecordDao. Any exception drops only this item.
	 */
	private void handleIncomingMessage(JSONObject item, boolean isGroup, boolean needNotify) {
		try {
			// getString and getLong throw when a key is missing, so UserID, Type, StrText, Length,
			// ServerDate, FriendID, TimeStmp and Token are required. yuantu, Remark and atUsers
			// are optional.
			String from = item.getString("UserID");
            String type = item.getString("Type");
            String content = item.getString("StrText");

            String length = item.getString("Length");
            String serverDate = item.getString("ServerDate");

            String sessionId = item.getString("FriendID");
            String imgUrlOrigin = "";
            if (item.has("yuantu")) {
                imgUrlOrigin = item.getString("yuantu");
            }
            
            long timestamp = item.getLong("TimeStmp");
            String atUserId = item.optString("Remark");
            boolean enablePush = item.optBoolean("atUsers");
            
            boolean isSelf = false;
            if (isGroup) {
                // In a group, a message counts as one's own when its sender is the current
                // account.
                if (from.equals(AccountManager.getInstance().getUserId())) {
                	isSelf = true;
                }
            }else{
                // In a one-to-one chat, a FriendID equal to the current account marks the message
                // as one's own, and the conversation id becomes the sender. Example: account 7
                // with UserID 9 and FriendID 7 gives isSelf true and sessionId "9".
                if(sessionId.equals(AccountManager.getInstance().getUserId())){
                    isSelf = true;
                    sessionId = from;
                }
            }

            int index = -1;
            for (int i = 0; i < sessions.size(); i++) {
                Conversation conversation = sessions.get(i);
                // Matched on the numeric id plus the group flag, so a group and a user with the
                // same id stay separate. A non-numeric id throws and the item is dropped.
                if (conversation.matchesSession(Integer.valueOf(sessionId), isGroup)) {
                    index = i;
                    break;
                }
            }

            Conversation session;
            if (index >= 0) {
                session = sessions.get(index);
                // Removing the entry and reinserting it at index 0 puts the conversation with the
                // newest activity first until the next sort.
                sessions.remove(index);// 如果存在，移除更新后再添加表示最新联系人
            } else {
                session = new Conversation(isGroup);// 判断是群消息还是单聊消息
            }

            if (sessions.size() > 0) {
                sessions.add(0, session);
            } else {
                sessions.add(session);
            }

            if (isGroup) {
                GroupInfo group = GroupCache.findGroup(sessionId);
                // For an unknown group, the friend list is refreshed and the session is kept
                // without a title or image. GroupCache.groupsStale then holds back the remote load in
                // refresh.
                if (group == null) {
                	GroupCache.groupsStale = true;
                	((MainActivity)context).refreshFriendList();
                } else {
                	session.setHeadImagePath(group.getHeadImagePath());
                    session.setHeadImg(group.getHeadImg());
                    session.setTitle(group.getName());
				}
                
            } else {
                // An unknown user works like an unknown group: the title and image stay empty,
                // friendsStale is set and the friend list is refreshed.
                UserInfo userInfo = ChatHelper.findUser(sessionId);
                if (userInfo == null) {
                	ChatHelper.friendsStale = true;
                	((MainActivity)context).refreshFriendList();
				} else {
					session.setHeadImagePath(userInfo.getHeadImagePath());
                    session.setHeadImg(userInfo.getHeadImg());
                    session.setTitle(userInfo.getNickname());
				}
            }
            // For a new conversation, this is the first time its target id is set.
            session.setTargetId(Integer.valueOf(sessionId));

            List<MessageInfo> messages = session.getMessages();
            // A fresh list is attached through setMessages further down.
            if (messages == null) {
                messages = new ArrayList<MessageInfo>();
            }
            
            MessageInfo messageInfo = new MessageInfo();
            // Server type codes map to local message types, for example "0100" to 1 with the text
            // as sourceId, and "0103" to 2 with the text as image URL and yuantu as link. An
            // unlisted code leaves the type and content unset, but the message is still saved.
            if (type.equals("5000")) {
                messageInfo.setType(9);
                messageInfo.setSourceId(content);
            } else if (type.equals("5001")) {
            	messageInfo.setType(10);
                messageInfo.setSourceId(content);
			} else if (type.equals("5002")) {
				messageInfo.setType(11);
                messageInfo.setSourceId(content);
			} else if (type.equals("0105")) {
                messageInfo.setType(6);
                messageInfo.setSourceId(content);
            } else if (type.equals("0100")) {
                messageInfo.setType(1);
                messageInfo.setSourceId(content);
            } else if (type.equals("0315")) {
                // The four codes 0315, 0316, 0355 and 0356 store Length as country. They are also
                // the codes saved for showLatestNotice further down.
                messageInfo.setType(100);
                messageInfo.setSourceId(content);
                messageInfo.setCountry(length);
            } else if (type.equals("0316")) {
            	messageInfo.setType(101);
                messageInfo.setSourceId(content);
                messageInfo.setCountry(length);
			} else if (type.equals("0355")) {
				messageInfo.setType(102);
                messageInfo.setSourceId(content);
                messageInfo.setCountry(length);
            } else if (type.equals("0356")) {
            	messageInfo.setType(103);
                messageInfo.setSourceId(content);
                messageInfo.setCountry(length);
            } else if (type.equals("0103")) {
                messageInfo.setType(2);
                messageInfo.setImageUrl(content);
                messageInfo.setLink(imgUrlOrigin);
            } else if (type.equals("0101")) {
                messageInfo.setType(3);
                messageInfo.setExtra(content);
                // Length is parsed as an int here; a non-numeric value throws and drops the item.
                messageInfo.setReplyCount(Integer.valueOf(length));
            } else if (type.equals("0108")) {
            	messageInfo.setType(31);
                messageInfo.setExtra(content);
                messageInfo.setReplyCount(Integer.valueOf(length));
            } else if (type.equals("0104")) {// 图文消息
                // Content containing an image extension, such as "a.png", is stored like a "0103"
                // image; any other content becomes type 4.
                if (content.contains("jpg") || content.contains("png") || content.contains("jpeg")
                        || content.contains("gif")) {
                    messageInfo.setType(2);
                    messageInfo.setImageUrl(content);
                    messageInfo.setLink(imgUrlOrigin);
                } else {
                    messageInfo.setType(4);
                    messageInfo.setProvince(content);
                    messageInfo.setFilePath(content);
                    messageInfo.setCountry(length);
                }
            } else if (type.equals("0102")) {
                messageInfo.setType(5);
                messageInfo.setRemark(content);
            } else if (type.equals("0106")) {
                messageInfo.setType(7);
                messageInfo.setHint(content);
                // Length is split on commas as latitude, longitude, location and an optional
                // address. Example: "31.2,121.5,Park" gives 31.2, 121.5 and "Park" with no
                // address; fewer than three parts throws.
                String[] mArray = length.split(",");
                messageInfo.setLatitude(Double.valueOf(mArray[0]));
                messageInfo.setLongitude(Double.valueOf(mArray[1]));
                messageInfo.setLocation(mArray[2]);
                if (mArray.length > 3) {
                    messageInfo.setAddress(mArray[3]);
                }
            } else if (type.equals("0107")) {
                messageInfo.setType(8);
                messageInfo.setSourceId(content);
                messageInfo.setReply(length);
            } else if (type.equals("0150")) {
                messageInfo.setType(12);
                messageInfo.setSourceId(content);
                messageInfo.setPayload(length);
            }
            if (isGroup) {// 群
                // In a group the sender comes from UserID; in a one-to-one chat it is the other
                // party's id.
                messageInfo.setSenderId(from);
            } else {
                messageInfo.setSenderId(sessionId);
            }
            messageInfo.setDate(serverDate);
            messageInfo.setTimestamp(timestamp);
            messageInfo.setEnabled(isSelf);
            // Own messages get send state 3 and are marked visible. Other messages raise the
            // conversation's unread count and are marked not visible.
            if (isSelf) {
                messageInfo.setSendState(3);
                messageInfo.setVisible(true);
            } else {
            	session.incrementUnread(context);
                messageInfo.setVisible(false);
            }

            if (isGroup) {
            	GroupInfo groupInfo = GroupCache.findGroup(sessionId);
            	if (groupInfo != null) {
            		// The group is looked up again here, so a group still missing from the cache
            		// leaves the sender images unset.
            		UserInfo userInfo = groupInfo.findMember(from);
                    if (userInfo != null) {
                        messageInfo.setFileSuffix(userInfo.getHeadImagePath());
                        messageInfo.setFileName(userInfo.getHeadImg());
                    }
				}
            } else {
            	messageInfo.setFileSuffix(session.getHeadImagePath());
                messageInfo.setFileName(session.getHeadImg());
            }

            // The Token is the id that the purge branch of the push handler compares messages
            // against.
            messageInfo.setToken(item.getString("Token"));// 消息id
            messageInfo.setSender(atUserId);
            messageInfo.setSelected(enablePush);

            messages.add(messageInfo);
            session.setMessages(messages);
            session.setCurrent(messageInfo);
            // If saveConversation returns false, the message is taken back out and the unread
            // count lowered, but the conversation stays at the front.
            if (!recordDao.saveConversation(session)) {
            	messages.remove(messageInfo);
            	session.decrementUnread(context);
			}

            // The listener is called whether or not the save succeeded.
            if (listener != null) {
                listener.onMessageAdded(session, messageInfo);
            }
            
            if (type.equals("0315") || type.equals("0316")
        			|| type.equals("0355") || type.equals("0356")) {
            	// needNotify is true only for items from loadRemoteSessions, so call messages
            	// fetched after a push are not stored for replay.
            	if (needNotify) {
            		ChatSessionStore.saveMessage(messageInfo);
    			}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Runs on the handler's thread. The first call creates the adapter over the current list;
     * later calls only notify it. The badge and the empty text then follow the list size.
     */
    private void refreshList() {
        try {
            ChatSessionStore.refreshState(context);
            Collections.sort(sessions, sessionComparator);
            if (customServiceAdapter == null) {
                customServiceAdapter = new CustomServiceAdapter(context, sessions);
                listView.setAdapter(customServiceAdapter);
            } else {
                customServiceAdapter.notifyDataSetChanged();
            }
            ((MainActivity)context).updateUnreadBadge(sessions);
            if (sessions.size() == 0) {
                textViewNo.setVisibility(View.VISIBLE);
            } else {
            	textViewNo.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Marks groupsStale at once, then on the UI thread removes the group from GroupCache,
     * refreshes the friend list and drops the matching group conversation. If no conversation
     * matches, only the cache and the friend list change.
     */
    private void removeSession(final String sessionId) {
    	GroupCache.groupsStale = true;
    	((Activity) context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GroupCache.removeGroup(sessionId);
				((MainActivity)context).refreshFriendList();
				int index = -1;
				for (int i = 0; i < sessions.size(); i++) {
                    Conversation conversation = sessions.get(i);
                    if (conversation.matchesSession(Integer.valueOf(sessionId), true)) {
                        index = i;
                        break;
                    }
                }
				if (index >= 0) {
					sessions.remove(index);
					// The store is saved, the list redrawn and onSessionDeleted raised only when a
					// conversation was actually removed.
					ChatSessionStore.save(sessions);
					handler.sendEmptyMessage(GET_MESSAGE_LIST);
					
					if (listener != null) {
						listener.onSessionDeleted(sessionId);
					}
				}
			}
		});
    }
}
