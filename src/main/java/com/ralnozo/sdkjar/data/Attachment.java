/*
 * Holds an attachment's metadata and decodes its image from url through BitmapUtils only when
 * first asked. The decoded bitmap is cached in a field that serialization skips.
 */
package com.ralnozo.sdkjar.data;

import android.graphics.Bitmap;

import com.ralnozo.sdkjar.im.BitmapUtils;

import java.io.Serializable;

public class Attachment implements Serializable
{
    public long size;
    public String localPath;
    public String name;
    public String url;
    public boolean cached = false;
    /**
     * This field is transient, so a deserialized Attachment starts with null here and getBitmap
     * decodes the image from url again.
     */
    private transient Bitmap bitmap;

    public String getName()
    {
        return name;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public String getUrl()
    {
        return url;
    }

    public Bitmap getBitmap()
    {
        // Decoding runs only while no bitmap is cached. If both loaders fail, the field stays null
        // and the next call tries again.
        if (bitmap == null)
        {
            try
            {
                bitmap = BitmapUtils.loadSafely(url);
            }
            catch (Throwable e)
            {
                try
                {
                    // Catching Throwable above means errors such as OutOfMemoryError from
                    // loadSafely also fall through to this second attempt with loadMedium.
                    bitmap = BitmapUtils.loadMedium(url);
                }
                catch (Throwable e1)
                {
                    e1.printStackTrace();
                }

                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
