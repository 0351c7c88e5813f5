/*
 * Lets the user pick contacts either to create a new group chat or, when isAddFriend is set, to
 * add members to an existing group. The friend list from ChatHelper is shown with an alphabetic
 * bar and a search filter. Tapping a row calls toggleContact, which flips the contact's vip flag
 * as its selection mark, updates selectedContacts and newlySelectedContacts, adds or removes a
 * thumbnail in the head-photo strip and refreshes the confirm button. Confirm hands the lists to
 * GroupUtil, and the confirming flag keeps it to one request at a time. A push listener closes the
 * screen when a matching group message arrives, and onDestroy clears every contact's vip flag.
 */
package com.ralnozo.sdkdemo.group;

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
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.group.adapter.GroupSelectItemBinder;
import com.ralnozo.sdkdemo.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupSelectListActivity extends BaseActivity {
	private EditText searchEdit;
	private ListView contactList;
	private ImageView backButton;
	private TextView confirmButton;
	private GroupSelectItemBinder contactAdapter;
	private String groupId;
	private GroupInfo group;
	private RecordDao chatHelper;
	private FriendQuickAlphabeticBar alphabeticBar;	
	private List<UserInfo> allContacts;
	/**
	 * Starts with the current user (new group) or the existing members (add mode), so the confirm
	 * counts subtract those entries.
	 */
	private List<UserInfo> selectedContacts = new ArrayList<UserInfo>();
	/**
	 * Only the contacts tapped on this screen; this is what addMembersToGroup receives as the new
	 * members.
	 */
	private List<UserInfo> newlySelectedContacts = new ArrayList<UserInfo>();
	/**
	 * Is the very same list object as allContacts while no search text is entered.
	 */
	private List<UserInfo> displayedContacts = new ArrayList<UserInfo>();
	private LinearLayout headPhotoLayout;
	private boolean isAddFriend = false;
	/**
	 * Keyed by the user id parsed as an integer, so ids must be numeric.
	 */
	private HashMap<Integer,ImageView>headPhotos=new HashMap<Integer,ImageView>();
	private View loadingView;
	private ImageLoader imageLoader;  
	private boolean singleChatAddFriend = false;
	private String singleChatFriendId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_select_list_activity);
		try{
			// Registered here and unregistered in onDestroy.
			PushUtil.registerListener(pushListener);
			imageLoader=new ImageLoader(this);
			isAddFriend=getIntent().getBooleanExtra("isAddFriend", false);
			singleChatAddFriend = getIntent().getBooleanExtra("singleChatAddFriend", false);
			singleChatFriendId = getIntent().getStringExtra("singleChatFriendID");
			groupId = getIntent().getStringExtra("groupid");
			// The group is only dereferenced in add-member mode.
			group = GroupCache.findGroup(groupId);
			chatHelper = new RecordDao(this);
			initViews();
			// Runs after initViews because showContacts needs the list view and the alphabetic
			// bar.
			loadContacts();
		}catch(Exception e){
			// Any failure during setup closes the screen.
			this.finish();
			e.printStackTrace();	
		}
		
	}
	
	private void loadContacts(){
		allContacts = ChatHelper.getFriends();
		if (singleChatAddFriend) {
			// The current user and the single-chat partner start out selected. The partner's row
			// is also flagged in allContacts so that it shows as checked, and toggleContact will
			// not unselect it.
			selectedContacts.add(AccountManager.getCurrentUser());
			UserInfo singleChatUser = ChatHelper.findUser(singleChatFriendId).copy();
			selectedContacts.add(singleChatUser);
			for(int i=0;i<allContacts.size();i++)
			{
				if (allContacts.get(i).getUserId().equals(singleChatFriendId)) {
					// Flips rather than sets the flag, so it relies on the flag being false on
					// entry, as onDestroy leaves it.
					allContacts.get(i).setVip(!allContacts.get(i).isVip());//选中状态
				}
			}
		}
		else{
			if (!isAddFriend) {
				selectedContacts.add(AccountManager.getCurrentUser());
			} else {
				// Existing members count as selected and are marked in allContacts so their rows
				// show as checked.
				selectedContacts.addAll(group.getMembers());
				for(int i=0;i<group.getMembers().size();i++)//已经存在群里的联系人剔除,使其不能选中
				{
					for (int j = 0; j < allContacts.size(); j++) {
						if (allContacts.get(j).getUserId().equals(group.getMembers().get(i).getUserId()))
						{
							allContacts.get(j).setVip(!allContacts.get(j).isVip());
						}
					}
				}
			}
		}
		
		// Shares the reference; no copy is made.
		displayedContacts = allContacts;
		showContacts(displayedContacts);
	}
	
	private void initViews(){
		loadingView = findViewById(R.id.RelativeLayoutJiazai);
		loadingView.setVisibility(View.GONE);
		headPhotoLayout=(LinearLayout)findViewById(R.id.group_select_headphoto_linearLayout);
		searchEdit = (EditText)findViewById(R.id.forward_search_edittext);
		searchEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				try{
					// Non-empty trimmed text builds a new list of the contacts whose
					// matchesKeyword accepts it; empty text restores the full list.
					String search = arg0.toString().trim();
					if(!TextUtils.isEmpty(search)){
						displayedContacts = new ArrayList<UserInfo>();
						for(int i = 0; i < allContacts.size(); i ++){
							if(allContacts.get(i).matchesKeyword(search))
								displayedContacts.add(allContacts.get(i));
						}
					}else
						displayedContacts = allContacts;
					showContacts(displayedContacts);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				GroupSelectListActivity.this.finish();
			}
		});

		confirmButton = (TextView)findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The flag stays set until a failure or completion callback clears it, or until
				// success finishes the screen.
				if(!confirming) {
					confirming = true;
					if (isAddFriend) {
						createGroup();
					} else {
						createGroupAndChat();
					}
				}
			}
		});
		contactList = (ListView)findViewById(R.id.contact_list);
		
		alphabeticBar =(FriendQuickAlphabeticBar)findViewById(R.id.fast_scroller);
		
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try{
					// The position indexes displayedContacts, the list most recently handed to
					// showContacts.
					UserInfo friend = displayedContacts.get(arg2);
					toggleContact(friend);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void toggleContact(UserInfo friend){
		try{
			// The single-chat partner and any existing group member are locked, so tapping them
			// does nothing.
			if (singleChatAddFriend) {
				if (friend.getUserId().equals(singleChatFriendId)) {
					return;
				}
			}
			if (isAddFriend){
				for(int i = 0;i<group.getMembers().size();i++)
					if (friend.getUserId().equals(group.getMembers().get(i).getUserId())) {
						return;
					}
			}
			// A false vip flag means the contact is not yet selected.
			if(!friend.isVip()){
				selectedContacts.add(friend);
				newlySelectedContacts.add(friend);			
				addHeadPhoto(friend);
				// Clearing the search fires afterTextChanged, which brings back the full list.
				if(!TextUtils.isEmpty(searchEdit.getText().toString().trim())){
					searchEdit.setText("");
				}
			} else {
				selectedContacts.remove(friend);
				newlySelectedContacts.remove(friend);
				removeHeadPhoto(friend);
			}
			// The flag is flipped after the lists change, so the adapter refresh below sees the
			// new state.
			friend.setVip(!friend.isVip());
			if(contactAdapter!=null)contactAdapter.notifyDataSetChanged();
			if (isAddFriend) {
				// Only newly added contacts are counted: with 3 members and 2 taps, 5 - 3 = 2 is
				// shown on the button; with 0 new, the button is disabled.
				if(selectedContacts.size()-group.getMembers().size()<1){
					confirmButton.setEnabled(false);
					confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
					confirmButton.setText("确定");
				}else{
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(R.color.white));
					confirmButton.setText("确定("+(selectedContacts.size()-group.getMembers().size())+")");
				}
			} else {
				// The current user is excluded from the shown count. User plus 1 friend gives 2,
				// so the button is disabled; user plus 2 friends gives 3, so it is enabled and
				// shows 2.
				if(selectedContacts.size()<3){//选中的好友需要至少2个人
					confirmButton.setEnabled(false);
					confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
					confirmButton.setText("确定");
				}else{
					confirmButton.setEnabled(true);
					confirmButton.setTextColor(getResources().getColor(R.color.white));
					confirmButton.setText("确定("+(selectedContacts.size()-1)+")");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}	
	}

	private void showContacts(List<UserInfo> friends) {
		try{
			// A new adapter is built for each list, and the alphabetic bar is re-pointed at the
			// list view every time.
			contactAdapter = new GroupSelectItemBinder(this, friends, alphabeticBar);
			contactList.setAdapter(contactAdapter);
			alphabeticBar.setOverlay((TextView) findViewById(R.id.fast_position));
			alphabeticBar.setListView(contactList);
			alphabeticBar.setHeight(alphabeticBar.getHeight());
			alphabeticBar.setVisibility(View.VISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	protected void onDestroy() {
		try{
			PushUtil.unregisterListener(pushListener);
			// Resets every contact's selection mark so that the next opening starts clear.
			for(int i = 0; i < allContacts.size(); i ++){
				allContacts.get(i).setVip(false);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private void addHeadPhoto(UserInfo friend){
		try{
			ImageView headPhoto=new ImageView(this);
			// Each selected contact gets a 50dp square thumbnail with 10dp margins on the left,
			// top and bottom.
			int size = CommonUtil.dpToPx(this,50);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size,size);
			param.leftMargin = CommonUtil.dpToPx(this,10);
			param.topMargin= CommonUtil.dpToPx(this,10);
			param.bottomMargin=CommonUtil.dpToPx(this,10);
			headPhoto.setLayoutParams(param);
			headPhotoLayout.addView(headPhoto);
			headPhotos.put(Integer.valueOf(friend.getUserId()), headPhoto);
			// headImagePath holds a local image path once the head image has been downloaded; see
			// ContactAvatarCallback.
			if(!TextUtils.isEmpty(friend.getHeadImagePath())&&ImageUtil.isCached(friend.getHeadImg(), friend.getHeadImagePath())){
				// The tag lets avatarLoadCallback apply only the bitmap whose path matches this
				// view.
				headPhoto.setTag(friend.getHeadImagePath());
				imageLoader.displayWithFallback(headPhoto,"",friend.getHeadImagePath(),avatarLoadCallback);
			}else{
				// A placeholder is shown first; when a remote head image exists, avatarCallback
				// later fills the view once the download finishes.
				headPhoto.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(friend.getHeadImg())){
					ImageUtil.loadImage(headPhoto, friend.getHeadImg(), avatarCallback);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void removeHeadPhoto(UserInfo friend){
		try{
			// Looks the view up under the same integer key that addHeadPhoto used.
			ImageView headPhoto=headPhotos.get(Integer.valueOf(friend.getUserId()));
			headPhotoLayout.removeView(headPhoto);
			headPhotos.remove(Integer.valueOf(friend.getUserId()));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Set by the confirm click and cleared on failure or completion, so repeated taps do not send
	 * a second request.
	 */
	private boolean confirming = false;
	
	private void createGroup(){
		
		  // On success the screen returns RESULT_OK to its caller and closes.
		  GroupUtil.getInstance(this.getApplicationContext()).addMembersToGroup(newlySelectedContacts, selectedContacts, groupId, group, new FriendUtil.ResultCallback() {
			
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						GroupSelectListActivity.this.setResult(RESULT_OK);
						GroupSelectListActivity.this.finish();
					}
				});
			}
			
			@Override
			public void onFailure() {
				// Clears the flag so the user can tap confirm again.
				confirming = false;
			}
		});

	}
	
	private void createGroupAndChat(){
		try{
			// The loading overlay stays visible until groupCreationListener hides it.
			loadingView.setVisibility(View.VISIBLE);
			
			GroupUtil.GroupListCallback callback = new GroupUtil.GroupListCallback() {
				@Override
				public void onGroup(final GroupInfo group) {
					runOnUiThread(new Runnable() {
						public void run() {
							try{
								Intent detailIntent=new Intent(GroupSelectListActivity.this,CustomServiceListDetail.class);
								detailIntent.putExtra("isGroupChat", true);
								detailIntent.putExtra("userid", Integer.valueOf(group.getGroupId()));		
								detailIntent.putExtra("toNickName", group.getName());		
								startActivity(detailIntent);	
								GroupSelectListActivity.this.setResult(RESULT_OK);
								GroupSelectListActivity.this.finish();
							}catch (Exception e) {
								e.printStackTrace();
							}	
						}
					});
				}
				@Override
				public void onGroups(List<GroupInfo> groups) {}	
			};
			final GroupUtil.DoneCallback groupCreationListener = new GroupUtil.DoneCallback(){
				@Override
				public void onDone(){
					runOnUiThread(new Runnable() {
						public void run() {
							confirming = false;
							loadingView.setVisibility(View.GONE);
						}
					});

				}			
			};
			
			// selectedContacts includes the current user along with the chosen friends.
			GroupUtil.getInstance(this.getApplicationContext()).inviteMembers(selectedContacts, callback, groupCreationListener);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows a downloaded avatar on the selected contacts whose head image matches the url.
	 */
	public class ContactAvatarCallback extends com.ralnozo.sdk.utils.ImageLoader {

		public ContactAvatarCallback() {
			super();
		}

		@Override
		public void load(String url, ImageView image, String file) {
			try{
				for(int i = 0 ; i < selectedContacts.size(); i ++){
					UserInfo friend = selectedContacts.get(i);
					// Stores the downloaded file in headImagePath, so later thumbnails for this contact
					// load from the local file.
					if(friend.getHeadImg().equals(url)&&ImageUtil.isCached(friend.getHeadImg(), file)) {
						friend.setHeadImagePath(file);
						image.setTag(file);
						imageLoader.displayWithFallback(image,"",file,avatarLoadCallback);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	ImageLoader.ImageCallback avatarLoadCallback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			// Null results are dropped without changing the view.
			if (imageView == null || bitmap == null) {
				return;
			}
			// The first extra parameter is compared with the view's tag, so a late result for a
			// different path is ignored.
			String fileUrl = (String) params[0];
			if (fileUrl != null && fileUrl.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	private ContactAvatarCallback avatarCallback = new ContactAvatarCallback();
	
	private PushListener pushListener = new PushListener() {
		
		@Override
		public void onPushText(String text) {
			try{
				// One leading separator is stripped, and the text is split on that separator so
				// that each piece is handled separately.
				text=text.replaceFirst("^\u307c\u2228", "");
				String pushStrs[] = text.split("\u307c\u2228");
				for(int i=0;i<pushStrs.length;i++)
				{
					String str = pushStrs[i];
					if (str.startsWith("1211")) {//群聊成员解散
						// The substring taken from offset 24, 20 characters long and trimmed, is
						// compared with this screen's groupId; on a match the screen closes.
						String groupid = TextWidthUtils.substringTrimmed(str, 24, 20);
						if (TextUtils.equals(groupId, groupid)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GroupSelectListActivity.this.finish();
								}
							});
						}
					}else if (str.startsWith("1212")) {//群聊成员有增减
						// Pieces whose field at offset 4 equals the current user's id are skipped,
						// so the user's own changes do not close the screen.
						String operFriendId = TextWidthUtils.substringTrimmed(str, 4, 20);//操作者id,看下是不是自己操作的
						if(TextUtils.equals(operFriendId, AccountManager.getCurrentUser().getUserId()))continue;
						String groupid = TextWidthUtils.substringTrimmed(str, 24, 20);
						if (TextUtils.equals(groupId, groupid)) {
							// finish is posted to the UI thread because push callbacks may arrive
							// on another thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GroupSelectListActivity.this.finish();
								}
							});
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onPushMessage(PushMessage message) {
		}
		
		@Override
		public void onPushEvent(PushEvent e) {
		}
	};

}
