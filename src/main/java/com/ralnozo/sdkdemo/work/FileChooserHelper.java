package com.ralnozo.sdkdemo.work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnozo.sdk.utils.UriUtil;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.io.File;

/**
 * The work page's file chooser: a photo taken into the cache directory, or a picture picked.
 */
public class FileChooserHelper {
    public static String getCacheDirPath() {
        return SdkUtils.getStoragePath() + "/im/work/";
    }

    /** Takes a photo into the cache directory. */
    public static Intent createPrimaryChooserIntent() {
        File photo = new File(getCacheDirPath(), System.currentTimeMillis() + ".jpg");
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
    }

    /** Picks a picture. */
    public static Intent createSecondaryChooserIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** The file chosen: the photo taken, or the one behind the picked content. */
    public static String resolveResultPath(Context context, Intent chooserIntent, Intent data) {
        Uri output = chooserIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            return output.getPath();
        }
        return data == null || data.getData() == null ? null : UriUtil.getFilePath(context, data.getData());
    }
}
