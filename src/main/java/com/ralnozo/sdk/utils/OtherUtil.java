/*
 * Wraps account, settings, messaging and speech requests as asynchronous calls that report back
 * through the small callback interfaces declared here. Most methods start a new thread, fetch a
 * JSON string through ImApi or ApiRequest, and act only when code.result_code is 0000, then read
 * the result field. register and recognizeSpeech hand the request to PostListTask or RequestTask
 * instead. The static context is set only by getInstance, so getInstance must be called before the
 * other methods. Server messages are shown as toasts. Callbacks run on the worker thread unless a
 * step is wrapped in runOnUiThread.
 */
package com.ralnozo.sdk.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.AssistantCache;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.http.NameValuePair;
import com.ralnozo.sdkjar.http.PostListTask;
import com.ralnozo.sdkjar.http.RequestTask;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherUtil extends BaseActivity
{

	/**
	 * Holds the context passed to the latest getInstance call. Worker threads read it when they
	 * run, not when they are started, so a later getInstance call can change the context a pending
	 * request uses.
	 */
	private static Context context;
    /**
     * Replaced with a new RecordDao on every getInstance call. logout resets it.
     */
    private static RecordDao userCache;
    private static OtherUtil instance;

	/**
	 * Overwrites the shared context and userCache on every call, but creates the single instance
	 * only the first time. Later calls return the same object with the new static context.
	 */
	public static final OtherUtil getInstance(Context context)
	{
        OtherUtil.context = context;
        userCache = new RecordDao(context);
		if (instance == null)
			instance = new OtherUtil();
		return instance;
	}

    /**
     * Signals only that an operation finished. Some methods call it only on success, and
     * fetchUserInfo always calls it.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Methods that take this call either onSuccess or onFailure on most paths. Several paths, such
     * as a non-0000 code, call neither.
     */
    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }

    public interface UserInfoCallback {
        void onUserInfo(UserInfo userInfo);
    }

    public interface StringCallback {
        void onResult(String text);
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public interface ListCallback {
        void onList(List<MessageInfo> list);
    }

    /**
     * Sends the online-state switch and reports the server's flag through the callback, which runs
     * on the worker thread.
     */
    public void toggleOption(final boolean enabled, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Maps true to "1" and false to "0", the opposite of the mapping in
                    // updateSetting.
                    String requestValue = enabled ? "1" : "0";
                    String result = ImApi.getInstance(context).getSetOnlineStateUrl(requestValue);

                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        // When the code is not 0000, neither callback method is called.
                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            String msg = jsonObject.getString("msg");
                            if (!TextUtils.isEmpty(msg))
                                showToastOnActivity(context, msg);

                            if (jsonObject.getBoolean("flag")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        }
                    } else {
                        callback.onFailure();
                    }
                } catch (Exception ex) {
                    // This path is reached when parsing fails, including a missing msg or flag
                    // key, since getString and getBoolean throw. It is also reached when a
                    // callback method throws.
                    callback.onFailure();
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs the logout request and clears the local user data only when the server's flag is true.
     * Nothing is reported back to the caller.
     */
    public void logout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getChangeUserChatDateUrl();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            String msg = jsonObject.getString("msg");
                            if (!TextUtils.isEmpty(msg))
                                showToastOnActivity(context, msg);

                            if (jsonObject.getBoolean("flag")) {
                                // The in-memory lists are cleared before saveAssistants, so the
                                // saved assistant store ends up empty. Reversing the order would
                                // save the old list.
                                userCache.reset("");
                                ChatSessionStore.getSessions().clear();
                                AssistantCache.getAssistants().clear();
                                AssistantCache.saveAssistants(context);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs two requests in sequence. The first turns the token into a PersonToken, and the second
     * submits that PersonToken. The current user is updated and persisted only when the second
     * request answers "Success".
     */
    public void bindAccount(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String PersonToken = "";
                    String result = ImApi.getInstance(context).getHeadImgUrl(token);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            // PersonToken stays "" unless the first code is 0000. The second
                            // request is sent either way, as long as the first response was not
                            // empty.
                            PersonToken = jsonObject.getString("result");
                        }

                        result = ImApi.getInstance(context).getEditHeadImgUrl(PersonToken);
                        if (!TextUtils.isEmpty(result)) {
                            jsonObject = new JSONObject(result);
                            jsonCode = jsonObject.getJSONObject("code");
                            resultCode = jsonCode.getString("result_code");

                            if (TextUtils.equals(resultCode, "0000")) {
                                String getResult = jsonObject.getString("result");
                                if ("Success".equals(getResult)) {
                                    // The head image is set to the server-returned PersonToken,
                                    // while the head image path is set to the original token
                                    // argument. Both are written before persist saves them.
                                    AccountManager.getCurrentUser().setHeadImg(PersonToken);
                                    AccountManager.getCurrentUser().setHeadImagePath(token);
                                    AccountManager.persist(context);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches one user's profile, builds a UserInfo from it and hands it to userInfoCallback.
     * doneCallback may be null, but userInfoCallback must not be null whenever a profile is
     * delivered.
     */
    public void fetchUserInfo(final String userId, final UserInfoCallback userInfoCallback, final DoneCallback doneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getAdminInfoUrl(userId);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            // A 0000 response with a null or absent result delivers no user, but
                            // doneCallback still fires.
                            if (!jsonObject.isNull("result")) {
                                jsonObject = jsonObject.getJSONObject("result");

                                UserInfo userInfo = new UserInfo();
                                // getInt and getString throw if a key is missing. In that case no
                                // UserInfo is delivered and only the stack trace is printed.
                                userInfo.setGender(jsonObject.getInt("Gender"));
                                userInfo.setHeadImg(jsonObject.getString("HeadImg"));
                                userInfo.setUserId(jsonObject.getString("ID"));
                                userInfo.setLoginName(jsonObject.getString("Account"));
                                userInfo.setNickname(jsonObject.getString("NickName"));
                                userInfo.setRemark(jsonObject.getString("Remark"));
                                // optInt gives 0 when Display is missing, so only this field
                                // tolerates absence.
                                userInfo.setRole(jsonObject.optInt("Display"));
                                userInfo.setSignature(jsonObject.getString("Signature"));
                                userInfo.setToken(jsonObject.getString("Token"));

                                userInfoCallback.onUserInfo(userInfo);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs after success, empty response, non-0000 code or exception alike, so
                    // callers can rely on it as a completion signal. They cannot rely on it as a
                    // success signal.
                    if (doneCallback != null)
                        doneCallback.onDone();
                }
            }
        }).start();
    }

    /**
     * Sends the code on a worker thread, then parses the reply on the UI thread. doneCallback is
     * called only when the result is "Success".
     */
    public void verifyCode(final String code, final DoneCallback doneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = ImApi.getInstance(context).getEditUserUrl(code);
                    // Only the parsing and the callback move to the UI thread. The network call
                    // above must stay on the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject jsonCode = jsonObject.getJSONObject("code");
                                    String resultCode = jsonCode.getString("result_code");

                                    if (TextUtils.equals(resultCode, "0000")) {
                                        String getResult = jsonObject.getString("result");
                                        if ("Success".equals(getResult)) {
                                            // The callback runs before the account is persisted.
                                            // Anything the callback changes in AccountManager is
                                            // saved by the following persist call.
                                            doneCallback.onDone();

                                            AccountManager.persist(context);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the show-info setting. When the server's flag is true, it reports the requested
     * enabled value, not a server value, back through the callback.
     */
    public void updateSetting(final boolean enabled, final BooleanCallback booleanCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Maps true to "0" and false to "1". This is inverted compared with
                    // toggleOption.
                    String value = enabled ? "0" : "1";
                    String result = ImApi.getInstance(context).getSetShowInfoUrl(value);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            // optString and optBoolean give "" and false for missing keys instead
                            // of throwing. A missing flag therefore quietly skips the callback.
                            String msg = jsonObject.optString("msg");

                            if (!TextUtils.isEmpty(msg))
                                showToastOnActivity(context, msg);

                            if (jsonObject.optBoolean("flag")) {
                                booleanCallback.onResult(enabled);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads a boolean status. It goes to the callback on 0000; otherwise the server's
     * code_describe is shown as a toast.
     */
    public void queryStatus(final BooleanCallback booleanCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getIsShowUserInfoUrl();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            // optBoolean gives false when result is missing, so a missing result
                            // is reported the same as false.
                            boolean getResult = jsonObject.optBoolean("result");
                            booleanCallback.onResult(getResult);
                        } else {
                            String codeDesc = jsonCode.getString("code_describe");
                            showToastOnActivity(context, codeDesc);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns a MessageInfo into the parameter list for addToCollection. It picks a type code and
     * text and extra fields by message type, chooses the sender id, then shows any server message
     * on the UI thread.
     */
    public void sendMessage(final MessageInfo msgInfo, final boolean sendPrivate, final String targetId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = "";
                    String strText = "";
                    String extra = "";

                    // Each message type reads different MessageInfo fields into strText and extra.
                    // For example, type 3 sends getExtra() as text and the reply count as a string
                    // in extra.
                    switch (msgInfo.getType()) {
                        case 1:
                            type = "0100";
                            strText = msgInfo.getSourceId();
                            break;
                        case 2:
                            type = "0103";
                            strText = msgInfo.getImageUrl();
                            break;
                        case 3:
                            type = "0101";
                            strText = msgInfo.getExtra();
                            extra = "" + msgInfo.getReplyCount();
                            break;
                        case 4:
                            type = "0104";
                            strText = msgInfo.getProvince();
                            extra = msgInfo.getCountry();
                            break;
                        case 5:
                            type = "0102";
                            strText = msgInfo.getRemark();
                            break;
                        case 7:
                            type = "0106";
                            strText = msgInfo.getHint();
                            // For example, latitude 1.5, longitude 2.5, location L and address A
                            // give extra = "1.5,2.5,L,A" before encoding.
                            extra = msgInfo.getLatitude() + "," + msgInfo.getLongitude() + "," + msgInfo.getLocation() + "," + msgInfo.getAddress();
                            break;
                        case 8:
                            type = "0107";
                            strText = msgInfo.getSourceId();
                            extra = msgInfo.getReply();
                            break;
                        case 31:
                            type = "0108";
                            strText = msgInfo.getExtra();
                            extra = "" + msgInfo.getReplyCount();
                            break;
                        case 100:
                            type = "0315";
                            strText = msgInfo.getSourceId();
                            break;
                        case 101:
                            type = "0316";
                            strText = msgInfo.getSourceId();
                            break;
                        case 102:
                            type = "0355";
                            strText = msgInfo.getSourceId();
                            break;
                        case 103:
                            type = "0356";
                            strText = msgInfo.getSourceId();
                            break;
                        case 12:
                            type = "0150";
                            strText = msgInfo.getSourceId();
                            extra = msgInfo.getPayload();
                            break;
                        // Types not listed here leave type, strText and extra empty, and the
                        // request is still sent.
                        default:
                            break;
                    }

                    // Both values are percent-encoded with Uri.encode before they go into the
                    // parameter list.
                    strText = Uri.encode(strText);
                    extra = Uri.encode(extra);
                    String fromId = msgInfo.getSenderId();
                    // An enabled message is sent as from the current user. Otherwise a non-private
                    // send uses targetId, and a private send keeps the message's own sender id.
                    if (msgInfo.isEnabled()) {
                        fromId = AccountManager.getInstance().getUserId();
                    } else if (!sendPrivate) {
                        fromId = targetId;
                    }

                    List<NameValuePair> data = new ArrayList<>();
                    data.add(new NameValuePair("userid", AccountManager.getInstance().getUserId()));
                    data.add(new NameValuePair("fromid", fromId));
                    data.add(new NameValuePair("type", type));
                    data.add(new NameValuePair("strText", strText));
                    // The length parameter carries whatever extra holds for the type: a count, a
                    // country, a location string, a reply or a payload.
                    data.add(new NameValuePair("length", extra));
                    data.add(new NameValuePair("token", msgInfo.getToken()));
                    data.add(new NameValuePair("yt", msgInfo.getLink()));

                    final String result = ImApi.getInstance(context).addToCollection(data);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            String resultMsg = jsonObject.getString("msg");
                            final String msg = resultMsg;

                            // Only the toast is moved to the UI thread. Nothing is reported to the
                            // caller.
                            runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(msg))
                                        showToastOnActivity(context, msg);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Passes the raw result string to the callback on 0000, without parsing it further.
     */
    public void loadConfig(final StringCallback stringCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getUserIsPassUrl();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            String getResult = jsonObject.getString("result");
                            stringCallback.onResult(getResult);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the signed registration parameters on the calling thread and posts them through
     * PostListTask. doneCallback fires only on a 0000 reply.
     */
    public void register(final String phone, final String pwd, final String name, final String appid, final String apptoken, final DoneCallback doneCallback) {
        long timestamp = System.currentTimeMillis();
        String url = ImApi.getRegistrationUrl();
        List<NameValuePair>param = new ArrayList<>();
        param.add(new NameValuePair("phone", phone));
        param.add(new NameValuePair("pwd", pwd));
        param.add(new NameValuePair("username", name));
        param.add(new NameValuePair("appid", appid));
        param.add(new NameValuePair("apptoken", apptoken));
        param.add(new NameValuePair("timestamp", "" + timestamp));
        // The signature is the MD5 of the four values joined with no separator. For example, name
        // a, appid b, apptoken c and timestamp 1000 hash "abc1000". The same timestamp is sent as
        // its own parameter, so both must come from this one value.
        String sign = SdkUtils.md5(name + appid + apptoken + timestamp);
        param.add(new NameValuePair("sign", sign));

        new PostListTask(new com.ralnozo.sdkjar.http.ResultCallback(){

            @Override
            public void onResult(String result) {
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            showToastOnActivity(context, "注册成功");
                            doneCallback.onDone();
                        } else {
                            String codeDesc = jsonCode.getString("code_describe");
                            showToastOnActivity(context, codeDesc);
                        }
                    }
                } catch (JSONException ex) {
                    // Only JSONException is caught here. An exception thrown by doneCallback is
                    // not handled in this method.
                    ex.printStackTrace();
                }
            }

        }).execute(url, param);
    }

    /**
     * Builds the login URL on the caller's thread, then fetches and parses the profile on a
     * worker. It hands a UserInfo to the callback on 0000, and shows code_describe otherwise.
     */
    public void login(final String token, final String pwd, final String loginName, final UserInfoCallback userInfoCallback) {
        final String url = ImApi.getLoginUrl(token, pwd, loginName);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ApiRequest.get(url);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");

                            UserInfo userInfo = new UserInfo();
                            userInfo.setGender(jsonObject.getInt("Gender"));
                            userInfo.setHeadImg(jsonObject.getString("HeadImg"));
                            userInfo.setUserId(jsonObject.getString("ID"));
                            userInfo.setNickname(jsonObject.getString("NickName"));
                            userInfo.setRemark(jsonObject.getString("Remark"));
                            userInfo.setSignature(jsonObject.getString("Signature"));
                            // loginName is taken from the argument, not from the response.
                            userInfo.setLoginName(loginName);
                            userInfo.setToken(jsonObject.getString("Token"));
                            // The same Token value fills both the token and the socket token.
                            userInfo.setSocketToken(jsonObject.getString("Token"));
                            // getBoolean and getInt throw when these keys are missing or of the
                            // wrong kind. The exception is printed and no user is delivered.
                            userInfo.setIdentityAdmin(jsonObject.getBoolean("IdentityAdmin"));
                            userInfo.setCompanyId(jsonObject.getString("App_item_ID"));
                            userInfo.setVCount(jsonObject.getInt("AppVideoCount"));

                            userInfoCallback.onUserInfo(userInfo);
                        } else {
                            String codeDesc = jsonCode.getString("code_describe");
                            showToastOnActivity(context, codeDesc);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the text through editToken on a worker thread. The reply is ignored.
     */
    public void submitData(final String plainText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImApi.getInstance(context).editToken(plainText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the key and value through editPhoneModel on a worker thread. No reply is passed back.
     */
    public void storeKeyValue(final String PhoneXKey, final String PhoneXValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImApi.getInstance(context).editPhoneModel(PhoneXKey, PhoneXValue);
            }
        }).start();
    }

    /**
     * Reports the top-level flag of the reply. This reply is not read through the code/result
     * envelope.
     */
    public void checkExists(final String loginName, final BooleanCallback booleanCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getVerifyUserPwdUrl(loginName);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws when flag is missing, so the callback is not called in
                        // that case.
                        boolean getResult = jsonObject.getBoolean("flag");
                        booleanCallback.onResult(getResult);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Compares a server-side token with the locally stored one. A non-empty token that differs
     * from the stored one gives onSuccess, and an equal or empty token gives onFailure.
     */
    public void checkToken(final ResultCallback resultCallback) {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The request runs outside the try block, so only JSON errors are caught below.
                String result = ImApi.getInstance(context).getUserLoginTokenUrl();
                try {
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean flag = jsonObject.getBoolean("flag");
                        // When flag is false, neither callback method is called.
                        if (flag) {
                            String token = jsonObject.getString("token");
                            if (!TextUtils.isEmpty(token) && !token.equals(AccountManager.getInstance().getToken())) {
                                resultCallback.onSuccess();
                            } else {
                                resultCallback.onFailure();
                            }
                        }
                    } else {
                        // An empty reply counts as failure.
                        resultCallback.onFailure();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts a speech file for recognition and passes back the first recognized string.
     * resultCallback is used to signal progress as well as outcome.
     */
    public void recognizeSpeech(final String filePath, final StringCallback stringCallback, final ResultCallback resultCallback) {
        String url = ImApi.getInstance(context).getVoiceToTextUrl();
        // A path is accepted when it contains ".amr" anywhere, so a path such as x.amr.tmp also
        // passes.
        if (!TextUtils.isEmpty(filePath) && filePath.contains(".amr")) {
            new RequestTask(new com.ralnozo.sdkjar.http.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // onSuccess fires as soon as any response arrives, before it is checked or
                    // parsed.
                    resultCallback.onSuccess();

                    // A reply of exactly "0" is treated the same as an empty reply.
                    if (!TextUtils.isEmpty(result) && !TextUtils.equals(result, "0")) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject jsonCode = jsonObject.getJSONObject("code");
                            String resultCode = jsonCode.getString("result_code");

                            if (TextUtils.equals(resultCode, "0000")) {
                                jsonObject = jsonObject.getJSONObject("result");
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                // getString(0) throws on an empty array. That exception lands in
                                // the catch below, which shows the failure toast.
                                String[] arrayResult = {jsonArray.getString(0)};

                                if (arrayResult.length > 0) {
                                    stringCallback.onResult(arrayResult[0]);
                                } else {
                                    showToastOnActivity(context, "识别失败");
                                }
                                // On a 0000 code, onFailure is called after the recognized text
                                // has been delivered.
                                resultCallback.onFailure();
                            }
                        } catch (JSONException ex) {
                            showToastOnActivity(context, "识别失败");
                            ex.printStackTrace();
                        }
                    } else {
                        showToastOnActivity(context, "识别失败");
                    }
                }
            }).execute(url, SdkUtils.buildAsrParams(filePath));
        } else {
            // A missing or non-.amr path shows a toast and calls onSuccess without sending any
            // request.
            showToastOnActivity(context, "未识别出语音文件");
            resultCallback.onSuccess();
        }
    }

    /**
     * Sends the delete request for one message number. Any msg is shown as a toast, and onSuccess
     * or onFailure follows the server's flag.
     */
    public void requestFlag(final String messageNo, final ResultCallback resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ImApi.getInstance(context).getDeleteCollectionUrl(messageNo);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            // flag and msg are both read strictly. If either is missing, the call
                            // throws and no callback runs.
                            boolean flag = jsonObject.getBoolean("flag");
                            String msg = jsonObject.getString("msg");

                            if (!TextUtils.isEmpty(msg))
                                showToastOnActivity(context, msg);

                            if (flag) {
                                resultCallback.onSuccess();
                            } else {
                                resultCallback.onFailure();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches a list on a worker thread, then parses it on the UI thread. The parsed messages are
     * passed to listCallback.
     */
    public void loadMessages(final ListCallback listCallback, final ResultCallback resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = ImApi.getInstance(context).getCollectionByItemUrl();
                    if (!TextUtils.isEmpty(result)) {
                        // Parsing and callbacks run on the UI thread. Only the network fetch stays
                        // on the worker.
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    List<MessageInfo> list = new ArrayList<MessageInfo>();
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONObject jsonCode = jsonObject.getJSONObject("code");
                                    String resultCode = jsonCode.getString("result_code");

                                    if (TextUtils.equals(resultCode, "0000")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                                        for (int i = 0; i < jsonArray.length(); ++i) {
                                            JSONObject temp = jsonArray.getJSONObject(i);
                                            // MessageParser.parse receives the list built so far
                                            // and returns the list used for the next element. With
                                            // an empty array, onList receives an empty list.
                                            list = MessageParser.parse(temp, list);
                                        }

                                        // A parse error or a non-0000 code calls onFailure
                                        // instead.
                                        listCallback.onList(list);
                                    } else {
                                        resultCallback.onFailure();
                                    }
                                } catch (Exception ex) {
                                    resultCallback.onFailure();
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // An empty reply, and an exception during the fetch, both call onSuccess
                        // rather than onFailure.
                        resultCallback.onSuccess();
                    }
                } catch (Exception ex) {
                    resultCallback.onSuccess();
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends an apply decision, choosing the URL by reject. When the server's flag is true, it
     * pushes a follow-up message and then calls doneCallback.
     */
    public void processFriendApply(final String account, final boolean reject, final String host, final GroupInfo groupInfo, final DoneCallback doneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // reject picks getCancelGroupMessageUrl, and otherwise getCancelP2PMessageUrl
                    // is used.
                    String url = reject ? ImApi.getInstance(context).getCancelGroupMessageUrl(account)
                            : ImApi.getInstance(context).getCancelP2PMessageUrl(account);

                    String result = ApiRequest.getFromServer(url);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonCode = jsonObject.getJSONObject("code");
                        String resultCode = jsonCode.getString("result_code");

                        if (TextUtils.equals(resultCode, "0000")) {
                            jsonObject = jsonObject.getJSONObject("result");
                            boolean addResult = jsonObject.getBoolean("flag");
                            String msg = jsonObject.getString("msg");

                            if (!TextUtils.isEmpty(msg))
                                showToastOnActivity(context, msg);

                            // Nothing is pushed and doneCallback is skipped unless flag is true.
                            if (addResult) {
                                //发送推送
                                if (reject) {
                                    String type = "0201";
                                    String fromid = AccountManager.getInstance().getUserId();
                                    String userid = account;
                                    // The push needs groupInfo.getGroupId(), so groupInfo must not
                                    // be null when reject is true. A null groupInfo throws here,
                                    // is caught, and skips doneCallback. "" + host turns a null
                                    // host into "null".
                                    PushUtil.sendMessageForResult(type, fromid, "" + host, userid, "", groupInfo.getGroupId());
                                } else {
                                    String type = "0199";
                                    String fromid = AccountManager.getInstance().getUserId();
                                    String userid = account;
                                    // The non-reject path sends type 0199 with no group id, so
                                    // groupInfo is not read here.
                                    PushUtil.sendTextMessage(type, fromid, "" + host, userid, "");
                                }

                                // Called only after the push call returns. A throw in the push
                                // skips it.
                                doneCallback.onDone();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
