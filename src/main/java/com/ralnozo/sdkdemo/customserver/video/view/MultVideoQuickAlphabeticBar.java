/*
 * Draws a vertical index strip of "#" and A to Z on an image button. As a finger moves over the
 * strip, it scrolls a bound ListView to the row stored for the letter under the touch. The height
 * is split into equal slots, one per letter: onTouchEvent maps the touch y to a slot, looks that
 * letter up in alphaIndexer to get a list position, and keeps the slot in touchIndex so that
 * onDraw highlights it. A bound hint TextView shows the current letter; it is made visible on
 * press and hidden on release through a Handler. setListView, setAlphaIndexer and bindTipView with
 * a real view must be called before the first touch, because the touch path uses listView,
 * alphaIndexer and hintView directly.
 */
package com.ralnozo.sdkdemo.customserver.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class MultVideoQuickAlphabeticBar extends ImageButton {
    /**
     * The order fixes the slots from top to bottom: slot 0 is "#", slot 1 is "A", and so on down
     * to slot 26 for "Z". Both the touch mapping and the drawing divide the height by this length
     * of 27.
     */
    private String[] letters = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    Paint paint = new Paint();
    boolean touching = false;
    /**
     * The slot that onDraw highlights; -1 means none, which is also the value after ACTION_UP.
     */
    int touchIndex = -1;
    private ListView listView;
    /**
     * Maps a letter to a list position. A letter with no entry is skipped on touch, so the list
     * does not move and the hint text keeps its old letter.
     */
    private HashMap<String, Integer> alphaIndexer;
    private TextView hintView;
    private Handler handler;
    private float barHeight;

    public MultVideoQuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

    public MultVideoQuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultVideoQuickAlphabeticBar(Context context) {
        super(context);
    }

    /**
     * Only a non-null view is kept. The Handler is created only here, so without such a call the
     * show and hide posts on press and release are skipped.
     */
    public void bindTipView(TextView tv) {
        if (tv != null) {
            hintView = tv;
            hintView.setVisibility(View.INVISIBLE);
            handler = new Handler();
        }
    }

    public void setListView(ListView list) {
        listView = list;
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setHeight(float height) {
        this.barHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = touchIndex;
        // Overwritten with the measured height on every touch, so a value given to setHeight does
        // not outlast the next touch.
        barHeight = this.getHeight();
        // Slot = y divided by the slot height. Example: a 540 px bar gives 20 px slots, so y = 45
        // maps to 2 ("B"). Casting truncates toward zero, so y between -20 and 0 still gives slot
        // 0. Any y at or past the bottom gives 27 or more and fails the range check.
        final int newIndex = (int) (y / (barHeight / letters.length));
        if (newIndex > -1 && newIndex < letters.length) {
            String key = letters[newIndex];
            if (alphaIndexer.containsKey(key)) {
                int index = alphaIndexer.get(key);
                // Header rows come before adapter rows in ListView positions, so the header count
                // is added to the adapter index to reach the right row.
                if (listView.getHeaderViewsCount() > 0) {
                    listView.setSelectionFromTop(index + listView.getHeaderViewsCount(), 0);
                } else {
                    listView.setSelectionFromTop(index, 0);
                }
                hintView.setText(letters[newIndex]);
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Redraws only when the slot changes, so repeated events inside one letter do not
                // invalidate the view.
                if (oldIndex != newIndex && newIndex >= 0 && newIndex < letters.length) {
                    touchIndex = newIndex;
                    invalidate();
                }
                // The visibility change is posted to the Handler from bindTipView instead of being
                // applied inline, and the runnable checks hintView again before using it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (hintView != null) hintView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldIndex != newIndex && newIndex >= 0 && newIndex < letters.length) {
                    touchIndex = newIndex;
                    invalidate();
                }
                break;
            // Only ACTION_UP clears the highlight and hides the hint. Other actions, such as
            // ACTION_CANCEL, fall to default and leave touching, touchIndex and the hint as they
            // are.
            case MotionEvent.ACTION_UP:
                touching = false;
                touchIndex = -1;
                invalidate();
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (hintView != null) hintView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                break;
            default:
                break;
        }
        // The list has already been scrolled above for every action; the return value comes from
        // ImageButton's own handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: each slot is height / 27 px, and up to 26 px of remainder stays blank
        // at the bottom. Example: a height of 540 gives 20 px slots.
        int singleHight = height / letters.length;
        for (int i = 0; i < letters.length; ++i) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(30);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            if (i == touchIndex) {
                paint.setColor(Color.parseColor("#E84D78"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The text baseline sits at the bottom edge of slot i. With 20 px slots, "A" (i = 1)
            // is drawn at y = 40.
            float yPos = singleHight * i + singleHight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // The reset stops the highlight colour and fake bold of the touched slot from carrying
            // over to later letters; the normal settings are reapplied at the top of each pass.
            paint.reset();
        }
    }
}
