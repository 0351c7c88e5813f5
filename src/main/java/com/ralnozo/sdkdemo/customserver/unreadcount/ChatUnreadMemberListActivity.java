/*
 * Shows which members have and have not read a message, identified by the token extra, in two
 * lists that the user switches between with tabs. onCreate wires the views and then asks GroupUtil
 * for the read status. Its callback swaps in the two member lists, builds or refreshes their
 * adapters and tab labels, and sets dataLoaded. Leaving by the back key or the back image returns
 * the token and the unread count to the caller, with RESULT_OK only once the status has arrived.
 * Tapping a row hands that member to the profile screen through a static field.
 */
package com.ralnozo.sdkdemo.customserver.unreadcount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ChatUnreadMemberListActivity extends BaseActivity {

	private ListView unreadListView;
	private UnreadMemberAdapter unreadAdapter;
	private List<UserInfo> unreadMembers = new ArrayList<UserInfo>();

	private ListView readListView;
	private UnreadMemberAdapter readAdapter;
	private List<UserInfo> readMembers = new ArrayList<UserInfo>();

	/**
	 * Key sent to loadReadStatus and echoed back in the result. It becomes null if the launching
	 * intent carries no "token" extra.
	 */
	private String token = "";
	/**
	 * Set only inside the read-status callback. It decides between RESULT_OK and RESULT_CANCELED
	 * when the screen closes.
	 */
	private boolean dataLoaded = false;

	private TextView unreadTab;
	private TextView readTab;
	private RelativeLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_unread_member_list);

		token = getIntent().getStringExtra("token");

		// Views must exist before loading, because the callback writes into the list views and the
		// tab labels.
		initViews();

		loadMembers();
	}

	private void loadMembers()
	{
		GroupUtil.getInstance(this).loadReadStatus(token,new GroupUtil.ReadStatusCallback() {
					@Override
					public void onReadStatus(List<UserInfo> _unreadMembers,List<UserInfo> _readMembers) {

						// The lists from the callback replace the fields outright. The adapters
						// are created on the first refresh, so they are built around these new
						// lists.
						unreadMembers = _unreadMembers;
						readMembers = _readMembers;

						refreshUnreadList();
						refreshReadList();

						dataLoaded = true;
					}
				});

		// Called right after the request is issued rather than from the callback, so removing the
		// overlay does not wait for the data.
		hideLoading();
	}

	private void hideLoading()
	{
		// Posted through runOnUiThread so it can be called from any thread. A failure here only
		// prints its stack trace.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					loadingLayout.setVisibility(View.GONE);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles the key, and for back that normally finishes the
		// activity. The count is the size of whichever unread list is held at that moment, which
		// is 0 before loading.
		if (keyCode == event.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("token", token);
			intent.putExtra("count", unreadMembers.size());
			setResult(dataLoaded ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initViews()
	{
		loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setVisibility(View.VISIBLE);
		// Tapping the overlay also dismisses it.
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLoading();
			}
		});

		ImageView back = (ImageView) findViewById(R.id.btn_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("token", token);
				intent.putExtra("count", unreadMembers.size());
				setResult(dataLoaded ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
				finish();
			}
		});

		unreadTab = (TextView) findViewById(R.id.chat_unread_textview);
		unreadTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unreadListView.setVisibility(View.VISIBLE);
				readListView.setVisibility(View.GONE);

				unreadTab.setTextColor(getResources().getColor(R.color.blue));
				readTab.setTextColor(getResources().getColor(R.color.black));
			}
		});

		readTab = (TextView) findViewById(R.id.chat_read_textview);
		readTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unreadListView.setVisibility(View.GONE);
				readListView.setVisibility(View.VISIBLE);

				unreadTab.setTextColor(getResources().getColor(R.color.black));
				readTab.setTextColor(getResources().getColor(R.color.blue));
			}
		});

		unreadListView = (ListView) findViewById(R.id.chat_unread_listView);
		unreadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try
				{
					// The profile screen reads the chosen member from this static field, so it
					// must be set before startActivity. An out-of-range position is caught and
					// only logged.
					FriendPersinalInformation.currentFriend = unreadMembers.get(position);

					Intent intent =
							new Intent(ChatUnreadMemberListActivity.this,FriendPersinalInformation.class);
					startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		readListView = (ListView) findViewById(R.id.chat_read_listView);
		readListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try
				{
					FriendPersinalInformation.currentFriend = readMembers.get(position);

					Intent intent =
							new Intent(ChatUnreadMemberListActivity.this,FriendPersinalInformation.class);
					startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	private void refreshUnreadList()
	{
		try
		{
			// The adapter keeps the list it was built with, so later calls only notify it of
			// changes to that same list.
			if(unreadAdapter == null) {
				unreadAdapter = new UnreadMemberAdapter(this, unreadMembers);
				unreadListView.setAdapter(unreadAdapter);
			} else {
				unreadAdapter.notifyDataSetChanged();
			}

			// The tab text carries the count in brackets; for example, three unread members give
			// 未读(3).
			unreadTab.setText("未读(" + unreadMembers.size() + ")");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void refreshReadList()
	{
		try
		{
			if(readAdapter == null) {
				readAdapter = new UnreadMemberAdapter(this, readMembers);
				readListView.setAdapter(readAdapter);
			} else {
				readAdapter.notifyDataSetChanged();
			}

			readTab.setText("已读(" + readMembers.size() + ")");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
