/*
 * Builds a tiled watermark background: a vertical stack of 250-pixel rows, each split into four
 * equal-width centred text cells that alternate the app name and a user mark. initContent reads
 * the current user and the screen height once, at construction, and fills in whole rows. setHeight
 * later discards those rows, rebuilds enough rows to cover a given height and sizes the view. The
 * row's parity flips which text comes first, so neighbouring rows form a checkerboard.
 */
package com.ralnozo.sdkdemo.bll.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.IMApplication;
import com.ralnozo.sdkjar.data.UserInfo;

/**
 * 水印背景控件
 */
public class WaterMarkLinearLayout extends LinearLayout {
	/*内容高度*/
	private int contentHeight = 0;
	/*行的高度*/
	private final int rowHeight = 250;
	/*App名称*/
	private String appName = "";
	/*用户标识*/
	private String userMark = "";
	/*上下文*/
	private Context context;
	
	public WaterMarkLinearLayout(Context context) {
		super(context);
		this.context = context;
		initContent();
	}

	public WaterMarkLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initContent();
	}

	public WaterMarkLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initContent();
	}
	
	/**
	 * 初始化背景
	 */
	private void initContent(){	
		// Needs a current user with a login name. The user mark is the nickname followed by at
		// most the last four characters of the login name, e.g. an 11-character login keeps only
		// characters 7 to 10.
		UserInfo userInfo = AccountManager.getCurrentUser();
		appName = context.getResources().getString(R.string.app_name);
		String loginName = userInfo.getLoginName();
		if(loginName.length()>4){
			loginName = loginName.substring(loginName.length()-4, loginName.length());
		}
		userMark = userInfo.getNickname()+loginName;
		contentHeight = IMApplication.getInstance().screenHeight;
		// Integer division drops a partial row: a 1920-pixel screen gives 7 rows (1750 px) and
		// leaves 170 px unfilled.
		int rowCount = contentHeight/rowHeight;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundResource(R.color.listViewCellBg);
		for(int i=0; i<rowCount; i++){
			// Even rows start with the user mark and odd rows with the app name.
			if(i%2 == 0){
				this.addView(createRow(false));
			}else{
				this.addView(createRow(true));
			}
		}
	}
	
	/**
	 * 建一行
	 * @param isOdd: 奇数行
	 */
	private LinearLayout createRow(boolean isOdd){
		LinearLayout row = new LinearLayout(context);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		row.setLayoutParams(rowParams);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for(int i=0; i<4; i++){
			WaterMarkTextView textView = new WaterMarkTextView(context);
			if(isOdd){
				textView.setText(i%2==0?appName:userMark);
			}else{
				textView.setText(i%2==0?userMark:appName);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// A weight of 1 on each of the four cells splits the row width evenly.
			params.weight = 1.0f;
			textView.setLayoutParams(params);
			textView.setGravity(Gravity.CENTER);
			row.addView(textView);
		}
		return row;
	}
	
	/**
	 * 设置高度
	 * @param height
	 */
	public void setHeight(int height) {
		// Rounds up so the rows cover the whole height, e.g. 600 gives 2 full rows plus 1 partial
		// row, 3 in all. The last row is cut off by the height set below.
		int rowCount = height/rowHeight;
		if(height%rowHeight!=0){
			rowCount += 1;
		}
		// Drops the rows built at construction, or by an earlier call, before adding the new set.
		this.removeAllViews();
		for(int i=0; i<rowCount; i++){
			if(i%2 == 0){
				this.addView(createRow(false));
			}else{
				this.addView(createRow(true));
			}
		}
		// The parameters are RelativeLayout ones, so this height applies when the parent is a
		// RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		this.setLayoutParams(params);
	}
}
