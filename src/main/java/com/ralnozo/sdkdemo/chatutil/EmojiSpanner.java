/*
 * Replaces bracketed tokens such as "[smile]" in a chat string with inline image spans. Each whole
 * token is looked up in the emoji map held by IMApplication, and the mapped drawable resource is
 * decoded into the image. Only matches shorter than eight characters, brackets included, are
 * looked up, and with limit set each bitmap is rescaled to 60×60 pixels first.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ralnozo.sdkdemo.bll.IMApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiSpanner {

    /**
     * Non-greedy, so it matches the shortest run of non-space characters between brackets; group 0
     * keeps the brackets, which is the map key form.
     */
    private static final Pattern emojiPattern = Pattern.compile("\\[(\\S+?)\\]");

    public static CharSequence createEmojiText(Context context, String str, boolean limit) {
        if(str.startsWith("[") && str.endsWith("]")){
            str += " ";
        }
        SpannableString spannableString = SpannableString.valueOf(str.trim());
        try{
            Matcher localMatcher = emojiPattern.matcher(spannableString);
            while (localMatcher.find()){
                String emojiStr = localMatcher.group(0);
                int start = localMatcher.start();
                int end = localMatcher.end();
                // end - start counts the brackets too, so "[smile]" (7 characters) qualifies while
                // "[smiling]" (9) stays as text.
                if((end - start) < 8 && IMApplication.getInstance().getEmojiMap().containsKey(emojiStr)){
                    int resId = IMApplication.getInstance().getEmojiMap().get(emojiStr);
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    if(null != bitmap){
                        if(limit){
                            int oldWidth = bitmap.getWidth();
                            int oldHeight = bitmap.getHeight();
                            int newWidth = 60;
                            int newHeight = 60;
                            float scaleWidth = ((float) newWidth) / oldWidth;
                            float scaleHeight = ((float) newHeight) / oldHeight;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scaleWidth, scaleHeight);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
                        }
                        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the token
                        // outside the image span.
                        spannableString.setSpan(new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }catch(Throwable e){
            // A failure midway still returns the text, with whatever spans were set before it.
            e.printStackTrace();
        }
        return spannableString;
    }
}
