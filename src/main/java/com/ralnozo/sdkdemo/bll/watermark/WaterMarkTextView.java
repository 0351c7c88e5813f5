package com.ralnozo.sdkdemo.bll.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * One cell of the watermark: faint small text drawn at a slant.
 */
public class WaterMarkTextView extends TextView {
    public WaterMarkTextView(Context context) {
        super(context);
        setTextColor(0x22000000);
        setTextSize(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-20, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
    }
}
