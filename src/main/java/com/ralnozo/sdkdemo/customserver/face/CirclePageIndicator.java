/*
 * Draws a row of dots centred in the view, one per page of the attached ViewPager, with the
 * current page's dot in the darker grey. setViewPager registers this view as the pager's
 * page-change listener. Each pager event is then passed on to the optional listener from
 * setOnPageChangeListener. A page selection also triggers a redraw, so the dark dot moves.
 */
package com.ralnozo.sdkdemo.customserver.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot for each page of a ViewPager, the current one filled; it hands the pager's page events
 * on to its listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Without this registration onPageSelected never runs, so the dark dot would not follow
        // the pages.
        pager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        // The radius is a quarter of the height, so the dots fill half the height. Centres are 3
        // radii apart, leaving a gap of one radius between dots.
        float radius = getHeight() / 4f;
        // Centres the row: the first and last centres are (count - 1) * 3r apart, so the first
        // sits half that distance left of the middle. For example, width 200, height 20 and 3
        // pages give r = 5 and centres at 85, 100 and 115.
        float start = getWidth() / 2f - (count - 1) * radius * 1.5f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.getCurrentItem() ? 0xFF757575 : 0xFFBDBDBD);
            canvas.drawCircle(start + i * radius * 3, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws so the dark dot moves to the newly selected page.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
