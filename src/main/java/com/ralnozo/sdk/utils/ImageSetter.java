/*
 * Callback contract for filling an image view from a file path and reporting progress values.
 */
package com.ralnozo.sdk.utils;

import android.widget.ImageView;

public interface ImageSetter {
    void setImage(ImageView imageView, String filePath);
    void updateProgress(Integer... progress);
}
