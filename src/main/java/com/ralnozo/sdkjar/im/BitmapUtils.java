/*
 * Decodes image files into downscaled bitmaps and turns them upright using their EXIF orientation.
 * Each loader reads the file twice. The first pass uses inJustDecodeBounds to get the dimensions
 * without allocating pixels. The second uses a power-of-two inSampleSize chosen so both sides fit
 * a limit: 500 for loadSmall, 1000 for loadMedium, and 2000 wide by 6000 tall for loadSafely.
 * readExifRotation and rotateBitmap then correct the orientation, and loadSafely falls back to
 * loadMedium when memory runs out. The static holder list and counter are shared bookkeeping that
 * recycleAll releases.
 */
package com.ralnozo.sdkjar.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ralnozo.sdkjar.data.Attachment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BitmapUtils {
    public static int loadedCount = 0;
    /**
     * Attachments whose bitmaps recycleAll frees; the list is emptied afterwards, so entries must
     * be added again to be covered by a later cleanup.
     */
    public static ArrayList<Attachment> bitmapHolders = new ArrayList<Attachment>();

    /**
     * 图片旋转
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {

        // createBitmap moves the rotated bounds back to start at 0,0, so for 90 or 270 degrees the
        // output has width and height swapped; the source bitmap is not recycled here.
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    public static Bitmap loadSmall(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // Finds the smallest shift i that brings both sides to 500 or less; a 3000 by 2000 image
        // needs i = 3 (375 by 250), which gives an inSampleSize of 8.
        int i = 0;
        while (true) {
            if ((options.outWidth >> i <= 500)
                    && (options.outHeight >> i <= 500)) {
                break;
            }
            i++;
        }
        in = new BufferedInputStream(new FileInputStream(new File(path)));
        // A fresh stream was opened above because the bounds pass consumed and closed the first
        // one; 2 to the power i is already a power of two, which BitmapFactory samples exactly.
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        int degree = readExifRotation(path);
        // Only the rotation cases mapped by readExifRotation yield a nonzero angle; otherwise the
        // decoded bitmap is returned as is.
        if (Math.abs(degree) > 0) {
            bitmap = rotateBitmap(degree, bitmap);
        }
        return bitmap;
    }

    public static void recycleAll() {
        try {
            // Any exception ends the loop before clear, so later entries keep their bitmaps and
            // stay in the list.
            loadedCount = 0;
            for (int i = 0; i < bitmapHolders.size(); i++) {
                Bitmap bitmap = bitmapHolders.get(i).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmapHolders.get(i).setBitmap(null);
                }
            }
            bitmapHolders.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadMedium(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // Uses the same bounds-then-sample scheme as loadSmall with a 1000 limit; a 3000 by 2000
        // image stops at i = 2 (750 by 500), which gives an inSampleSize of 4.
        int i = 0;
        while (true) {
            if ((options.outWidth >> i <= 1000)
                    && (options.outHeight >> i <= 1000)) {
                break;
            }
            i++;
        }
        in = new BufferedInputStream(new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        int degree = readExifRotation(path);
        if (Math.abs(degree) > 0) {
            bitmap = rotateBitmap(degree, bitmap);
        }
        return bitmap;
    }

    public static Bitmap loadSafely(String path) throws IOException {
        Bitmap bitmap = null;
        // Only OutOfMemoryError is caught below; an IOException from opening or closing the file
        // still reaches the caller.
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Width and height have separate limits; a 4000 by 3000 image stops at i = 1 (2000 by
            // 1500), which gives an inSampleSize of 2.
            int i = 0;
            while (true) {
                if ((options.outWidth >> i <= 2000)
                        && (options.outHeight >> i <= 6000)) {
                    break;
                }
                i++;
            }
            in = new BufferedInputStream(new FileInputStream(new File(path)));
            options.inSampleSize = (int) Math.pow(2.0D, i);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            int degree = readExifRotation(path);
            if (Math.abs(degree) > 0) {
                bitmap = rotateBitmap(degree, bitmap);
            }
        } catch (OutOfMemoryError e) {
            try {
                // The retry uses the stricter 1000 limit; if it also fails, the method returns
                // whatever bitmap last held, which may be null or an unrotated decode.
                bitmap = loadMedium(path);
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取图片旋转的角度
     *
     * @param file 图片文件的绝对路径
     * @return 返回图片旋转的角度
     */
    public static int readExifRotation(String file) {
        // Stays 0 for a missing tag, an unreadable file, and the flipped or transposed
        // orientations, which have no case in the switch.
        int rotate = 0; //照片旋转的角度

        try {
            ExifInterface ei = new ExifInterface(file);
            int orientationValue = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientationValue) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
}
