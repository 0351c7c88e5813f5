/*
 * Shows the screen for adding a colleague. The title bar's back image closes it, the search image
 * opens FriendAddSearch, and a label shows the signed-in user's login name from AccountManager
 * after a fixed caption.
 */
package com.ralnozo.sdkdemo.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;

public class FriendAddActivity extends BaseActivity {
    private ImageView backButton;
    private ImageView searchButton;
    private TextView loginNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_add_activity);
        initViews();
    }

    /**
     * Must run after setContentView, because every id is looked up in friend_add_activity and used
     * at once; each id has to exist in that layout.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FriendAddActivity.this.finish();
            }
        });
        
        searchButton = (ImageView) findViewById(R.id.friend_add_search_image);
        searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendAddActivity.this, FriendAddSearch.class);
				startActivity(intent);
			}
		});

        loginNameView = (TextView) findViewById(R.id.friend_add_my_loginname);
        loginNameView.setText("我的工作号:" +AccountManager.getInstance().getLoginName());
    }

}
