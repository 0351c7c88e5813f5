package com.ralnozo.sdk;

import android.content.Context;

import com.ralnozo.sdk.utils.ChatUtil;
import com.ralnozo.sdk.utils.FriendUtil;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkjar.SdkAuthenticator;

/**
 * The SDK's entry point: starts its listeners and the push service of a saved login, and
 * begins the certification of an account.
 */
public class SdkContextHolder {
    public static Context context;
    private static SdkContextHolder instance;

    public static SdkContextHolder getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        if (instance == null) {
            instance = new SdkContextHolder();
        }
        return instance;
    }

    /**
     * On the main thread at app start: the utils are created here, so that their handlers belong
     * to the main looper, and the push listener and the service of a saved login start.
     */
    public void start() {
        PushUtil.getInstance(context);
        ChatUtil.getInstance(context);
        FriendUtil.getInstance(context);
        GroupUtil.getInstance(context);
        OtherUtil.getInstance(context);
        NotificationHelper.init(context);
        NotificationHelper.registerPushListener();
        AccountManager.init(context);
        SdkAuthenticator.restoreSession(context);
    }

    /** Certifies the app and logs the account in; the UserInfoListener gets the result. */
    public void setAccount(String account) {
        SdkAuthenticator.init(context, account);
    }
}
