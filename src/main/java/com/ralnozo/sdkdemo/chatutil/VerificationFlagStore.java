/*
 * Stores one boolean verification flag per logged-in user in a SharedPreferences file named
 * "verificationflag" plus the AccountManager user ID.
 */
package com.ralnozo.sdkdemo.chatutil;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.sdk.AccountManager;

public class VerificationFlagStore {

    public static void setVerificationFlag(boolean mode, Context context){
        try{
            SharedPreferences.Editor sharedata = context.getSharedPreferences("verificationflag" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
            sharedata.putBoolean("verificationflag", mode);
            sharedata.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isVerificationFlag( Context context){
        boolean isOpen = true;
        try{
            SharedPreferences sharedata = context.getSharedPreferences("verificationflag" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            // Reads default to false when unset, but the variable starts as true, so a failed
            // lookup returns true.
            isOpen = sharedata.getBoolean("verificationflag", false);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isOpen;
    }
}
