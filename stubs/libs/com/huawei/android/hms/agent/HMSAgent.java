package com.huawei.android.hms.agent;

import android.app.Application;

/**
 * Stand-in for the phone maker's push agent (stubs/libs): there is no push service here, so it
 * starts nothing and gives no push token.
 */
public class HMSAgent {
    public static boolean init(Application application) {
        return true;
    }
}
