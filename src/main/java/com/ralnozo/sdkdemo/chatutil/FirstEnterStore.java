/*
 * Persists one boolean, isMainFirstEnter, in the private SharedPreferences file "LoginName". The
 * setter writes it, and the getter reads it back with a default of true when it was never set or
 * the read fails.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 主页首次进入标记存储类
 */
public class FirstEnterStore {

    /**
     * 是否启用主页首次入口
     *
     * @param mode the mode
     * @param context the context
     */
    public static void setMainFirstEnter(boolean mode, Context context){
        try{
            SharedPreferences.Editor sharedata = context.getSharedPreferences("LoginName", Context.MODE_PRIVATE).edit();
            sharedata.putBoolean("isMainFirstEnter", mode);
            // commit writes synchronously on the calling thread, so a read right afterwards sees
            // the new value.
            sharedata.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 是否主页首次入口
     *
     * @param context the context
     * @return  the boolean
     */
    public static boolean isMainFirstEnter( Context context){
        boolean isOpen = true;
        try{
            SharedPreferences sharedata = context.getSharedPreferences("LoginName", Context.MODE_PRIVATE);
            isOpen = sharedata.getBoolean("isMainFirstEnter", true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOpen;
    }
}
