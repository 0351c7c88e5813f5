/*
 * Lets the user pick friends and groups and then sends one or more messages to each of them. The
 * messages come from one of two places: either from a share intent (a text with a link, or one or
 * more files), which handleIntent turns into shareMessages, or from the static sharedMessage when
 * the screen is used to forward. onCreate reads the intent, builds the views and loads the
 * contacts, in that order. Each tap toggles an item in checkedFriendIds and in the avatar row
 * together. Confirm starts a worker thread that stores a copy of every message in the target's
 * session, uploads files, pushes the message, and then either closes the screen or shows a result
 * dialog.
 */
package com.ralnozo.sdkdemo.customserver.forward;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.FileUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.accounts.Login;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CircleProgressDialog;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.model.PushResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForwardMessageActivity extends BaseActivity{

	/**
	 * Never assigned in this class; when isShared is false, it is the single message that is
	 * forwarded to every selected target.
	 */
	public static MessageInfo sharedMessage;
	private ImageView iv_left;
	private TextView tv_confirm;
	private RelativeLayout loadingLayout;
	private CircleProgressDialog circleProgressDialog;
	/**
	 * Starts from the SDK BaseActivity flag, is cleared in onCreate, and is set again only after a
	 * share reaches a target whose needsRefresh is true.
	 */
	public static boolean needRefresh=com.ralnozo.sdk.view.BaseActivity.isRefresh;
	private LinearLayout selectedUsersContainer;
	private ImageLoader imageLoader;
	private ForwardItemAdapter adapter;
	private ListView contactList;
	/**
	 * Users first and then groups; the search filter scans this list.
	 */
	private List<ForwardItem> allFriends=new ArrayList<>();
	/**
	 * Groups first and then users; it is shown while the search box is empty.
	 */
	private List<ForwardItem> rongyingFriends=new ArrayList<>();
	/**
	 * The list bound to the adapter, so a click position indexes into it.
	 */
	private List<ForwardItem> currentFriends=new ArrayList<>();
	/**
	 * Holds the selected items themselves, in the order they were selected, and the send loop goes
	 * through them in that order.
	 */
	private List<ForwardItem> checkedFriendIds=new ArrayList<>();
	private EditText searchBox;
	private List<MessageInfo> shareMessages=new ArrayList<>();
	private RecordDao recordDao;
	/**
	 * isShared chooses between the share branch and the forward branch when sending.
	 */
	private boolean isShared=false,hasLink=false;
	private String toUserID;
	private boolean isGroupChat;
	private GroupInfo chatRoom;
	/**
	 * Keyed by id plus isGroup, for example "42false" and "42true", so a user and a group with the
	 * same id keep separate avatar views.
	 */
	private HashMap<String, ImageView> loadingHead = new HashMap<>();
	/**
	 * Read by the send thread before each send, so leaving the screen stops the sends that remain.
	 */
	private boolean isClosed=false;
	private PendingAvatarCallback pendingAvatarCallback=new PendingAvatarCallback();

	@Override
	public void finish() {
		// Set before super.finish so that the worker thread sees it as soon as possible.
		isClosed=true;
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_message_activity);

		//从两个入口启动
//        1.从页面上分享
//        2.从外面app挑这个app
		if(!BaseActivity.isActivityOpen(MainActivity.class)){
			AccountManager.init(this);
			if(!AccountManager.isLoggedIn()){
				finish();
				Intent intent= getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(intent);
				return;
			}else{
				BaseActivity.loadLoginPrefs(this);
				ChatHelper.loadFriends(this);
				GroupCache.loadGroups(this);
			}
		}
		
		imageLoader=new ImageLoader(this);

		//data to forward
		toUserID=getIntent().getStringExtra("toUserID");
		isGroupChat=getIntent().getBooleanExtra("isGroupChat", false);
		if(isGroupChat){
			// chatRoom is used only for the unread count in prepareMessage.
			chatRoom= GroupCache.findGroup(String.valueOf(toUserID));
		}

		handleIntent();

		// Must run before loadContacts, because refreshList needs contactList.
		initViews();
		loadContacts();
		
		// Used only in sendMessage, which runs after the user confirms, so creating it after
		// loading is enough.
		recordDao=new RecordDao(this);

		needRefresh=false;
	}
	
	/**
	 * Handles SEND, SEND_MULTIPLE and VIEW; with no login, each of them opens Login and finishes.
	 * The whole body is wrapped so that a missing extras bundle or a bad cast is only logged.
	 */
	private void handleIntent(){
		try{
		Intent intent = getIntent();
		Bundle extras=intent.getExtras();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if(!AccountManager.isLoggedIn())	{
				startActivity(new Intent(this, Login.class));
				finish();
			}else{
				//get text
				if (extras.containsKey(Intent.EXTRA_TEXT)) {
					String subject =extras.getString(Intent.EXTRA_SUBJECT);

					String catchedText=extras.getString(Intent.EXTRA_TEXT);
					// True only when the text came through the styled-object path below.
					boolean hasCatchedText=false;//分享页面不为空，有三种结果，一种是上边的文本，一种是下边的文本，一种是连接加文本
					try{
					// EXTRA_TEXT can arrive as styled text, and then getString yields
					// nothing, so the raw object is read and converted.
					if(TextUtils.isEmpty(catchedText)){
						Object sharedContent=extras.get(Intent.EXTRA_TEXT);
						catchedText=((CharSequence)sharedContent).toString();
						hasCatchedText=true;
					}
					}catch(Exception e){
						e.printStackTrace();
					}
					
					String url="";
					Pattern pattern = Patterns.WEB_URL;
					Matcher matcher = pattern.matcher(catchedText);
					while (matcher.find()) {
						int matchStart = matcher.start();
						int matchEnd = matcher.end();
						url = catchedText.substring(matchStart, matchEnd);
						if(TextUtils.isEmpty(subject))	subject = catchedText.substring(0,matchStart);
						if(hasCatchedText){
							hasCatchedText=false;
						}else{
							if(!TextUtils.isEmpty(url)) break;
						}
					}
					// A link gives a single type 8 message; without one, the code falls back to a
					// stream file, and if there is none it shows a toast and closes.
					if(!TextUtils.isEmpty(url)){
						addTextMessage(subject,url);
						isShared=true;
						hasLink=true;
					}else{
						if (extras.containsKey(Intent.EXTRA_STREAM)) {
							Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
							addFileMessage(uri);
							isShared=true;
							return;
						}
						showToast("分享没有链接");
						finish();
						return;
					}
				}
				//no text found,get file
				else if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					addFileMessage(uri);
					isShared=true;
				}
			}
		}else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if(!AccountManager.isLoggedIn())	{
				startActivity(new Intent(this, Login.class));
				finish();
			}else{
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					// Get resource path from intent
					List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					for(int i=0;i<list.size();i++){
						addFileMessage(list.get(i));
					}
					isShared=true;
				}
			}
		}else if(Intent.ACTION_VIEW.equals(action)){
			if(!AccountManager.isLoggedIn())	{
				startActivity(new Intent(this, Login.class));
				finish();
			}else{
				// VIEW carries a single file as the intent data.
				Uri uri = intent.getData();
				addFileMessage(uri);
				isShared=true;
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a type 8 message with the URL in sourceId and the title in reply; sendMessage reads
	 * these same two fields for type 8.
	 */
	private void addTextMessage(String title,String url){
		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss");
			MessageInfo info=new MessageInfo();
			info.setEnabled(true);
			info.setSenderId(AccountManager.getInstance().getUserId());
			info.setDate(formatter.format(new Date()));
			info.setTimestamp(System.currentTimeMillis());
			info.setType(8);
			info.setSourceId(url);
			info.setReply(title);
			info.setSenderId(AccountManager.getInstance().getUserId());
			shareMessages.add(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a URI into a file path: a URI with an authority is queried for the MediaStore DATA
	 * column, and any other URI uses its path. The message is dropped on an empty path, a file
	 * inside the app's data directory, a non-positive size or a file over the size limit.
	 * Otherwise it becomes a type 4 message with the path in city and filePath and the formatted
	 * size in country, which are the fields sendMessage reads for type 4.
	 */
	private void addFileMessage(Uri uri){
		try{
		//get file path
		String filePath=null;
		if(!TextUtils.isEmpty(uri.getAuthority())){
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// With a null cursor, nothing is added for this URI.
			if(cursor==null)	return;
			cursor.moveToFirst();
			filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			cursor.close();
		}else{
			filePath = uri.getPath();
		}
		if(TextUtils.isEmpty(filePath))	return;
		if(isInAppDataDir(new File(filePath)))	return;

		long size= FileUtil.getFileSize(new File(filePath));
		if(size<=0)	return;
		// Oversized files show a toast and are skipped, while the other URIs are still processed.
		if(FileUtil.isLargeFile(size)){
			showToast("文件超过大小限制");
			return;
		}
		String sizeString= FileUtil.formatSize(size);

		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss");
			MessageInfo info=new MessageInfo();
			info.setEnabled(true);
			info.setDate(formatter.format(new Date()));
			info.setTimestamp(System.currentTimeMillis());
			info.setCity(filePath);
			info.setFilePath(filePath);
			info.setCountry(sizeString);
			info.setSenderId(AccountManager.getInstance().getUserId());
			info.setType(4);
			shareMessages.add(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Compares canonical paths, so "..", and links are resolved before the check. The separator in
	 * the prefix check keeps a sibling such as "/data/x/app2/f" from matching the directory
	 * "/data/x/app". If the path cannot be resolved, the method returns true, so the file is
	 * rejected.
	 */
	private boolean isInAppDataDir(File file){
		try{
			String dataDir=new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path=file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir+File.separator);
		}catch(IOException e){
			return true;
		}
	}

	/**
	 * Builds a ForwardItem for each cached friend and group. An item is marked when it is the
	 * conversation this screen came from (its id equals toUserID and it is of the right kind) or
	 * when its id equals PushUtil.lastMessage. Users are marked only when the source is not a
	 * group chat, while the lastMessage check on groups does not look at isGroupChat.
	 */
	private void loadContacts(){
		try{
		//get users and groups
		List<GroupInfo> groups= GroupCache.getGroups();
		List<UserInfo> users=ChatHelper.getFriends();
		//locate ownerId
		boolean hasCurrentUser=false;
		for(int i=0;i<users.size();i++){
			if(TextUtils.equals(users.get(i).getUserId(), AccountManager.getInstance().getUserId())) {
				hasCurrentUser=true;
				break;
			}
		}
		//not found current user in cache,so add it with default name
		if(AccountManager.isLoggedIn() && !hasCurrentUser){
			UserInfo me= AccountManager.getCurrentUser();
			me.setNickname("文件传输助手");
			users.add(me);
			Collections.sort(users, UserInfo.sortComparator);
		}

		List<ForwardItem> rongyingUsers=new ArrayList<>();
		List<ForwardItem> rongyingGroup=new ArrayList<>();
		{
			for(int i=0;i<users.size();i++){
				UserInfo info= users.get(i);
				ForwardItem item=new ForwardItem();
				item.setId(info.getUserId());
				item.setGroup(false);
				item.setHeadPhotoUrl(info.getHeadImagePath());
				item.setName(info.getNickname());
				item.setPinyin(SdkUtils.toPinyin(info.getNickname()));
				item.setHeadPhotoId(info.getHeadImg());
				if(info.getUserId().equals(toUserID) && !isGroupChat)
					item.setMarked(true);
				else if(info.getUserId().equals(PushUtil.lastMessage+"") && !isGroupChat)
					item.setMarked(true);

				rongyingUsers.add(item);
			}
			for(int i=0;i<groups.size();i++){
				GroupInfo info= groups.get(i);
				ForwardItem item=new ForwardItem();
				item.setId(info.getGroupId());
				item.setGroup(true);
				item.setHeadPhotoUrl(info.getHeadImagePath());
				item.setName(info.getName());
				item.setPinyin(SdkUtils.toPinyin(info.getName()));
				item.setHeadPhotoId(info.getHeadImg());
				item.setGroupExtra(info.getName());
				if(info.getGroupId().equals(toUserID) && isGroupChat)
					item.setMarked(true);
				else if(info.getGroupId().equals(PushUtil.lastMessage+""))
					item.setMarked(true);

				rongyingGroup.add(item);
			}
			rongyingFriends.addAll(rongyingGroup);
			rongyingFriends.addAll(rongyingUsers);

			allFriends.addAll(rongyingUsers);
			allFriends.addAll(rongyingGroup);
		}
		// An alias, not a copy: search replaces currentFriends with new lists, and clearing the
		// search points it back here.
		currentFriends=rongyingFriends;
		
		refreshList();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	private void initViews(){
		circleProgressDialog= findViewById(R.id.circleProgressDialog);
		
		selectedUsersContainer=findViewById(R.id.forward_select_headphoto_linearLayout);
		loadingLayout=findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.GONE);
		// Tapping the loading overlay hides it, but the send keeps running.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});

		//back
		iv_left = findViewById(R.id.left_bnt);
		iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//confirm send
		tv_confirm= findViewById(R.id.group_select_confirm_textview);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks a second tap until hideProgress clears the flag, so the messages are not
				// sent twice.
				if(confirmSending)	return;
				confirmSending=true;
				loadingLayout.setVisibility(View.VISIBLE);
				//from share
				if(isShared){
					// The progress dialog appears only when at least one shared message is a file.
					for(int i=0;i< shareMessages.size();i++){
						if(shareMessages.get(i).getType()==4){
							//show progress dialog
							circleProgressDialog.show();
							break;
						}
					}
				}
				// Upload and push calls run off the UI thread, and all UI changes are posted back
				// with runOnUiThread.
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							
						boolean isReloadChatRoom=false;
						// For each target in selection order, every message is first copied into
						// that target's session, then uploaded if it is a file, then pushed.
						for(int i=0;i<checkedFriendIds.size();i++){
							ForwardItem item= checkedFriendIds.get(i);
							if(item.needsRefresh()) isReloadChatRoom=true;

							// 如果是分享，需要逐个上传文件，如果是转发，已经在服务器上面
							if(isShared){
								for(int j = 0; j< shareMessages.size(); j++){
									MessageInfo info= shareMessages.get(j);

									MessageInfo message=prepareMessage(item,info);
									// upload file before send
									if(info.getType()==4){
										// The URL stored with putInfo under the same file path is
										// read here, so when one file goes to three targets, only
										// the first target uploads it.
										String url= circleProgressDialog.getInfo(info.getCity());
										// If this filePath never uploaded before
										if(TextUtils.isEmpty(url)){
											circleProgressDialog.setFileName(info.getOwnerId());
											url= ImMessageApi.uploadFileWithProgress(info.getCity(), circleProgressDialog.getProgressListener());
										}
										if(!TextUtils.isEmpty(url)){
											circleProgressDialog.putInfo(info.getCity(), url);
											// The URL is written to the shared info and not to the
											// copy made above, because sendMessage reads province
											// from info for type 4.
											info.setProvince(url);
										}
									}
									// Stops before sending once the screen has been closed;
									// messages already sent stay sent.
									if(isClosed){
										return;
									}

									sendMessage(item,message,info);
								}

								// Hides the dialog after the last target's messages have been
								// handled.
								if(i==checkedFriendIds.size()-1){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try{
											circleProgressDialog.hide();
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});
								}
							}else{
								// for server message forward
								MessageInfo message=prepareMessage(item,sharedMessage);

								sendMessage(item,message,sharedMessage);
							}
						}

						// RESULT_OK is set only if some target reported needsRefresh.
						if(isReloadChatRoom)
						{
							setResult(RESULT_OK);
							if(isShared)  needRefresh=true;
						}
				
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(isShared){
									new ForwardResultDialog(ForwardMessageActivity.this, new ForwardResultDialog.ResultListener() {
										// open this app's main screen
										@Override
										public void onOpenApp() {
											if(BaseActivity.isActivityOpen(CustomServiceListDetail.class)){
												BaseActivity.finishActivityByClass(CustomServiceListDetail.class);
											}

											finish();
											if(!BaseActivity.isActivityOpen(MainActivity.class)){
												Intent intent= getPackageManager().getLaunchIntentForPackage(getPackageName());
												startActivity(intent);
											}else{
												Intent intent = new Intent(ForwardMessageActivity.this,MainActivity.class);
												startActivity(intent);
											}
										}
										
										// leave this app
										@Override
										public void onGoBack() {
											// Closes this screen and sends all of the app's
											// screens to the back, which returns the user to the
											// app that shared.
											hideProgress();
											finish();
											BaseActivity.moveAllActivitiesToBack();
										}
									}).show();
								}else{
									hideProgress();
									finish();
								}
							}
						});
							
						}catch(Exception e){
							// On any failure, the overlay is hidden and confirm becomes usable
							// again.
							e.printStackTrace();
							hideProgress();
						}
					}
				}).start();
			}
		});
		//contact list
		contactList = findViewById(R.id.contact_list);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					// Uses currentFriends, the list the adapter was built from, so the position
					// lines up with the filtered view.
					ForwardItem item= currentFriends.get(position);
					toggleSelection(item);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		//搜索栏控制listview显示
		searchBox= findViewById(R.id.forward_search_edittext);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try{
				// Each non-empty query builds a new list from allFriends using matches, which
				// leaves rongyingFriends unchanged.
				String text=s.toString().trim();
				if(!TextUtils.isEmpty(text)){
					currentFriends=new ArrayList<>();
					for(int i=0;i<allFriends.size();i++){
						
						if(allFriends.get(i).matches(text)){
							currentFriends.add(allFriends.get(i));
						}
					}
				}else{
					currentFriends=rongyingFriends;
				}
				refreshList();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Set on the UI thread in the confirm click and cleared only inside hideProgress.
	 */
	private boolean confirmSending=false;
	
	/**
	 * Posts its work to the UI thread because the worker thread calls it.
	 */
	private void hideProgress(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
				confirmSending=false;
				loadingLayout.setVisibility(View.GONE);
				circleProgressDialog.hide();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Maps the message type to a custom type code and three strings, php, signature and extra,
	 * taken from fields of share; any type not listed sends all empty strings. Groups are sent
	 * with sendMessageOptional plus the item's push extra, and users with sendSilentMessage. The
	 * result then updates the copy: state 3 with the server token, date and time on success, or
	 * state 2 with the local id on failure.
	 */
	private void sendMessage(ForwardItem item,MessageInfo message,MessageInfo share){
		String customType="";
		String php = "", signature = "", extra = "";
		switch (share.getType()) {
			case 2:
				customType = "0103";
				// Two fields joined with a comma, for example content "hi" and url "u" give
				// "hi,u".
				php = share.getContent() +","+ share.getUrl();
				signature = share.getImageUrl() + "," + share.getLink();
				break;
			case 3:
			// 31 is listed with 3 because prepareMessage changes type 3 to 31 in the copy, while
			// share may still carry 3.
			case 31:
				customType = "0108";
				php = share.getTime();
				signature = share.getExtra();
				extra = share.getReplyCount()+"";
				break;
			case 4:
				customType = "0104";
				php = share.getCity();
				signature = share.getProvince();
				extra = share.getCountry();
				break;
			case 5:
				customType = "0102";
				php = share.getLabel();
				signature = share.getRemark();
				break;
			case 1:
				customType = "0100";
				php = share.getSourceId();
				break;
			case 7:
				customType = "0106";
				php = share.getVersion();
				signature = share.getHint();
				// Four location fields are joined with commas in a fixed order.
				extra = share.getLatitude() + "," + share.getLongitude() + "," + share.getLocation()+","+share.getAddress();
				break;
			case 8:
				customType = "0107";
				php = share.getSourceId();
				extra = share.getReply();
				break;
			case 12:
				customType = "0150";
				php = share.getSourceId();
				extra = share.getPayload();
				break;
			case 100:
				customType = "0100";
				php = share.getSourceId();
				break;
			case 101:
				customType = "0100";
				php = share.getSourceId();
				break;
			case 102:
				customType = "0100";
				php = share.getSourceId();
				break;
			//邀请加入公司
			case 103:
				customType = "0100";
				php = share.getSourceId();
				break;
			default:
				break;
		}

		PushResult result=new PushResult();
		String myId=AccountManager.getInstance().getUserId();
		if(item.isGroup()){
			result= PushUtil.sendMessageOptional(customType, myId, item.getId(),
					php,
					signature,
					extra,
					item.getPushExtra());
		}else{
			result= PushUtil.sendSilentMessage(customType, myId, item.getId(), php,
					signature,
					extra);
		}

		
		if(result.isSuccess()){
			message.setSendState(3);
			message.setToken(result.getToken());
			message.setDate(result.getDate());
			message.setTimestamp(result.getTimestamp());
			if(message.getType()==4){
				// For a file, the copy takes the file URL returned by the push result.
				message.setProvince(result.getFileUrl());
			}
		}else{
			message.setSendState(2);
			message.setToken(result.getLocalId());
			// On a "DELETE" action, the copy is closed and its local record, found by the local
			// id, is removed.
			if("DELETE".equals(result.getAction())){
				message.setOpen(false);
				recordDao.delete(result.getLocalId());
			}
		}
	}
	
	//选择人ui处理
	public void toggleSelection(ForwardItem item) {
		// Selecting adds the item and its avatar and clears any search text, and the text watcher
		// then shows the full list again. Unselecting removes both. The confirm label shows the
		// count, for example two selections give "确定(2)", and with zero selections it is disabled
		// and gray.
		try{
		boolean selected=item.isSelected();
		if(!selected){
			checkedFriendIds.add(item);
			addAvatarView(item);
			String search=searchBox.getText().toString().trim();
			if(!TextUtils.isEmpty(search))
				searchBox.setText("");
		}else{
			checkedFriendIds.remove(item);
			removeAvatarView(item);
		}
		item.setSelected(!selected);
		if(adapter!=null)
		adapter.notifyDataSetChanged();
		
		if(checkedFriendIds.size()<1){
			tv_confirm.setEnabled(false);
			tv_confirm.setTextColor(getResources().getColor(R.color.detail_gray));
			tv_confirm.setText("确定");
		}else{
			tv_confirm.setEnabled(true);
			tv_confirm.setTextColor(getResources().getColor(R.color.white));
			tv_confirm.setText("确定("+checkedFriendIds.size()+")");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//刷新显示的数据
	private void refreshList() {
		try{

		// A new adapter is built over the list currentFriends points to at this moment.
		adapter = new ForwardItemAdapter(this, currentFriends,this);
		contactList.setAdapter(adapter);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The worker thread reads this field on each pass, so after destroy it sees an empty list
		// and sends no further share messages.
		shareMessages=new ArrayList<>();
		super.onDestroy();
	}
	
	@SuppressLint("SimpleDateFormat")
	private MessageInfo prepareMessage(ForwardItem item,MessageInfo share){
		MessageInfo message = share.copy();
		try{
		Conversation session=null;
		List<Conversation> sessions= ChatSessionStore.getSessions();
		int index=-1;
		//find current session
		for(int i=0;i<sessions.size();i++){
			Conversation temp= sessions.get(i);
			if(temp.matchesSession(Integer.valueOf(item.getId()), item.isGroup())){
				index=i;
				break;
			}
		}
		// move the session to the front of the list
		if(index>=0){
			session= sessions.get(index);
			sessions.remove(index);
		}else{
			//no session before,add a new one
			session=new Conversation(item.isGroup());
		}

		if(sessions.size()>0)
			sessions.add(0,session);
		else
			sessions.add(session);
		
		// Type 3 becomes 31 in the copy only, while the original keeps 3.
		if(message.getType()==3){
			message.setType(31);
		}
		@SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		message.setDate(formatter.format(new Date()));
		message.setTimestamp(System.currentTimeMillis());
		message.setSendState(1);
		message.setEnabled(true);
		message.setSenderId(AccountManager.getInstance().getUserId());
		
		//default unChatroomPerson as 1
		if(isGroupChat&&chatRoom!=null)
			message.setUnreadCount(chatRoom.getMembers().size()-1);
		else
			message.setUnreadCount(1);
		
		session.setHeadImagePath(item.getHeadPhotoUrl());
		session.setHeadImg(item.getHeadPhotoId());
		session.setTargetId(Integer.valueOf(item.getId()));
		session.setTitle(item.getName());
		
		// append the message to the session
		List<MessageInfo> sessionMessages=session.getMessages();
		// The session's message list gets the copy, and saving persists the sessions in their new
		// order.
		sessionMessages.add(message);
		session.setMessages(sessionMessages);
		ChatSessionStore.save(sessions);
		}catch(Exception e){
			e.printStackTrace();
		}
		return message;
	}
	
	//添加选择的人头像view对象
	private void addAvatarView(ForwardItem item){
		try{
		ImageView head=new ImageView(this);
		int size= CommonUtil.dpToPx(this, 50);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(size,size);
		layoutParams.leftMargin= CommonUtil.dpToPx(this, 10);
		layoutParams.topMargin= CommonUtil.dpToPx(this, 10);
		layoutParams.bottomMargin= CommonUtil.dpToPx(this, 10);

		head.setLayoutParams(layoutParams);
		selectedUsersContainer.addView(head);
		loadingHead.put(item.getId()+item.isGroup(),head);

		if(TextUtils.equals(item.getId(), AccountManager.getInstance().getUserId())
				&&
				!item.isGroup())
			head.setImageResource(R.drawable.file_transfer_headphoto);
		else if(!TextUtils.isEmpty(item.getHeadPhotoUrl())
				&&
				ImageUtil.isCached(item.getHeadPhotoId(),item.getHeadPhotoUrl())
				)
		{
			// The tag is the URL, so avatarLoadCallback sets a bitmap only on a view that still
			// expects that URL.
			head.setTag(item.getHeadPhotoUrl());
			imageLoader.displayWithFallback(head, "", item.getHeadPhotoUrl(), avatarLoadCallback);
		}else{
			head.setImageResource(R.drawable.touxiang);
			if(!TextUtils.isEmpty(item.getHeadPhotoId())){
				ImageUtil.loadImage(head,item.getHeadPhotoId(),pendingAvatarCallback);
			}
		}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 载入完头像更新UI
	 */
	public class PendingAvatarCallback extends com.ralnozo.sdk.utils.ImageLoader {
		@Override
		public void load(String ownerId, ImageView headPic,
								  String url) {
			try{
			for(int i = 0; i< checkedFriendIds.size(); i++){
				ForwardItem item= checkedFriendIds.get(i);
				if(item.getHeadPhotoId().equals(ownerId) && ImageUtil.isCached(item.getHeadPhotoId(),url)){
					item.setHeadPhotoUrl(url);
					headPic.setTag(url);
					imageLoader.displayWithFallback(headPic, "", url, avatarLoadCallback);
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * params[0] is the URL, and it is compared with the view's tag so that a late bitmap for
	 * another URL is ignored.
	 */
	ImageLoader.ImageCallback avatarLoadCallback=new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap,
									  Object... params) {
			if (imageView == null || bitmap == null) {
				return;
			}
			String url = (String) params[0];
			if (url != null && (url.equals(imageView.getTag()))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	//取消选择的人头像view对象
	private void removeAvatarView(ForwardItem item){
		try{
		// Uses the same id-plus-isGroup key that addAvatarView used to store the view.
		ImageView head=loadingHead.get(item.getId()+item.isGroup());
		selectedUsersContainer.removeView(head);
		loadingHead.remove(item.getId()+item.isGroup());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
