/*
 * Displays the user's groups as a list and opens a group chat screen when one is tapped. On every
 * resume it either asks GroupCache to sync, when its groupsStale flag is set, or reads the cached
 * groups straight away. After a successful sync, groupsListener re-reads the cache on the UI
 * thread. Both paths end in showGroupList, which rebuilds the adapter from the groups field, so
 * the click handler indexes the same list the adapter shows.
 */
package com.ralnozo.sdkdemo.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.cache.SyncCallback;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.group.adapter.UserItemBinder;

import java.util.ArrayList;
import java.util.List;

public class GroupMainActivity extends BaseActivity {
	private ListView groupListView;
	private UserItemBinder adapter;
	/**
	 * Replaced by the cache's list on every refresh; click positions index into whichever list was
	 * last shown.
	 */
	private List<GroupInfo> groups = new ArrayList<GroupInfo>();
	private ImageView emptyView;
	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_main_list_activity);
		initViews();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from a chat screen re-reads the cache or starts a
		// new sync.
		loadGroups();
		super.onResume();
	}
	
	private void loadGroups() {
		// When stale, nothing is shown here; the list is filled later by groupsListener.
		if(GroupCache.groupsStale) {
			GroupCache.syncGroups(this, groupsListener);
		} else {
			groups = GroupCache.getGroups();
			showGroupList();
		}
	}
	
	private void initViews(){
		backButton = (ImageView)findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				GroupMainActivity.this.finish();
			}
			
		});
		
		groupListView = (ListView)findViewById(R.id.group_main_list);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try{
					GroupInfo m_group = groups.get(position);
					Intent detailIntent=new Intent(GroupMainActivity.this,CustomServiceListDetail.class);
					detailIntent.putExtra("isGroupChat", true);
					// The group id is parsed as an integer and sent under the "userid" key
					// together with isGroupChat true; a non-numeric id throws and is caught below.
					detailIntent.putExtra("userid", Integer.valueOf(m_group.getGroupId()));		
					detailIntent.putExtra("toNickName", m_group.getName());		
					startActivity(detailIntent);
				}catch (Exception e) {
					e.printStackTrace();
				}	
			}			
		});
		emptyView = (ImageView)findViewById(R.id.iv_group_empty);
		// Stays hidden until showGroupList decides from the loaded list.
		emptyView.setVisibility(View.GONE);

	}
	
	private void showGroupList() {
		try{
			if(groups.isEmpty())
				emptyView.setVisibility(View.VISIBLE);
			else 
				emptyView.setVisibility(View.GONE);
			// A new adapter is built on each refresh instead of updating the old one.
			adapter = new UserItemBinder(this, groups);
			groupListView.setAdapter(adapter);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SyncCallback groupsListener = new SyncCallback(){

		@Override
		public void onResult(boolean success) {
			// On a failed sync nothing changes, and the previously shown list stays.
			if(success) {
				// Views and the groups field are touched here, so the reload is routed through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						groups = GroupCache.getGroups();
						showGroupList();
					}
				});
			}
		}
	};
}
