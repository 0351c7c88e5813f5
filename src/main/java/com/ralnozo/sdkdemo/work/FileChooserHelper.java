package com.ralnozo.sdkdemo.work;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnozo.sdk.utils.UriUtil;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The work page's file chooser: a photo taken, saved into the cache directory, or a picture picked.
 */
public class FileChooserHelper {
    public static String getCacheDirPath() {
        return SdkUtils.getStoragePath() + "/im/work/";
    }

    /** Takes a photo, which the camera hands back as "data", having no output file. */
    public static Intent createPrimaryChooserIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** Picks a picture. */
    public static Intent createSecondaryChooserIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** The file chosen: the photo taken, saved into the cache directory, or the one behind the picked content. */
    public static String resolveResultPath(Context context, Intent chooserIntent, Intent data) {
        Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (photo != null) {
            File file = new File(getCacheDirPath(), System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return file.getPath();
        }
        return data == null || data.getData() == null ? null : UriUtil.getFilePath(context, data.getData());
    }
}
