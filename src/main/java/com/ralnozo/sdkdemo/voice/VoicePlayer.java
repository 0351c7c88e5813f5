package com.ralnozo.sdkdemo.voice;

import android.os.Handler;
import android.os.Looper;

import com.ralnozo.sdk.utils.MediaListener;
import com.ralnozo.sdkdemo.chatutil.FileUtil;

import java.io.File;

/**
 * Gets a voice message into the cache and hands its local file to be played, or "" when the
 * download failed.
 */
public class VoicePlayer {
    public void play(final String url, final MediaListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(url).exists() ? new File(url) : FileUtil.downloadToCache(url);
                final String path = file == null ? "" : file.getAbsolutePath();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.play(path);
                    }
                });
            }
        }).start();
    }
}
