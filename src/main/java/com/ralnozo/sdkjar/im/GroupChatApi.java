/*
 * Wraps the group-chat endpoints of the IM server. Each method signs a request with the app id and
 * the current time, adds the logged-in user id and its own parameters, and sends the path through
 * ApiRequest.getFromServer. It returns the server's response string, except for the two void
 * methods. Every method reads the static context that only getInstance sets, and each getInstance
 * call replaces that context and the RecordDao. Besides the network calls, deleteGroupUser
 * archives the group in RecordDao afterwards, and getGroupChatMessageUrl reads a token for the
 * group from RecordDao before it builds its request.
 */
package com.ralnozo.sdkjar.im;

import android.content.Context;
import android.net.Uri;

import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ApiRequest;

public class GroupChatApi {
    private static GroupChatApi instance;
    /**
     * Shared by every caller and overwritten on each getInstance call; every request reads the app
     * id and the logged-in user through it.
     */
    private static Context context;
    /**
     * Rebuilt from the newest context on each getInstance call; only deleteGroupUser and
     * getGroupChatMessageUrl use it.
     */
    private static RecordDao store;

    /**
     * 获取实例，单例模式
     *
     * @param context
     * @return
     */
    public static final GroupChatApi getInstance(Context context) {
        // Context and store are replaced before the null check, so even a call that returns the
        // existing instance switches all later requests to this Context.
        GroupChatApi.context = context;
        store = new RecordDao(context);
        // The first call creates the singleton; later calls reuse it.
        if (instance == null) {
            instance = new GroupChatApi();
        }
        return instance;
    }

    /**
     * 离线消息
     *
     * @return
     */
    public String getOfflineMessageUrl() {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        // The sign covers only appid and the millisecond timestamp, joined with no separator:
        // appid "app" at timestamp 1000 gives "app1000", which is passed to SdkUtils.md5. The user
        // id and the other query values are not part of it.
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // The user id comes from the login saved by LoginStore and is concatenated into the query
        // as is.
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/GetChatGroupLyOffLineMessage?userid="
                + userid + "&appid=" + appid +"&timestamp=" +timestamp + "&sign=" + sign;
        // The path is relative and carries no host; ApiRequest.getFromServer receives only this
        // path and query string.
        return ApiRequest.getFromServer(url);
    }

    /**
     * 获取群成员
     * @param groupId
     * @return
     */
    public String getGroupMemberListUrl(String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // groupId is placed in the query as given, without URL encoding.
        String url = "/im-sdk/talk/GetGroupMemberList?userid="
                + userid + "&groupid=" + groupId + "&appid=" + appid +"&timestamp=" +timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);

    }

    /**
     * 获取群消息未读列表
     * @param groupId
     * @param token
     * @return
     */
    public String getGroupUnreadItemListUrl(String groupId, String token) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // The token argument is passed straight through next to the group id.
        String url = "/im-sdk/talk/GetGroupLYNotReadItemList?userid="
                + userid + "&groupid=" + groupId +"&token=" + token +"&appid=" + appid +"&timestamp=" +timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 获取群消息
     * @param isour
     * @param gid
     * @param type 作为isUp参数
     * @return
     */
    public String getGroupLyByUidAndGidUrl(boolean isour, String gid, boolean type) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // type is sent under the key isUp. Java renders both booleans as "true" or "false" in the
        // query, e.g. isUp=true&isour=false.
        String url = "/im-sdk/talk/GetGroupLyByUidAndGid?groupid="+gid+"&userid=" + userid + "&isUp=" + type +"&isour=" + isour+ "&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 设置群聊天状态
     * @param state
     * @param groupId
     */
    public void setUserGroupChatState(boolean state, String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // The server receives the state as a number: true sends state=1 and false sends state=0.
        int bool = state ? 1:0;
        String url = "/im-sdk/talk/DoSetUserGroupChatState?userid=" + userid
                + "&groupid=" + groupId + "&state=" + bool +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        // The response is discarded, and the method gives the caller no result.
        ApiRequest.getFromServer(url);
    }

    /**
     * 创建群
     * @param memberIds
     * @return
     */
    public String getCreateGroupUrl(String memberIds) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // memberIds is sent as one string; the caller decides how several ids are joined inside
        // it.
        String url = "/im-sdk/talk/CreateGroup?"
                + "userid=" + userid +"&memberIds=" + memberIds+"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 编辑群名称
     * @param GroupName
     * @param gid
     * @return
     */
    public String getEditGroupNameUrl(String GroupName,String gid) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // This request carries no userid. GroupName is the only value here passed through
        // Uri.encode, so spaces or "&" in the name stay inside the nickname parameter.
        String url = "/im-sdk/talk/EditGroupNameByid?groupid=" + gid
                + "&nickname=" + Uri.encode(GroupName) +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 查看消息已读未读
     * @param token
     * @return
     */
    public String getGroupReadUserInfoUrl(String token) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/GetGroupLyReadUserInfo?token=" + token
                + "&userid=" + userid +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     *删除群成员
     * @param groupId
     * @param no
     * @return
     */
    public String getRemoveGroupMemberUrl(String groupId, String no) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // The parameter named no is sent under the key memberIds.
        String url = "/im-sdk/talk/RemoveGroupMemberInfo?groupid=" + groupId
                + "&memberIds=" + no + "&userid=" + userid +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 更新用户阅读时间
     * @param groupId
     * @return
     */
    public String getUpdateUserReadTimeUrl(String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/updateUserReadTime?userid=" + userid
                + "&groupid=" + groupId +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 邀请新成员
     * @param groupId
     * @param user
     * @return
     */
    public String getInsertGroupUserUrl(String groupId, String user) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/InsertIntoGroupUser?"
                + "groupid=" + groupId + "&memberIds=" + user + "&userid=" + userid +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 退出群聊
     * @param groupId
     */
    public void deleteGroupUser(String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/DoGroupUserDeledate?groupid=" + groupId
                + "&userid=" + userid +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        // The server response is ignored; the local archive step below runs right after, whatever
        // the server answered.
        ApiRequest.getFromServer(url);
        // Archives the group in the local RecordDao store with the flag true.
        store.archive(groupId,true);
    }

    /**
     * 删除群聊
     * @param groupId
     * @return
     */
    public String getDeleteGroupInfoUrl(String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // No userid is sent; only the group id and the signature fields go to the server.
        String url = "/im-sdk/talk/DeleGroupInfo?groupid=" + groupId
                +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 退出群聊
     * @param groupId
     * @return
     */
    public String getOutGroupUrl(String groupId) {
        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        String url = "/im-sdk/talk/OutGroupByUserid?groupid=" + groupId
                + "&userid=" + userid +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 群聊天历史记录
     * @param groupId
     * @return
     */
    public String getGroupChatMessageUrl(String groupId) {

        String appid = AuthStore.getAppId(context);
        long timestamp = System.currentTimeMillis();
        String strmakesign = appid + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String userid = LoginStore.loadUser(context).getUserId();
        // The token for the history request comes from the local store for this group. Whatever
        // queryValue returns is concatenated, so a null would be sent as the text "null".
        String token = store.queryValue(groupId, true);
        String url = "/im-sdk/talk/GetGroupChatMessage?userid=" + userid
                + "&groupid=" + groupId + "&token=" + token +"&appid=" + appid + "&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }
}
