/*
 * Draws a circular progress ring: a gray full circle, a blue arc sweeping clockwise from the top
 * by progress/maxProgress, the percentage in the centre, and optional hints above and below. All
 * drawing happens in onDraw from the current fields. setProgress and setProgressNotInUiThread
 * store the value and request a redraw, while the hint and max setters only store it and wait for
 * the next redraw.
 */
package com.ralnozo.sdkdemo.bll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnozo.sdkdemo.R;

public class CircleProgressView extends View {

    private final Context context;

    /**
     * Reused on every draw so onDraw allocates no rectangle.
     */
    private final RectF arcBounds;

    /**
     * One Paint for every draw step; each step sets only what it changes, and the rest carries
     * over from earlier steps.
     */
    private final Paint paint;

    private String topHint;

    private String bottomHint;

    private int maxProgress = 100;

    private int progress = 0;

    private final int strokeWidth = 8;

    private final int textStrokeWidth = 2;


    public CircleProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        arcBounds = new RectF();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int usedWidth = width;
        int usedHeight = height;
        // A non-square view draws in the top-left square with side min(width, height); a 200x120
        // view gets a 120-pixel circle at its left edge.
        if (width != height) {
            usedHeight = usedWidth = Math.min(width, height);
        }
        paint.setAntiAlias(true); // 设置画笔为抗锯齿
        paint.setColor(getResources().getColor(R.color.top_gray));
        canvas.drawColor(Color.TRANSPARENT);

        // 画满圆
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Insetting by half the 8-pixel stroke keeps the stroke inside the square; the right and
        // bottom use integer halves, which give the same 4.
        arcBounds.left = strokeWidth / 2.0f;
        arcBounds.top = strokeWidth / 2.0f;
        arcBounds.right = usedWidth - strokeWidth / 2;
        arcBounds.bottom = usedHeight - strokeWidth / 2;
        // -90 starts at twelve o'clock, since 0 degrees points right.
        canvas.drawArc(arcBounds, -90, 360, false, paint);

        // 画圆弧
        paint.setColor(getResources().getColor(R.color.blue));
        // Sweep is 360 * progress / maxProgress, so 25 of 100 gives 90 degrees.
        canvas.drawArc(arcBounds, -90, 360 * ((float) progress / (float) maxProgress), false, paint);

        // 画进度数字
        paint.setStrokeWidth(textStrokeWidth);
        String progressText = progress + "%";
        // Text is a quarter of the side, centred by subtracting half its measured width; adding
        // fontSize/2 to the midline lowers the baseline. For side 120: size 30, baseline 60 + 15 =
        // 75.
        int fontSize = usedHeight / 4;
        paint.setTextSize(fontSize);
        int fontWidth = (int) paint.measureText(progressText, 0, progressText.length());
        paint.setStyle(Paint.Style.FILL);
        float usedX = usedWidth / 2 - fontWidth / 2;
        float usedY = usedHeight / 2;
        canvas.drawText(progressText, usedX, usedY + fontSize / 2, paint);

        // 画顶部提示
        if (!TextUtils.isEmpty(topHint)) {
            paint.setStrokeWidth(textStrokeWidth);
            String hint = topHint;
            // Hints use an eighth of the side; for side 120 the top hint is 15 with baseline 30 +
            // 7 = 37.
            int hintTextSize = usedHeight / 8;
            paint.setTextSize(hintTextSize);
            paint.setColor(Color.rgb(0x99, 0x99, 0x99));
            int hintTextWidth = (int) paint.measureText(hint, 0, hint.length());
            paint.setStyle(Paint.Style.FILL);
            float hintTextX = usedWidth / 2 - hintTextWidth / 2;
            float hintTextY = usedHeight / 4;
            canvas.drawText(hint, hintTextX, hintTextY + hintTextSize / 2, paint);
        }

        // 画底部提示
        if (!TextUtils.isEmpty(bottomHint)) {
            // No color is set here, so the bottom hint reuses the last one: gray when a top hint
            // was drawn, blue otherwise. For side 120 its baseline is 90 + 7 = 97.
            paint.setStrokeWidth(textStrokeWidth);
            String hint = bottomHint;
            int hintTextSize = usedHeight / 8;
            paint.setTextSize(hintTextSize);
            int hintTextWidth = (int) paint.measureText(hint, 0, hint.length());
            paint.setStyle(Paint.Style.FILL);
            float hintTextX = usedWidth / 2 - hintTextWidth / 2;
            float hintTextY = usedHeight * 3 / 4;
            canvas.drawText(hint, hintTextX, hintTextY + hintTextSize / 2, paint);
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * 设置进度并刷新界面，需在UI线程调用
     */
    public void setProgress(int progress) {
        // The value is stored unclamped and drawn as given, so 150 with max 100 is labelled 150%.
        this.progress = progress;
        invalidate();
    }

    /**
     * 在不是UI线程时，设置进度。
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        this.postInvalidate();
    }

    public String getTopHint() {
        return topHint;
    }

    /**
     * Hint setters do not invalidate; the change shows on the next redraw, such as after a later
     * setProgress.
     */
    public void setTopHint(String topHint) {
        this.topHint = topHint;
    }

    public String getBottomHint() {
        return bottomHint;
    }

    public void setBottomHint(String bottomHint) {
        this.bottomHint = bottomHint;
    }

}
