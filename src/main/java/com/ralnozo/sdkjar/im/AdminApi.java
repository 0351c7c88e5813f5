/*
 * Builds signed request paths for the IM server's admin and talk endpoints and hands each one to
 * ApiRequest.getFromServer, returning its String result, except markUserRead, which discards it.
 * Every request method follows the same steps: read the current time in milliseconds, sign it as
 * the MD5 of the app id followed by that timestamp, append the endpoint path and its own query
 * parameters, then add appid, timestamp and sign last. The app id and the logged-in user id are
 * read from AuthStore and LoginStore through the static context that getInstance stores, so
 * getInstance must run before any request method.
 */
package com.ralnozo.sdkjar.im;

import android.content.Context;
import android.net.Uri;

import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.http.ApiRequest;

public class AdminApi {
    /**
     * Lazily created singleton; it holds no per-instance state, so its behavior depends entirely
     * on the static context.
     */
    private static AdminApi instance;
    /**
     * Read by every request method to look up the app id and the logged-in user.
     */
    private static Context context;

    /**
     * Creates the instance only on the first call but stores the given context on every call, so a
     * later call with another context changes what all requests read.
     */
    public static final AdminApi getInstance(Context context) {
        AdminApi.context = context;
        if (instance == null) {
            instance = new AdminApi();
        }
        return instance;
    }

    public String getFriendsListUrl() {
        long timestamp = System.currentTimeMillis();
        // The digest input is the app id immediately followed by the decimal timestamp; for a
        // timestamp of 12345 it is the app id then 12345. The same variable is sent as the
        // timestamp parameter, so the signature and the parameter come from one clock reading.
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/GetFriendsList");
        // Values are appended as plain text without URL encoding, unlike the key in
        // getSelectPcFriendUrl.
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        // Returns whatever ApiRequest.getFromServer gives for this relative path, not the path
        // itself.
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Sends the logged-in user as userid and the argument as friendid, with the same signed
     * trailer as getFriendsListUrl.
     */
    public String getApplyFriendUrl(String tel) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/ApplyFriend");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + tel);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Here the caller supplies the token, whereas ChatApi.getChatRecordUrl looks its token up in
     * local storage.
     */
    public String getP2pUnreadListUrl(String friendId, String token) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/P2PLyNotReadItemList");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + friendId);
        builder.append("&token=" + token);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Same query parameters as getFriendsListUrl, sent to the GetFrindsList path instead.
     */
    public String getFrindsListUrl() {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/GetFrindsList");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getSelectPcFriendUrl(String key) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/SelPCFrind");
        // Only the search key goes through Uri.encode, so spaces or ampersands in it stay inside
        // the key parameter.
        builder.append("?key=" + Uri.encode(key));
        builder.append("&userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getReadFlagUrl() {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/IsReadFlag");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * The roles are reversed compared with the other friend calls: the given id goes in userid and
     * the logged-in user goes in friendid.
     */
    public String getIsFriendsUrl(String id) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/IsFriends");
        builder.append("?userid=" + id);
        builder.append("&friendid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getDeleteFriendUrl(String tel) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/DelFriend");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + tel);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Sends state=0 for the logged-in user and ignores the server response, so callers get no
     * indication of success.
     */
    public void markUserRead() {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/DoChangeUserIsReadFlag");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&state=0");
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Names the other user's parameter fuserid rather than friendid.
     */
    public String getUpdateP2pReadDateUrl(String fuserid) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/updateP2PUserReadDate");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&fuserid=" + fuserid);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getRemoveApplyFriendUrl(String friendid) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/RemoveApplyFriendListUserInfo");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + friendid);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Queries by the given id alone; unlike the other calls, it adds no logged-in user.
     */
    public String getUserInfoUrl(String friendid) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/admin/GetUserInfo");
        builder.append("?userid=" + friendid);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }
}
