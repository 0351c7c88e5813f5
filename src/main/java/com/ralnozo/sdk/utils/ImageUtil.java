package com.ralnozo.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads images into imageDir, under a name made from their URL, and hands the local copy to
 * whoever shows it.
 */
public class ImageUtil {
    public static String imageDir = SdkUtils.getStoragePath() + "/im/images/";

    /** Whether localPath is the downloaded copy of url. */
    public static boolean isCached(String url, String localPath) {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(localPath)
                && localPath.equals(localPath(url)) && new File(localPath).exists();
    }

    /** Downloads url in the background, then hands the local copy to the listener's show and head-photo callbacks. */
    public static void loadImage(final ImageView imageView, final String url, final MediaListener listener) {
        download(url, new Runnable() {
            @Override
            public void run() {
                listener.show(imageView, localPath(url));
                listener.downloadHeadPhotoFinished(imageView, localPath(url));
            }
        });
    }

    /** Downloads url in the background, then has the loader load the local copy. */
    public static void loadImage(final ImageView imageView, final String url, final ImageLoader loader) {
        download(url, new Runnable() {
            @Override
            public void run() {
                loader.load(url, imageView, localPath(url));
            }
        });
    }

    public static String localPath(String url) {
        return imageDir + SdkUtils.md5(url) + url.substring(Math.max(url.lastIndexOf('.'), url.lastIndexOf('/') + 1));
    }

    private static void download(final String url, final Runnable done) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(localPath(url));
                file.getParentFile().mkdirs();
                // each row shown downloads its picture, so one download is written beside the copy
                // and put in its place whole, where another row may be reading it
                File part = new File(file.getPath() + "." + Thread.currentThread().getId());
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (!part.renameTo(file)) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(done);
            }
        }).start();
    }
}
