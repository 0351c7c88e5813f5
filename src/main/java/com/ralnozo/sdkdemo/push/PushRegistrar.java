package com.ralnozo.sdkdemo.push;

import android.content.Context;

/**
 * The phone maker's push registration. The push agent here (HMSAgent) gives no token, so no
 * phone is ever registered for the account and logging out has nothing to withdraw.
 */
public class PushRegistrar {
    public static void unregister(Context context) {
    }
}
