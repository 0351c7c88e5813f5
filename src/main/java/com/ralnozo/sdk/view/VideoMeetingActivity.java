/*
 * Lets the user type a room name and join it: the left icon closes the screen, and confirm opens
 * JitsiMeetingAtivity with the trimmed room, isWaitMember true and titleType 1. An empty name only
 * shows a toast.
 */
package com.ralnozo.sdk.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.sdk.R;

/**
 * @类描述: 视频会议
 */
public class VideoMeetingActivity extends BaseActivity{
	
	public static String Guid = "";
	
	private EditText void_meeting_edittext;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.video_meeting_layout);
		initView();
    }
    
    private void initView(){
    	findViewById(R.id.iv_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	void_meeting_edittext = (EditText) findViewById(R.id.void_meeting_edittext);
    	TextView void_meeting_confirm = (TextView) findViewById(R.id.void_meeting_confirm);
    	void_meeting_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a whitespace-only entry count as empty, so "  " becomes "" and
				// triggers the toast instead of a launch.
				String room = void_meeting_edittext.getText().toString().trim();
				if (TextUtils.isEmpty(room)) {
					showToastOnActivity(getApplicationContext(), "\u623f\u95f4\u540d\u4e0d\u80fd\u4e3a\u7a7a");
				} else {
					Intent startActivity = new Intent(VideoMeetingActivity.this, JitsiMeetingAtivity.class);
					startActivity.putExtra("roomName", room);
					startActivity.putExtra("isWaitMember", true);
					startActivity.putExtra("titleType", 1);
					// This screen is not finished, so leaving the meeting returns to the entry
					// form with the typed name still in place.
					VideoMeetingActivity.this.startActivity(startActivity);
				}
			}
		});
    }
	
}
