/*
 * Lets the user type a login name and look that user up. As the text changes, a confirm row is
 * shown or hidden, and a label repeats the query after a fixed prefix, with the prefix in black
 * and the query in the blue colour. Tapping the confirm row, or pressing search or Enter on the
 * keyboard, passes the trimmed text to FriendUtil.loadUserInfo. The first user in the returned
 * list is placed in FriendPersinalInformation.currentFriend, and that screen is opened on the UI
 * thread.
 */
package com.ralnozo.sdkdemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkjar.data.UserInfo;

import java.util.List;

public class FriendAddSearch extends BaseActivity {
	private ImageView backButton;
	private EditText searchEdit;
	private TextView searchText;
	private LinearLayout confirmLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_add_search);
		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FriendAddSearch.this.finish();
			}
		});

		searchEdit = (EditText) findViewById(R.id.friend_add_search_edittext);
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnEditorActionListener(editorActionListener);
		confirmLayout = (LinearLayout) findViewById(R.id.friend_add_search_confirm_linearlayout);
		confirmLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first entry of the result list is used. The hand-off and the start run
				// inside runOnUiThread, so they happen on the UI thread whichever thread calls
				// onListLoaded. currentFriend is set before the Intent starts because the profile
				// screen finishes at once when it is null.
				FriendUtil.getInstance(getBaseContext()).loadUserInfo(searchEdit.getText().toString().trim(), new FriendUtil.FriendListCallback() {
					@Override
					public void onListLoaded(final List<UserInfo> friendList) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FriendPersinalInformation.currentFriend = friendList.get(0);
								Intent intent = new Intent(FriendAddSearch.this, FriendPersinalInformation.class);
								startActivity(intent);
							}
						});

					}
				});
			}
		});
		searchText = (TextView) findViewById(R.id.friend_add_search_text);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				String temp = s.toString().trim();
				// Empty or whitespace-only input hides the confirm row; any other text shows it
				// again.
				if (TextUtils.isEmpty(temp)) {
					confirmLayout.setVisibility(View.GONE);
				} else {
					confirmLayout.setVisibility(View.VISIBLE);
				}

				SpannableStringBuilder builder = new SpannableStringBuilder(("搜索:" + temp));
				ForegroundColorSpan greenForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue));
				ForegroundColorSpan blackForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black));

				// The prefix "搜索:" is three characters long, so span 0 to 2 colours only its first
				// two characters black. The blue span runs from index 2, which is the colon, to
				// the end. Example: the query "ab" gives 5 characters, black on 0 to 2 and blue on
				// 2 to 5.
				builder.setSpan(blackForegroundColorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(greenForegroundColorSpan, 2, temp.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				searchText.setText(builder);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			try {
				// Fires on the keyboard's search action or on an Enter key event. event is null
				// for plain IME actions, which is why it is checked before use.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Reuses the confirm row's click handler, so both ways in run the same lookup;
					// returning true marks the action as consumed.
					confirmLayout.performClick();
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Other actions return false, so the EditText's default handling still runs.
			return false;
		}
	};

}
