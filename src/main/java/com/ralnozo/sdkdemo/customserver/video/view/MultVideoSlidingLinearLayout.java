/*
 * A LinearLayout that can be built from XML attributes; its touch interception defers entirely to
 * LinearLayout, so it intercepts exactly as a plain LinearLayout does.
 */
package com.ralnozo.sdkdemo.customserver.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MultVideoSlidingLinearLayout extends LinearLayout {

    public MultVideoSlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
