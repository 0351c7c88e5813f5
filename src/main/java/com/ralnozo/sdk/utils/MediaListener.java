/*
 * Callback contract through which a listener hears of finished head-photo, file and video
 * downloads, and gets play and image-show requests.
 */
package com.ralnozo.sdk.utils;

import android.widget.ImageView;

public interface MediaListener {
    public void downloadHeadPhotoFinished(ImageView imageView, String filePath);
	public void downloadFileFinished(String path);
	public void downloadVideoFinished(String videoResult, ImageView v);
	public void play(String url);
    public void show(ImageView iv, String imagePath);
}
