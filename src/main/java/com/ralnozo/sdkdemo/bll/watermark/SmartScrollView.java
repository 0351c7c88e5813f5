/*
 * Tracks whether the scroll view sits at its top or bottom edge and reports reaching either edge
 * to one registered listener. From Gingerbread on, the edge comes from the clamp flag passed to
 * onOverScrolled. On older platforms, onScrollChanged instead compares the scroll offset with the
 * first child's height. Both paths set the shared atTop/atBottom flags and then call
 * notifyScrollEdge.
 */
package com.ralnozo.sdkdemo.bll.watermark;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {
	//是否到达顶部或尾部
	private boolean atTop = true;
	/**
	 * Edge flags written by both scroll callbacks. The view starts at top because a fresh scroll
	 * view has offset zero.
	 */
	private boolean atBottom = false;
	
	private OnScrollEdgeListener scrollListener;
	
	public SmartScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	/**
	 * Only one listener is kept: a later call replaces it, and null stops the callbacks.
	 */
	public void setScanScrollChangedListener(OnScrollEdgeListener l){
		scrollListener = l;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// A clamped Y at offset 0 means the view was pushed past the top. A clamp at any other
		// offset counts as the bottom.
		if(scrollY == 0){//表示滚动到顶部
			atTop = clampedY;
			atBottom = false;
		}else{
			atTop = false;
			atBottom = clampedY;
		}
		notifyScrollEdge();
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// onOverScrolled only exists from Gingerbread on, so older platforms work out the edges
		// here from the scroll position.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			if(getScrollY() == 0){//表示滚动到顶部
				atTop = true;
				atBottom = false;
			}else{
				View view = getChildAt(0);
				// Bottom means the offset plus the visible height (view height minus vertical
				// padding) exactly equals the child's height, e.g. 400 + 800 - 0 - 0 == 1200.
				if ((getScrollY() + getHeight() - getPaddingTop() - getPaddingBottom()) == view.getHeight()) {
					//表示滚动到底部
					atBottom = true;
					atTop = false;
				}else{
					atTop = false;
					atBottom = false;
				}
			}
			notifyScrollEdge();
		}
	}
	
	/**
	 * Calls onReachTop or onReachBottom, never both, with top checked first. It runs on every
	 * callback while a flag stays set, so the listener can be called repeatedly at one edge.
	 */
	private void notifyScrollEdge() {
		if (atTop) {
			//表示到顶部（如果需要时在加上距离）
			if(scrollListener != null){
				scrollListener.onReachTop();
			}
		}else if(atBottom){
			//表示到底部（也可以加上触屏上滑才触发）
			if(scrollListener != null){
				scrollListener.onReachBottom();
			}
		}
	}

	public interface OnScrollEdgeListener {
		public void onReachTop();
		public void onReachBottom();
	}
}
