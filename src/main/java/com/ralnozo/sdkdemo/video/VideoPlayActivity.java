package com.ralnozo.sdkdemo.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralnozo.sdkdemo.bll.BaseActivity;

/**
 * Plays the video of the extra "videoUrl", a local file or an address.
 */
public class VideoPlayActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        setContentView(video);
        video.start();
    }
}
