/*
 * A TextView that paints a filled circle behind its text. Measuring forces a square whose side is
 * the larger measured side. Drawing paints the circle centred in the view with a radius of half
 * that side, then draws the text over it. setBackgroundColor only changes the circle's paint
 * colour.
 */
package com.ralnozo.sdkdemo.contacts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircleView extends TextView {
	private Paint paint = new Paint();
	PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public CircleView(Context context) {
		super(context);
		paint.setColor(Color.WHITE); // 当字尚未填充背景颜色的时候，字体背景为纯白色
		paint.setAntiAlias(true); // 设置抗锯齿，使圆更平滑
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
	}

	/**
	 * Unlike the other two constructors, this one does not set the paint to white or turn on
	 * anti-aliasing.
	 */
	public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// e.g. a measured 40x60 becomes 60x60, so the circle of radius 30 fits the view.
		int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		//设置宽度和高度
		setMeasuredDimension(size, size);
	}
	@Override
	public void setBackgroundColor(int color) {
		paint.setColor(color);
	}

	public void setNoticeText(int text) {
		String str = "" + text;
		this.setText(str);
	}

	@Override
	public void draw(Canvas canvas ) {
		// The filter turns on anti-aliasing and bitmap filtering for this canvas before the circle
		// is drawn.
		canvas.setDrawFilter(drawFilter);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2,
				Math.max(getWidth(), getHeight()) / 2, paint);
		// The text is drawn after the circle so it sits on top of it.
		super.draw(canvas);
	}

}
