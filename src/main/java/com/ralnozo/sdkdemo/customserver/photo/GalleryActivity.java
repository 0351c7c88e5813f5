package com.ralnozo.sdkdemo.customserver.photo;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.video.VideoPlayActivity;
import com.ralnozo.sdkjar.data.MessageInfo;

import java.io.File;

/**
 * Shows the picture of currentMessage full screen: its local copy, or else its original or its
 * picture on the server, fetched into the cache. A video (type 5) is played instead, from its
 * local copy or else from the server.
 */
public class GalleryActivity extends BaseActivity {
    public static MessageInfo currentMessage;

    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = new ImageView(this);
        image.setBackgroundColor(0xFF000000);
        image.setOnClickListener(v -> finish());
        setContentView(image);
        final MessageInfo message = currentMessage;
        if (message == null) {
            return;
        }
        if (message.getType() == 5) {
            String video = !TextUtils.isEmpty(message.getLabel()) && new File(message.getLabel()).exists() ? message.getLabel() : message.getRemark();
            startActivity(new Intent(this, VideoPlayActivity.class).putExtra("videoUrl", video));
            finish();
            return;
        }
        if (!TextUtils.isEmpty(message.getContent()) && new File(message.getContent()).exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(message.getContent()));
            return;
        }
        final String url = TextUtils.isEmpty(message.getLink()) ? message.getImageUrl() : message.getLink();
        new Thread(() -> {
            final File file = FileUtil.downloadToCache(url);
            if (file != null) {
                runOnUiThread(() -> image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath())));
            }
        }).start();
    }
}
