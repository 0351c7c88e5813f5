/*
 * Gives PermissionRequester its request code and permissions, and hears when all are granted.
 */
package com.ralnozo.sdkdemo.permission;

public interface PermissionCallback {

    int getRequestCode();
    String[] getPermissions();
    void onAlreadyGranted();
}
