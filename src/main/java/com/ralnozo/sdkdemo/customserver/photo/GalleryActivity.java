package com.ralnozo.sdkdemo.customserver.photo;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkjar.data.MessageInfo;

import java.io.File;

/**
 * Shows the picture of currentMessage full screen: its local copy, or else its original or its
 * picture on the server, fetched into the cache.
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
