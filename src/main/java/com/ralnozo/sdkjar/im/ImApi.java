/*
 * Gathers the account, profile, collection and message endpoints of the IM client, plus an
 * asynchronous send flow. Most methods sign the request with the app id and the current time, add
 * the logged-in user id, and return ApiRequest.getFromServer's response. Three methods,
 * getCancelGroupMessageUrl, getCancelP2PMessageUrl and getVoiceToTextUrl, return only the signed
 * path, and getLoginUrl returns a full login address. checkVersionAndPush posts a version check
 * and then either hands the server's message to callback.exit or starts a worker thread. That
 * thread builds a MessageInfo, sends it through PushFacade and PushService, and reports back
 * through the callback. The volatile loggedIn field, shared between those threads, lets only one
 * ordinary message run at a time.
 */
package com.ralnozo.sdkjar.im;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ralnozo.sdkjar.PushFacade;
import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.http.Defaults;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.http.NameValuePair;
import com.ralnozo.sdkjar.http.PostListTask;
import com.ralnozo.sdkjar.http.ResultCallback;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ImApi {

    private static ImApi instance;
    /**
     * Overwritten by every getInstance call; all instance methods read the app id and the user
     * through it.
     */
    private static Context context;
    private static RecordDao store;
    /**
     * Guard for checkVersionAndPush. It is set by a message whose msgType is neither "0310" nor
     * "0350" and cleared when that message's worker ends; other such messages arriving in between
     * are dropped. It is volatile so that the callback thread and the worker threads see each
     * other's writes.
     */
    private volatile boolean loggedIn;
    /**
     * 获取实例，单例模式
     *
     * @param context
     * @return
     */
    public static final ImApi getInstance(Context context) {
        // Context and store are replaced before the null check, so later requests use the most
        // recent caller's Context.
        ImApi.context = context;
        store = new RecordDao(context);
        if (instance == null) {
            instance = new ImApi();
        }
        return instance;
    }

    /**
     * 用户使用token登录
     *
     * @param appid
     * @param apptoken
     * @param token
     * @return
     */
    public static String getLoginUrl(String appid, String apptoken, String token) {
        long timestamp = System.currentTimeMillis();
        // Unlike the other signs, this one includes apptoken: appid "app", apptoken "t" and
        // timestamp 1000 are hashed as "appt1000".
        String strText = appid + apptoken +timestamp;
        String sign = SdkUtils.md5(strText);
        UUID uuid = UUID.randomUUID();
        // A fresh random UUID with its dashes removed (32 hex characters) is sent as phonetoken,
        // so each login URL carries a new value.
        String phonetoken = uuid.toString().replace("-","");
        // Builds a full URL on Defaults.loginUrl without contacting the server; phoneType is the
        // device maker from Build.MANUFACTURER, concatenated unencoded.
        String url = Defaults.loginUrl + "/im-sdk/home/dologin?login="+token+"&appid=" + appid + "&apptoken="+apptoken+"&sign="+sign+"&timestamp="+timestamp+"&phonetoken="+phonetoken+"&phoneType="+ Build.MANUFACTURER;
        return url;
    }

    /**
     * 获取时间戳
     * @return
     */
    public static String getServerDateTimeUrl() {
        String url = "/im-sdk/home/GetServerDateTime";
        // Unsigned request; the server's response string is returned.
        return ApiRequest.getFromServer(url);
    }

    /**
     * 注册用户
     */
    public static String getRegistrationUrl() {
        // The host comes from the im.server system property, with a built-in default when it is
        // unset. Only the address is returned; no request is made.
        String url = System.getProperty("im.server", "https://sdkapi.example") + "/im-sdk/webapi/UserRegistrationAccount";
        return url;
    }

    /**
     *获取用户收藏
     */
    public String getCollectionByItemUrl() {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // type and key are sent with empty values.
        String url = "/im-sdk/talk/CollectionByItem?userid=" + LoginStore.loadUser(context).getUserId() + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign + "&type=&key=";
        return ApiRequest.getFromServer(url);
    }

    /**
     *取消消息
     */
    public String getCancelGroupMessageUrl(String token) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/talk/CancelGroupMessageByToken?token=" + token + "&appid=" + AuthStore.getAppId(context)
       + "&timestamp=" +timestamp + "&sign=" + sign;
        // Returns only the signed path, and the caller must make the request. The sign is tied to
        // the timestamp taken when this method ran.
        return url;
    }

    /**
     * 添加收藏
     *
     * @param addToCollection
     * @return
     */
    public String addToCollection(List<NameValuePair> addToCollection) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // The caller's list is changed in place: it grows by the three entries appid, timestamp
        // and sign before the form is posted.
        addToCollection.add(new NameValuePair("appid", AuthStore.getAppId(context)));
        addToCollection.add(new NameValuePair("timestamp", "" + timestamp));
        addToCollection.add(new NameValuePair("sign", sign));
        return ImMessageApi.postForm("/im-sdk/talk/InsertToCollection", addToCollection);
    }


    /**
     * 检测版本号更新信息
     *
     * @param type
     * @param msgType
     * @param chatid
     * @param uid
     * @param messageFrom
     * @param activity
     * @param finish
     * @param callback
     */
    public void checkVersionAndPush(final int type, final String msgType, final String chatid, final String uid, final String messageFrom, final Activity activity, final boolean finish, final ChatCallback callback) {
        // The version check uses the absolute PushService.apiUrl instead of a relative path, and
        // the request is posted through PostListTask.
        String version_url = PushService.apiUrl + "/im-sdk/home/GetAppItemVersionText";
        PostListTask task = new PostListTask(new ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    // A null or empty result ends the flow: no callback fires and nothing is sent.
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // Expects a shape such as {"result":{"flag":true,"msg":"..."}}. A missing
                        // key throws JSONException, which is caught below and also ends the flow
                        // without any callback.
                        JSONObject Json = jsonObject.getJSONObject("result");
                        final boolean flag = Json.getBoolean("flag");
                        final String msg = Json.getString("msg");
                        // A true flag stops the send only for type 10 or 11, where the server's
                        // msg goes to callback.exit and no thread starts. For any other type the
                        // flag is ignored and sending goes ahead.
                        if (flag && (type == 10 || type == 11)) {
                            callback.exit(msg);
                        } else {
                            // 除0310和0350外，处理未结束时忽略新到的消息
                            if (!msgType.equals("0310") && !msgType.equals("0350")) {
                                // The first ordinary message sets the guard and continues; a
                                // second one that arrives before the worker clears the guard
                                // returns here and is not sent.
                                if (!loggedIn) {
                                    loggedIn = true;
                                } else {
                                    return;
                                }
                            }
                            // Sending runs on a new thread, so the pause and the blocking network
                            // calls stay off the callback's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int msgtype = 101;
                                        // Waits half a second before the message is built.
                                        Thread.sleep(500);
                                        // Both values stay empty, so PushFacade receives an empty
                                        // summary and author, and the message's source id is
                                        // empty.
                                        String tsummary = "";
                                        String tauthor = "";

                                        // 根据消息类型确定类型码
                                        if (msgType.equals("0310")) {
                                            msgtype = 100;
                                        } else if (msgType.equals("0313")) {
                                            msgtype = 101;
                                        } else if (msgType.equals("0312")) {
                                            msgtype = 101;
                                        } else if (msgType.equals("0350")) {
                                            msgtype = 102;
                                        } else if (msgType.equals("0353")) {
                                            msgtype = 103;
                                        } else if (msgType.equals("0352")) {
                                            msgtype = 103;
                                        } else {
                                            msgtype = 1;
                                        }

                                        // The local time is formatted as text; if the send
                                        // succeeds, the server's date replaces it.
                                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        MessageInfo message = new MessageInfo();
                                        message.setEnabled(true);
                                        message.setDate(fmt.format(new Date()));
                                        message.setTimestamp(System.currentTimeMillis());
                                        message.setSenderId(LoginStore.loadUser(context).getUserId());
                                        message.setSourceId(tauthor);
                                        message.setType(msgtype);
                                        message.setUnreadCount(1);

                                        // On success, the server's token, date and timestamp
                                        // replace the local values and the send state becomes 3.
                                        // Otherwise the state is 2 and the result's local id is
                                        // stored as the token.
                                        PushResult md5Result = PushFacade.sendMessage(tsummary, chatid, uid, tauthor, messageFrom);
                                        if (md5Result.isSuccess()) {
                                            message.setSendState(3);
                                            message.setToken(md5Result.getToken());
                                            message.setDate(md5Result.getDate());
                                            message.setTimestamp(md5Result.getTimestamp());
                                        } else {
                                            message.setSendState(2);
                                            message.setToken(md5Result.getLocalId());
                                        }
                                        // The callback receives the message after the PushFacade
                                        // send and before the type-specific PushService send
                                        // below.
                                        callback.callback(message);

                                        // Types 10 and 11 also send through PushService; every
                                        // other type uses only PushFacade.
                                        switch (type) {
                                            case 10:
                                                PushService.sendBasicMessage(msgType, chatid, uid, messageFrom);
                                                break;
                                            case 11:
                                                PushService.sendSimpleMessage(msgType, chatid, uid, messageFrom);
                                                break;
                                            default:
                                                break;
                                        }
                                        // An exception in any earlier step jumps to the catch,
                                        // which skips the remaining steps, including onSent and
                                        // closing the activity.
                                        callback.onSent();
                                        // 按需关闭当前界面
                                        if (finish) {
                                            if (activity != null) {
                                                // finish is posted to the UI thread because this
                                                // code runs on the worker thread.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.finish();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // only the message that set the flag clears it
                                    if (!msgType.equals("0310") && !msgType.equals("0350")) {
                                        loggedIn = false;
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The version request runs asynchronously, so checkVersionAndPush returns before any of
        // the steps above happen.
        task.execute(version_url, SdkUtils.buildAuthParams());
    }

    /**
     * 修改手机型号
     */
    public void editPhoneModel(String token,String model) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // token and model are concatenated unencoded, and the server response is discarded.
        String url="/im-sdk/home/DoEditPhoneModel?userid="+LoginStore.loadUser(context).getUserId()+"&token="+token+"&phoneType="+model+"&appid="+AuthStore.getAppId(context)+"&timestamp="+timestamp+"&sign="+sign;
        ApiRequest.getFromServer(url);
    }

    /**
     * 判断是否显示用户信息
     * @return
     */
    public String getIsShowUserInfoUrl(){
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/admin/IsShowUserInfo?userid=" + LoginStore.loadUser(context).getUserId() + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    };

    /**
     * 单聊取消消息
     * @param token
     * @return
     */
    public String getCancelP2PMessageUrl(String token) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/talk/P2PCancelMessageByToken?token=" + token + "&appid=" + AuthStore.getAppId(context)
                + "&timestamp=" +timestamp + "&sign=" + sign;
        // Like the group cancel, this returns only the signed path, and the caller performs the
        // request.
        return url;
    }

    /**
     * 获取用户是否通过
     * @return
     */
    public String getUserIsPassUrl() {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/admin/GetUserIsPass?userid=" + LoginStore.loadUser(context).getUserId() + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 根据 自定义id获取用户信息
     */
    public String getAdminInfoUrl(String param){
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // param is sent as userid in place of the logged-in user's id.
        String url = "/im-sdk/Admin/GetInfo?userid=" + param + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);

    }

    /**
     *修改用户聊天日期
     */
    public String getChangeUserChatDateUrl(){
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/talk/DoActionChangeUserChatDate?userid=" + LoginStore.loadUser(context).getUserId() + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 删除收藏
     * @return
     */
    public String getDeleteCollectionUrl(String id){
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/talk/DeleteCollection?id=" + id + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 获取用户登录token
     */
    public String getUserLoginTokenUrl(){
        String userid = LoginStore.loadUser(context).getUserId();
        // Unsigned: only the user id is sent.
        String url = "/im-sdk/Home/GetUserLoginToken?userid="+ userid;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 设置用户是否显示信息
     *
     * @return
     */
    public String getSetShowInfoUrl( String state) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/admin/SetShowInfo?userid=" + LoginStore.loadUser(context).getUserId() + "&state=" + state + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 语音转文字
     */
    public String getVoiceToTextUrl() {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        String url = "/im-sdk/talk/PhoneBaiduAiVoiceToText?appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        // Returns only the signed path and makes no request; no user id is included.
        return url;
    }

    /**
     * 上传用户头像
     *
     * @param fileName
     * @return
     */
    public String getHeadImgUrl(String fileName) {
        String appid = AuthStore.getAppId(context);
        // The upload carries only appid, without timestamp or sign; ImMessageApi.postFile sends
        // the file named by fileName.
        String url = "/im-sdk/home/HeadImgAndroid?appid=" + appid;
        return ImMessageApi.postFile(url, fileName);
    }

    /**
     * 修改用户头像
     * @return
     */
    public String getEditHeadImgUrl(String headimg) {

        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // headimg is placed in the query unencoded.
        String url = "/im-sdk/admin/EditTuser?userid=" + LoginStore.loadUser(context).getUserId() + "&headimg=" + headimg + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }


    /**
     * 修改用户中心信息
     *
     * @return
     */
    public String getEditUserUrl(String keyValues) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // keyValues is inserted right after the user id with no separator, so it has to begin with
        // "&". For example, user id 42 with "&nickname=x" gives "userid=42&nickname=x&appid=...".
        String url = "/im-sdk/admin/EditTuser?userid=" + LoginStore.loadUser(context).getUserId() + keyValues + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 设置用户状态
     *
     * @param state
     * @return
     */
    public String getSetOnlineStateUrl( String state) {
        long timestamp = System.currentTimeMillis();
        String strmakesign = AuthStore.getAppId(context) + timestamp;
        String sign = SdkUtils.md5(strmakesign);
        // The state argument is sent under the key status.
        String url = "/im-sdk/admin/SetUserOnlineState?userid=" + LoginStore.loadUser(context).getUserId() + "&status=" + state + "&appid="+ AuthStore.getAppId(context) +"&timestamp=" + timestamp + "&sign=" + sign;
        return ApiRequest.getFromServer(url);
    }

    /**
     * 验证用户密码
     *
     * @param pwd
     * @return
     */
    public String getVerifyUserPwdUrl(String pwd) {
        // The password is URL-encoded before it is sent; this request carries no appid, timestamp
        // or sign.
        String url = "/im-sdk/admin/VerificationUserPwd?pwd=" + Uri.encode(pwd) + "&userid=" + LoginStore.loadUser(context).getUserId();
        return ApiRequest.getFromServer(url);
    }

    /**
     * 更新用户token
     *
     * @param userid
     */
    public void editToken(String userid) {
        // Uses the userid argument rather than the stored login, and the response is ignored.
        ApiRequest.getFromServer("/im-sdk/home/DoEditToken?userid=" + userid);
    }
}
