/*
 * Stores one boolean notice flag per logged-in user in a SharedPreferences file named "noticeflag"
 * followed by the user ID from AccountManager. Reads default to true when nothing is stored or the
 * lookup fails.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.sdk.AccountManager;

public class NoticeFlagStore {

    public static void setNoticeFlag(boolean mode, Context context){
        try{
            // The user ID is read on every call, so after an account switch the other user's file
            // is used.
            SharedPreferences.Editor sharedata = context.getSharedPreferences("noticeflag" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
            sharedata.putBoolean("noticeflag", mode);
            sharedata.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isNoticeFlag( Context context){
        boolean isOpen = true;
        try{
            SharedPreferences sharedata = context.getSharedPreferences("noticeflag" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            isOpen = sharedata.getBoolean("noticeflag", true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOpen;
    }
}
