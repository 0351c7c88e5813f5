/*
 * Asks the activity for only those of the callback's permissions not yet granted, using the
 * callback's request code; if none are missing, or the device is below Android 6, it calls
 * onAlreadyGranted instead.
 */
package com.ralnozo.sdkdemo.permission;

import android.app.Activity;

public class PermissionRequester {


    private Activity activity;

    private PermissionCallback callback;


    public PermissionRequester(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void request() {
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(activity, callback.getPermissions());
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            PermissionUtil.startPermissionRequest(activity, deniedPermissions, callback.getRequestCode());
        } else {
            callback.onAlreadyGranted();
        }

    }
}
