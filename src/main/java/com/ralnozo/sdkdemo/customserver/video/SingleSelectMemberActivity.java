/*
 * Shows the current group's members, minus the current user, as a sorted list with an alphabet
 * scroll bar, and returns the tapped member to the caller as an activity result. onCreate reads
 * the group id and head image from the intent and looks the group up in GroupCache. It then wires
 * the views, and loadMembers builds allMembers and hands it to showMembers. Typing in the search
 * box filters allMembers into displayedMembers and rebuilds the adapter. A tap reads
 * displayedMembers at the clicked position and finishes with RESULT_OK, and onDestroy clears the
 * vip flags that loading set.
 */
package com.ralnozo.sdkdemo.customserver.video;

import android.app.Activity;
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
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.utils.ImageLoader;
import com.ralnozo.sdk.utils.ImageUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.chatutil.KeyboardUtil;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.customserver.video.adapter.SingleSelectMemberAdapter;
import com.ralnozo.sdkdemo.customserver.video.view.MultVideoQuickAlphabeticBar;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SingleSelectMemberActivity extends BaseActivity {

	private ListView listView;
	private MultVideoQuickAlphabeticBar alphabeticBar;
	/**
	 * Members whose ids get their vip flag set in loadMembers; HeadPhotoLoader also walks this
	 * list.
	 */
	private List<UserInfo> selectedMembers = new ArrayList<UserInfo>();
	private SingleSelectMemberAdapter memberAdapter;
	private LinearLayout headPhotoLayout;
	private EditText searchEditText;
	private GroupInfo group;
	private String groupHeadImage;
	private ImageView backButton;
	/**
	 * Full member list built by loadMembers; search filters from it and onDestroy walks it.
	 */
	private List<UserInfo> allMembers;
	private List<UserInfo> tempMembers = new ArrayList<UserInfo>();
	private String groupId;
	/**
	 * Holds the list object given to the current adapter, because showMembers sorts it in place,
	 * so click positions index straight into it.
	 */
	private List<UserInfo> displayedMembers = new ArrayList<UserInfo>();
  private com.ralnozo.sdkjar.im.ImageLoader imageLoader;

	/**
	 * Decides in loadMembers whether the current user is added to selectedMembers or existing
	 * selections are re-marked in allMembers.
	 */
	private boolean initialized = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.single_video_select_list_activity);
		imageLoader = new com.ralnozo.sdkjar.im.ImageLoader(this);
		groupId = getIntent().getStringExtra("groupid");
		groupHeadImage = getIntent().getStringExtra("groupHeadImg");
		group = GroupCache.findGroup(groupId);
		// initViews must run first because showMembers, reached from loadMembers, uses listView
		// and alphabeticBar.
		initViews();
		loadMembers();
	}
	
	private void loadMembers()
	{
		// If no group was found for groupId, the NullPointerException from group.getMembers() is
		// caught here and no adapter is set.
		try
		{
			allMembers = new ArrayList<UserInfo>();
			for(int i=0;i<group.getMembers().size();i++)
			{
				// The current user is left out of the list, and every other member is added as its
				// copy().
				if (!TextUtils.equals(group.getMembers().get(i).getUserId(), AccountManager.getInstance().getUserId()))
				{
					allMembers.add(group.getMembers().get(i).copy());
				}
				else
				{
					// only the group owner gets the "everyone" entry
					if (group.getOwnerId().equals(AccountManager.getInstance().getUserId()))
					{
						UserInfo userBean = new UserInfo();
						userBean.setUserId("-2");
						userBean.setNickname("所有人");
						userBean.setHeadImg(groupHeadImage);
						// Inserted at index 0, but showMembers re-sorts with
						// UserInfo.sortComparator, so its final place depends on its sort key.
						allMembers.add(0,userBean);
					}

				}
			}
			if(!initialized)
			{
				UserInfo bean = AccountManager.getInstance().getCurrentUser();
				bean.setVip(true);
				selectedMembers.add(bean);
			}
			else
			{
				// Marks each list entry whose user id matches a selected member; with two
				// selections and ten members this is twenty id comparisons.
				for(int i=0;i<selectedMembers.size();i++)
				{
					for(int j=0;j<allMembers.size();j++)
					{
						if(allMembers.get(j).getUserId().equals(selectedMembers.get(i).getUserId()))
							allMembers.get(j).setVip(true);
					}
				}
			}

			// Both fields now point at one list, so the in-place sort in showMembers also orders
			// allMembers.
			displayedMembers = allMembers;
			showMembers(displayedMembers);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initViews() {
		headPhotoLayout = (LinearLayout)findViewById(R.id.group_select_headphoto_linearLayout);

		searchEditText = (EditText) findViewById(R.id.forward_search_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {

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
				try
				{
					String typedText = s.toString().trim();
					// The trimmed text decides: a blank box restores the full list, and anything
					// else keeps only members that matchesKeyword accepts, in allMembers order.
					if (!TextUtils.isEmpty(typedText)) {
						// A fresh list, so filtering never removes entries from allMembers.
						displayedMembers = new ArrayList<UserInfo>();

						for (int i=0;i<allMembers.size();i++) {
							UserInfo ub =allMembers.get(i);

							if(ub.matchesKeyword(typedText)) {
								displayedMembers.add(ub);
							}
						}
					} else {
						displayedMembers = allMembers;
					}

					showMembers(displayedMembers);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.contact_list);
		alphabeticBar = (MultVideoQuickAlphabeticBar) findViewById(R.id.fast_scroller);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
				try {
					// position matches displayedMembers because the adapter was built on that same
					// list object after sorting.
					UserInfo m = displayedMembers.get(position);
                    Intent result = new Intent();
                    // putExtra with a UserInfo needs it to be Parcelable or Serializable; the
                    // caller reads it back under the key userBean.
                    result.putExtra("userBean", m);
                    setResult(Activity.RESULT_OK, result);
                    finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	
	private void showMembers(List<UserInfo> members)
	{
		// Sorts the passed list in place before the adapter reads it, which the adapter's
		// first-index-per-key table depends on.
		Collections.sort(members, UserInfo.sortComparator);
		// A new adapter per call rebuilds the letter index for the list now shown.
		memberAdapter = new SingleSelectMemberAdapter(this, members, alphabeticBar);
		listView.setAdapter(memberAdapter);
		alphabeticBar.bindTipView((TextView) findViewById(R.id.fast_position));
		alphabeticBar.setListView(listView);
		alphabeticBar.setHeight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onDestroy()
	{
		try
		{
			// Resets the vip flags set while loading, for every entry in allMembers, before the
			// activity is torn down.
			for(int i=0;i<allMembers.size();i++)
			{
				allMembers.get(i).setVip(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
	@Override
	public void finish() {
		try {
			KeyboardUtil.hideKeyboard(this,searchEditText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * Updates only selected members whose head image equals url. The new path is saved as the
	 * headImagePath and the view is tagged so imageCallback accepts the result.
	 */
	public class HeadPhotoLoader extends ImageLoader {

		@Override
		public void load(String url, ImageView headPhoto, String headImg) {
			try{
				for(int j=0;j<selectedMembers.size();j++){
					UserInfo bean=selectedMembers.get(j);
					if(bean.getHeadImg().equals(url)&&ImageUtil.isCached(bean.getHeadImg(), headImg)){
						bean.setHeadImagePath(headImg);
						headPhoto.setTag(headImg);
						imageLoader.displayWithFallback(headPhoto, "", headImg, imageCallback);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	private boolean isLoaded=false;
	private HeadPhotoLoader headPhotoLoader=new HeadPhotoLoader();
	private HashMap<Integer, ImageView> viewCache = new HashMap<Integer, ImageView>();
	/**
	 * Sets the bitmap only when the first extra value equals the view's current tag, so a view
	 * whose tag has since moved to another path ignores the late result.
	 */
	com.ralnozo.sdkjar.im.ImageLoader.ImageCallback imageCallback = new com.ralnozo.sdkjar.im.ImageLoader.ImageCallback() {
		@Override
		public void onLoaded(ImageView imageView, Bitmap bitmap, Object... objects) {
			if (imageView != null && bitmap != null) {
				String msgId = (String) objects[0];
				if (msgId != null && msgId.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};
}
