/*
 * Gives one image-loading entry point, taking a source path, a target view and a file path.
 */
package com.ralnozo.sdk.utils;

import android.widget.ImageView;

public class ImageLoader {
    public void load(String path, ImageView imageView, String filePath) {
    }
}
