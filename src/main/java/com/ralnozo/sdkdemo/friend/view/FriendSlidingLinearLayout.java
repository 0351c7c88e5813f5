/*
 * A LinearLayout whose only override, onInterceptTouchEvent, returns the superclass result, so it
 * intercepts touches exactly as a plain LinearLayout does.
 */
package com.ralnozo.sdkdemo.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class FriendSlidingLinearLayout extends LinearLayout {

	public FriendSlidingLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
}
