/*
 * Success-or-failure callback that syncGroups passes on to GroupUtil.
 */
package com.ralnozo.sdk.cache;

public interface SyncCallback {

    void onResult(boolean success);
}
