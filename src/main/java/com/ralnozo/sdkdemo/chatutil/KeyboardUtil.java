/*
 * Hides the soft keyboard using the window token of the given EditText, printing and ignoring any
 * error.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 键盘工具类
 */
public class KeyboardUtil {

    /**
     * 隐藏软键盘
     * @param context
     * @param et
     */
    public static void hideKeyboard(Context context , EditText et){
        try{
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
