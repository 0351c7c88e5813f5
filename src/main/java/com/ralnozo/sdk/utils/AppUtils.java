package com.ralnozo.sdk.utils;

import android.app.Notification;
import android.content.Context;

/**
 * Puts the unread count on a notification, which launchers show as the app's badge.
 */
public class AppUtils {
    public static void showNotification(Context context, int count, Notification notification) {
        if (notification != null) {
            notification.number = count;
        }
    }
}
