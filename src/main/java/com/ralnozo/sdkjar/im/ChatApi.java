/*
 * Builds signed talk-endpoint request paths for chat records and leave messages and returns the
 * String result of ApiRequest.getFromServer for each. All methods except deleteChatRecordUrl sign
 * the same way as AdminApi, with an MD5 over the app id plus the timestamp. The app id and the
 * logged-in user are read through the static context set by getInstance. A RecordDao built from
 * that context supplies the per-friend token for chat records and receives an archive call before
 * a record is deleted.
 */
package com.ralnozo.sdkjar.im;

import android.content.Context;

import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ApiRequest;

public class ChatApi {

    private static ChatApi instance;
    private static Context context;
    /**
     * Rebuilt from the passed context on every getInstance call, even when the singleton already
     * exists.
     */
    private static RecordDao tokenStore;

    public static final ChatApi getInstance(Context context) {
        ChatApi.context = context;
        tokenStore = new RecordDao(context);
        if (instance == null) {
            instance = new ChatApi();
        }
        return instance;
    }

    public String getLeaveMessageUrl() {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/GetLeaveMessageByUserid");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getChatRecordUrl(String friendId) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        // The token is looked up locally by friend id rather than passed in by the caller.
        String token = tokenStore.queryValue(friendId, false);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/GetChatRecord");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + friendId);
        builder.append("&token=" + token);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * The archive call runs before the request is sent, so the local step happens whatever the
     * server later answers; this request carries no appid, timestamp or sign.
     */
    public String deleteChatRecordUrl(String friendId, boolean cache) {
        tokenStore.archive(friendId, cache);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/DelChatRecord");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&friendid=" + friendId);
        return ApiRequest.getFromServer(builder.toString());
    }

    /**
     * Pages leave messages by token: endId is sent as token, isPull as isUp and cache as isour,
     * each boolean as the text true or false. No user id is sent.
     */
    public String getLeaveMessageListUrl(boolean cache, String endId, boolean isPull) {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/GetLeaveMessageListByToken");
        builder.append("?token=" + endId);
        builder.append("&isUp=" + isPull);
        builder.append("&isour=" + cache);
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

    public String getUserDeleteDateUrl() {
        long timestamp = System.currentTimeMillis();
        String sign = SdkUtils.md5(AuthStore.getAppId(context) + timestamp);
        StringBuilder builder = new StringBuilder();
        builder.append("/im-sdk/talk/GetUserDeleteDateByUser");
        builder.append("?userid=" + LoginStore.loadUser(context).getUserId());
        builder.append("&appid=" + AuthStore.getAppId(context));
        builder.append("&timestamp=" + timestamp);
        builder.append("&sign=" + sign);
        return ApiRequest.getFromServer(builder.toString());
    }

}
