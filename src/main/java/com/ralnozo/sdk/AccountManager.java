package com.ralnozo.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.data.UserInfo;

/**
 * The logged-in account: the user the last login delivered, kept in the sdkjar LoginStore.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private static UserInfo user = new UserInfo();

    public static AccountManager getInstance() {
        return instance;
    }

    /** Loads the account that the last login saved. */
    public static void init(Context context) {
        user = LoginStore.loadUser(context);
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(user.getUserId());
    }

    public static void setUserInfo(UserInfo userInfo) {
        user = userInfo;
    }

    public static void persist(Context context) {
        LoginStore.saveUser(context, user);
    }

    /** Forgets the account, in memory and in the saved login. */
    public static void clearLoginInfo(Context context) {
        context.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit().clear().commit();
        user = new UserInfo();
        user.setUserId("");
        LoginStore.loadUser(context).setUserId(null);
    }

    public static UserInfo getCurrentUser() {
        return user;
    }

    public static String getUserId() {
        return user.getUserId();
    }

    public static String getToken() {
        return user.getToken();
    }

    public static String getNickname() {
        return user.getNickname();
    }

    public static String getLoginName() {
        return user.getLoginName();
    }

    /** The login sends no password, so none is kept. */
    public static String getPassword() {
        return "";
    }

    public static String getAvatarUrl() {
        return user.getHeadImg();
    }

    /** The account itself as the file-transfer entry of the friend list. */
    public static UserInfo createFileTransferUser() {
        UserInfo self = new UserInfo();
        self.setUserId(user.getUserId());
        self.setLoginName(user.getLoginName());
        self.setHeadImg(user.getHeadImg());
        self.setHeadImagePath(user.getHeadImagePath());
        return self;
    }
}
