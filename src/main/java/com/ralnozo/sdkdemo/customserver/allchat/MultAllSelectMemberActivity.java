/*
 * Lets the user pick friends for a multi-person meeting and, outside add mode, starts a Jitsi
 * meeting with them. loadMembers reads the friend list and shows it through showMembers. The
 * search box filters that same list into visibleMembers. List clicks go to toggleMember, which
 * keeps selectedMembers, pickedMembers, the avatar strip and the confirm button in step. Selection
 * is stored on each UserInfo through its vip flag, and the adapter is refreshed to show it.
 * Confirming calls submitSelection, which joins the selected ids and launches the meeting screen,
 * and onDestroy clears the flags again.
 */
package com.ralnozo.sdkdemo.customserver.allchat;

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
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdk.view.JitsiMeetingAtivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.chatutil.KeyboardUtil;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.customserver.allchat.adapter.MemberAdapter;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultAllSelectMemberActivity extends BaseActivity {
	/** 页面组件*/
	private ImageView backButton;
	private LinearLayout headPhotoLayout;
	private EditText searchInput;
	private TextView confirmButton;
	private ListView memberList;
	private MultVideoQuickAlphabeticBar alphabeticBar;
	/** 已选中的member集合 */
	private List<UserInfo> selectedMembers=new ArrayList<>();
	/** 新增的member集合*/
	private List<UserInfo> pickedMembers=new ArrayList<>();
	/**
	 * Friend list from ChatHelper. visibleMembers is either this same list object or a filtered
	 * copy of it.
	 */
	private List<UserInfo> allMembers;
	/**
	 * Always the list handed to the current adapter, so a click position indexes straight into it.
	 */
	private List<UserInfo> visibleMembers=new ArrayList<>();
	private MemberAdapter memberAdapter;
	private ImageLoader imageLoader;
	/**
	 * Passed to ImageUtil.loadImage for avatars that are not cached locally and must be
	 * downloaded.
	 */
	private AvatarLoadCallback placeholderCallback=new AvatarLoadCallback();
	/** 是否是添加组员模式 */
	private boolean addFriendMode=false;
	/** 已选成员头像列表，按用户id索引 */
	private HashMap<Integer, ImageView> avatarViews = new HashMap<>();
	/** 是否是网络电话模式 */
	private boolean audioChatMode = false;
	/** 确定按钮是否在执行操作 */
	private boolean confirming = false;
	/**
	 * Comma-joined selected ids built by submitSelection and sent as the memberids extra.
	 */
	String memberIds="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mult_all_select_list_activity);
		imageLoader = new ImageLoader(this);
		// Both modes come from the launching intent and default to false when the extra is absent.
		addFriendMode = getIntent().getBooleanExtra("isAddFriend", false);
		audioChatMode = getIntent().getBooleanExtra("isAudioChat", false);
		initViews();
		loadMembers();
	}

	private void loadMembers() {
		try {
			allMembers = ChatHelper.getFriends();
			if (!addFriendMode) {
				UserInfo user=AccountManager.getInstance().getCurrentUser();
				// Outside add mode the current user is flagged and placed first in
				// selectedMembers, so confirm counts subtract one for it. The id check in
				// toggleMember keeps it from being unselected.
				user.setVip(true);
				selectedMembers.add(user);
			} else {
				// In add mode, flags every friend whose id equals that of an already selected
				// member, comparing ids rather than objects.
				for (int i = 0; i < selectedMembers.size(); i++) {
					for (int j = 0; j < allMembers.size(); j++) {
						if (allMembers.get(j).getUserId().equals(selectedMembers.get(i).getUserId())) {
							allMembers.get(j).setVip(true);
						}
					}
				}
			}
			//类中清单变量复制
			visibleMembers = allMembers;
			showMembers(visibleMembers);
		}catch (Exception e){
			// A failure here, such as a null current user, leaves the list unshown.
			e.printStackTrace();
		}
	}

	private void initViews(){
		headPhotoLayout = (LinearLayout) super
				.findViewById(R.id.group_select_headphoto_linearLayout);
		searchInput= (EditText) super
				.findViewById(R.id.forward_search_edittext);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,

										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					String key = s.toString().trim();
					// A non-blank trimmed key rebuilds visibleMembers from allMembers using
					// matchesKeyword. Blank text points visibleMembers back at the full list.
					if (!TextUtils.isEmpty(key)) {
						//遍历累计操作结果 赋予列表显示
						visibleMembers = new ArrayList<UserInfo>();
						for (int i = 0; i < allMembers.size(); i++) {
							if (allMembers.get(i).matchesKeyword(key)) {
								visibleMembers.add(allMembers.get(i));
							}
						}
					} else {
						visibleMembers = allMembers;
					}
					// Rebuilds the adapter for the new list, so click positions keep matching
					// visibleMembers.
					showMembers(visibleMembers);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView) super
				.findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		confirmButton = (TextView) super
				.findViewById(R.id.group_select_confirm_textview);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before and cleared after the work, within this same call.
				if (!confirming) {
					confirming = true;
					if (!addFriendMode) {
						//此时创建会议 将指定人员加入会议室
						submitSelection();
					}
					confirming = false;
				}
			}
		});
		memberList= (ListView) super
				.findViewById(R.id.contact_list);
		alphabeticBar= (MultVideoQuickAlphabeticBar) super
				.findViewById(R.id.fast_scroller);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// The position indexes visibleMembers, which matches the adapter because
					// showMembers is always given that list.
					UserInfo userInfo = visibleMembers.get(position);
					toggleMember(userInfo);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/***
	 * 拼接已选成员id并发起会议
	 */
	private void submitSelection() {
		try {
			// The click already runs on the UI thread, so the runnable executes at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Example: ids "7" and "12" build "7,12,", and the substring drops the
					// trailing comma to give "7,12". The current user added by loadMembers keeps
					// the list from being empty.
					for (int i = 0; i < selectedMembers.size(); i++) {
						memberIds += selectedMembers.get(i).getUserId() + ",";
					}
					memberIds = memberIds.substring(0, memberIds.length() - 1);
					//发起会议
					if (!audioChatMode) {
						// Room name is a random UUID with its dashes removed, leaving 32 hex
						// characters.
						String roomName = UUID.randomUUID().toString().replace("-", "");
						Intent intent = new Intent(MultAllSelectMemberActivity.this, JitsiMeetingAtivity.class);
						intent.putExtra("roomName", roomName);
						intent.putExtra("toUserID", "");
						intent.putExtra("isVideoMuted", false);
						intent.putExtra("isSendVideo", true);
						intent.putExtra("type", 5);
						intent.putExtra("finishType", 5);
						intent.putExtra("memberids", memberIds);
						intent.putExtra("isWaitMember", true);
						intent.putExtra("titleType", 0);
						startActivity(intent);
						// The overridden finish also hides the keyboard.
						finish();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 点击成员选中条 切换选中/未选中
	 */
	public void toggleMember(UserInfo userInfo) {
		try {
			//非自己的条目才可以切换选中/未选中状态
			if (!TextUtils.equals(userInfo.getUserId(), AccountManager.getInstance().getUserId())) {
				// An unset flag means this click selects the member, and a set flag means it
				// unselects. The flag is flipped only after the lists and avatars are updated.
				if (!userInfo.isVip()) {
					// Refuses once the selection holds CommonUtil.maxMeetingMembers entries. Outside add
					// mode, that count includes the current user.
					if (selectedMembers.size() > CommonUtil.maxMeetingMembers - 1) {
						showToast("超过成员上限");
						return;
					}else{
						selectedMembers.add(userInfo);
						pickedMembers.add(userInfo);
						addAvatar(userInfo);
						if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
							// Clearing the text fires afterTextChanged, which restores the full
							// list and rebuilds the adapter.
							searchInput.setText("");
						}
					}

				} else {
					// Removal matches by UserInfo equality. These lists hold the same objects
					// taken from visibleMembers.
					selectedMembers.remove(userInfo);
					pickedMembers.remove(userInfo);
					removeAvatar(userInfo);
				}
				//切换选中/未选中状态
				userInfo.setVip(!userInfo.isVip());
				if (memberAdapter != null) {
					memberAdapter.notifyDataSetChanged();
				}
				// Add mode counts only new picks and enables confirm once at least one exists.
				if (addFriendMode) {
					if (pickedMembers.size() < 1) {
						confirmButton.setEnabled(false);
						confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
						confirmButton.setText("确定");
					} else {
						confirmButton.setEnabled(true);
						confirmButton.setTextColor(getResources().getColor(R.color.white));
						confirmButton.setText("确定" + "(" + pickedMembers.size() + ")");
					}
				} else {
					// selectedMembers includes the current user here, so two entries mean one
					// other person and the label shows size minus one. For example, self plus
					// three picks shows 确定(3).
					if (selectedMembers.size() < 2) {
						confirmButton.setEnabled(false);
						confirmButton.setTextColor(getResources().getColor(R.color.detail_gray));
						confirmButton.setText("确定");
					} else {
						confirmButton.setEnabled(true);
						confirmButton.setTextColor(getResources().getColor(R.color.white));
						confirmButton.setText("确定" + "(" + (selectedMembers.size() - 1) + ")");
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showMembers(List<UserInfo> userInfos){
		// Each call builds a fresh adapter and rebinds the alphabet bar to the list and its tip
		// view.
		memberAdapter = new MemberAdapter(this,userInfos,alphabeticBar);
		memberList.setAdapter(memberAdapter);
		//点击提示显示对象
		alphabeticBar.bindTipView((TextView)findViewById(R.id.fast_position));
		//为字母栏设置对应的list列表
		alphabeticBar.setListView(memberList);
		alphabeticBar.setHeight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		try {
			// Clears the vip flag on every friend object so selection marks do not stay on them
			// after the screen closes. A null allMembers from a failed load throws and is caught.
			for (int i = 0; i < allMembers.size(); i++) {
				//设置合计选中状态为false
				allMembers.get(i).setVip(false);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 添加头像
	 */
	private void addAvatar(UserInfo userInfo) {
		try {
			// Builds a 50dp square view with 10dp left, top and bottom margins and appends it to
			// the avatar strip.
			ImageView headView = new ImageView(this);
			int headWidth = CommonUtil.dpToPx(this, 50.0F);
			int headMargin = CommonUtil.dpToPx(this, 10.0F);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headWidth, headWidth);
			lp.leftMargin = headMargin;
			lp.topMargin = headMargin;
			lp.bottomMargin = headMargin;
			headView.setLayoutParams(lp);
			headPhotoLayout.addView(headView);
			// Keyed by the string id parsed as an Integer, so removeAvatar finds the same view. A
			// non-numeric id throws NumberFormatException, which the catch absorbs.
			avatarViews.put(Integer.valueOf(userInfo.getUserId()), headView);
			// Uses the locally cached file named by headImagePath when it exists. Otherwise it shows the
			// default image and downloads.
			if (!TextUtils.isEmpty(userInfo.getHeadImagePath()) && ImageUtil.isCached(userInfo.getHeadImg(), userInfo.getHeadImagePath())) {
				// imageCallback compares this tag with the loaded path before setting the bitmap.
				headView.setTag(userInfo.getHeadImagePath());
				//显示本地缓存的头像
				imageLoader.displayWithFallback(headView, "", userInfo.getHeadImagePath(), imageCallback);
			} else {
				// The default image stays until a download finishes and AvatarLoadCallback
				// replaces it.
				headView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(userInfo.getHeadImg())) {
					//网络缓存并显示头像
					ImageUtil.loadImage(headView, userInfo.getHeadImg(), placeholderCallback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 移除头像
	 */
	private void removeAvatar(UserInfo userInfo) {
        try {
            // Looks up the view with the same Integer key that addAvatar stored.
            ImageView avatar = avatarViews.get(Integer.valueOf(userInfo.getUserId()));
            headPhotoLayout.removeView(avatar);
            avatarViews.remove(Integer.valueOf(userInfo.getUserId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/***
	 * 本地没取到头像的回调缓存 显示头像并更新本地缓存
	 */
	public class AvatarLoadCallback extends com.ralnozo.sdk.utils.ImageLoader {
		@Override
		public void load(String url, ImageView imageView, String pathName) {
			try {
				// Matches the download by url among selected members and stores the cached path in
				// headImagePath, so later avatars load from cache.
				for (int i = 0; i < selectedMembers.size(); i++) {
					UserInfo userInfo = selectedMembers.get(i);
					// Acts only when the file at pathName is confirmed cached. Every selected
					// member sharing that url gets the path.
					if (userInfo.getHeadImg().equals(url) && ImageUtil.isCached(userInfo.getHeadImg(), pathName)) {
						userInfo.setHeadImagePath(pathName);
						imageView.setTag(pathName);
						imageLoader.displayWithFallback(imageView, "", pathName, imageCallback);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the bitmap only when params[0] equals the view's tag, so a view retagged since the
	 * request keeps its newer image.
	 */
	ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	@Override
	public void finish() {
		try {
			// Runs for every exit path, including the back button and the meeting launch.
			KeyboardUtil.hideKeyboard(this, searchInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.finish();
	}

}
