package com.ralnozo.sdkdemo.video;

import android.content.Context;
import android.hardware.Camera;

/**
 * Wakes the camera once when a chat opens, so that the first video recording starts at once.
 */
public class MovieRecorderView {
    private Camera camera;

    public MovieRecorderView(Context context) {
    }

    public void prepare() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
