package com.ralnozo.sdk.utils;

import android.content.Context;

import com.ralnozo.sdk.AccountManager;

/**
 * The user's notification option that the app's settings keep ("noticeflag", per account): when
 * on, a message notification sounds, vibrates and flashes.
 */
public class NotificationSettings {
    public static boolean isNoticeEnabled(Context context) {
        return context.getSharedPreferences("noticeflag" + AccountManager.getUserId(), Context.MODE_PRIVATE).getBoolean("noticeflag", true);
    }
}
