/*
 * Turns the hold-to-talk button into tap-to-talk: each finger lift starts recording when idle and
 * finishes it when recording.
 */
package com.ralnozo.sdkdemo.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Tap to talk: a tap starts recording and the next tap hands it on.
 */
public class AudioRecorderButton_Continuous extends AudioRecorderButton {
    public AudioRecorderButton_Continuous(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (recording) {
                finish();
            } else {
                start();
            }
        }
        return true;
    }

    @Override
    public void reset() {
        // Runs from the base constructor and after each stop, both times with recording false.
        setText(recording ? "点击 结束" : "点击 说话");
    }
}
