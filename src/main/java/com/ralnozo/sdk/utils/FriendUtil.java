package com.ralnozo.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.AdminApi;
import com.ralnozo.sdkjar.im.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendUtil extends BaseActivity {

    private static RecordDao friendCache;
    private static FriendUtil instance;
    private static Context context;

    /**
     * Each call replaces the shared context and builds a new RecordDao, but only the first call
     * creates the instance. Every method on the one instance therefore uses whichever context was
     * passed most recently.
     */
    public static final FriendUtil getInstance(Context mContext) {
        context = mContext;
        friendCache = new RecordDao(mContext);
        if (instance == null) {
            instance = new FriendUtil();
        }
        return instance;

    }

    /**
     * 处理好友请求 1拒绝，2同意
     */
    public void handleRequest(final String friendId, final ResultCallback callback) {
        // Each call starts its own thread for the network request, so there is no ordering between
        // concurrent calls. The callbacks in this method run on that background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getApplyFriendUrl(friendId);
                    // An empty response ends the request silently, with no toast and no callback.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        // "0000" is the only result code handled as success. Any other code shows
                        // code_describe and calls no callback.
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONObject result = jsonObject.getJSONObject("result");
                            String msg = result.getString("options");
                            showToastOnActivity(context, msg);
                            boolean flag = result.getBoolean("flag");
                            // A false flag ends the request after the toast, with no callback. A
                            // status other than 1 or 2 also produces no callback.
                            if (flag) {
                                ChatHelper.friendsStale = true;
                                int paramStatus = result.getInt("status");
                                if (paramStatus == 2) {
                                    // The status 2 branch sends "0110" with the current token and
                                    // then calls onSuccess. The status 1 branch sends "0111" with
                                    // an empty token and calls onFailure.
                                    PushUtil.sendTextMessage("0110", AccountManager.getInstance().getUserId(), friendId, AccountManager.getInstance().getToken(), "");
                                    callback.onSuccess();
                                } else if (paramStatus == 1) {
                                    PushUtil.sendTextMessage("0111", AccountManager.getInstance().getUserId(), friendId, "", "");
                                    callback.onFailure();
                                }
                            }
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 接受好友请求
     */
    public void acceptRequest(final String friendId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getApplyFriendUrl(friendId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONObject result = jsonObject.getJSONObject("result");
                            String msg = result.getString("options");
                            showToastOnActivity(context, msg);
                            boolean flag = result.getBoolean("flag");
                            if (flag) {
                                ChatHelper.friendsStale = true;
                                PushUtil.sendTextMessage("0110", AccountManager.getInstance().getUserId(), friendId, AccountManager.getInstance().getToken(), "");
                            }
                            // This onSuccess fires whenever result_code is "0000", even when flag
                            // is false. In that case no push is sent and ChatHelper.friendsStale is
                            // left alone.
                            callback.onSuccess();
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 拒绝好友请求
     */
    public void rejectRequest(final String friendId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getApplyFriendUrl(friendId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONObject result = jsonObject.getJSONObject("result");
                            String msg = result.getString("options");
                            showToastOnActivity(context, msg);
                            boolean flag = result.getBoolean("flag");
                            if (flag) {
                                ChatHelper.friendsStale = true;
                                // Unlike the status 1 branch of handleRequest, this "0111" push
                                // carries the current token. onSuccess runs only when flag is
                                // true, and there is no onFailure path.
                                PushUtil.sendTextMessage("0111", AccountManager.getInstance().getUserId(), friendId, AccountManager.getInstance().getToken(), "");
                                callback.onSuccess();
                            }
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * 获取用户个人信息
     */
    public void loadUserInfo(final String friendId, final FriendListCallback callback) {
        // The list is created per call and filled on the worker thread before it is handed to the
        // callback.
        final List<UserInfo> userInfos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getUserInfoUrl(friendId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            // A null or absent result shows the "用户不存在" toast and calls no
                            // callback.
                            if (jsonObject.isNull("result")) {
                                showToastOnActivity(context, "用户不存在");
                            } else {
                                JSONObject object = jsonObject.getJSONObject("result");
                                UserInfo userInfo = new UserInfo();
                                // Every key read with getX must be present, or the whole record is
                                // dropped and no callback fires. Only Display uses optInt, which
                                // gives 0 when the key is missing.
                                userInfo.setGender(object.getInt("Gender"));
                                userInfo.setHeadImg(object.getString("HeadImg"));
                                userInfo.setUserId(object.getString("ID"));
                                userInfo.setLoginName(object.getString("Account"));
                                userInfo.setNickname(object.getString("NickName"));
                                userInfo.setRemark(object.getString("Remark"));
                                userInfo.setRole(object.optInt("Display"));
                                userInfo.setSignature(object.getString("Signature"));
                                // The same Token value is stored as both the token and the socket
                                // token.
                                userInfo.setToken(object.getString("Token"));
                                userInfo.setSocketToken(object.getString("Token"));
                                // The isfriend value is stored through setPinned.
                                userInfo.setPinned(object.getBoolean("isfriend"));
                                userInfo.setIdentityAdmin(object.getBoolean("IdentityAdmin"));

                                userInfos.add(userInfo);
                                // The list passed to the callback always holds exactly one entry.
                                callback.onListLoaded(userInfos);
                            }
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 检测用户是否是好友
     */
    public void checkStatus(final String friendId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getIsFriendsUrl(friendId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        final boolean flag = object.getBoolean("flag");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // The callbacks are the reverse of the flag: a false flag
                                    // calls onSuccess and a true flag calls onFailure. Both run
                                    // through runOnUiThread, unlike the result-code methods above.
                                    if (!flag) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onFailure();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 删除好友
     */
    public void deleteFriend(final String friendId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getDeleteFriendUrl(friendId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONObject result = jsonObject.getJSONObject("result");
                            String msg = result.getString("msg");
                            boolean flag = result.getBoolean("flag");
                            // The toast is shown before flag is checked, so it appears on both the
                            // success path and the onFailure path.
                            showToastOnActivity(context, msg);
                            if (flag) {
                                // Local state is cleared before the push and the callback: the
                                // record is archived, the session is updated, the change flag is
                                // set and the chat is removed. Code in onSuccess therefore already
                                // sees the friend gone from the caches.
                                friendCache.archive(friendId, false);
                                ChatSessionStore.updateSession(friendId, false);
                                ChatHelper.friendsStale = true;
                                ChatHelper.removeChat(friendId);

                                PushUtil.sendTextMessage("0112", AccountManager.getInstance().getUserId(), friendId, "", "");
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 拉取最早的token值和未收到的token列表
     */
    public void fetchTokens(final String friendId, final String currentToken, final TokenCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getP2pUnreadListUrl(friendId, currentToken);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONObject result = jsonObject.getJSONObject("result");
                            boolean flag = result.optBoolean("flag");
                            String earliestToken = result.optString("earliestToken");

                            // onEarliestToken always fires before any onTokenItem, and onComplete
                            // comes last. A missing flag reads as false and a missing
                            // earliestToken reads as "".
                            callback.onEarliestToken(earliestToken, flag);
                            // isNull is true both for an absent key and for JSON null, so either
                            // case skips straight to onComplete.
                            if (!result.isNull("notItemList")) {
                                JSONArray notItemList = result.getJSONArray("notItemList");
                                if (notItemList.length() > 0) {
                                    for (int i = 0; i < notItemList.length(); i++) {
                                        JSONObject notItem = notItemList.getJSONObject(i);
                                        String token = notItem.optString("token");
                                        int num = notItem.optInt("num");

                                        callback.onTokenItem(token, num);
                                    }
                                }
                            }
                            // onComplete is only ever called with true here. If an exception
                            // occurs partway through the list, the items already delivered stand
                            // and onComplete never fires.
                            callback.onComplete(true);
                        } else {
                            String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 判断是否是好友关系，并发送指定的协议
     */
    public void reportConditionalEvent(final String friendId, final String message, final boolean extra) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getUpdateP2pReadDateUrl(friendId);
                    // The friendship check request is sent even when extra is false.
                    // Boolean.parseBoolean accepts only "true", ignoring case, so any other body
                    // suppresses the "0191" message.
                    if (extra && !TextUtils.isEmpty(response) && Boolean.parseBoolean(response)) {
                        PushUtil.queryMessageDirect("0191", AccountManager.getInstance().getUserId(), friendId, "", message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 检查好友关系
     */
    public void reportEvent(final String friendId, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getUpdateP2pReadDateUrl(friendId);
                    // Only a body equal to "true", ignoring case, sends "0192".
                    if (!TextUtils.isEmpty(response) && Boolean.parseBoolean(response)) {
                        PushUtil.queryMessageDirect("0192", AccountManager.getInstance().getUserId(), friendId, "", message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取对方信息
     */
    public void fetchFriendInfo(final String userId, final FriendListCallback callback, final ResultCallback fail) {
        final List<UserInfo> userInfos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getSelectPcFriendUrl(userId);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject codeObj = jsonObject.getJSONObject("code");
                            String result_code = codeObj.getString("result_code");

                            if (TextUtils.equals(result_code, "0000")) {
                                if (!jsonObject.isNull("result")) {
                                    // The keys in this response are mostly lower-case, such as
                                    // userid, headimg, login and nickname, unlike the capitalised
                                    // keys in loadUserInfo.
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setSignature(result.getString("Signature"));
                                    userInfo.setUserId(result.getString("userid"));
                                    userInfo.setHeadImg(result.getString("headimg"));
                                    userInfo.setLoginName(result.getString("login"));
                                    userInfo.setNickname(result.getString("nickname"));
                                    userInfos.add(userInfo);
                                    callback.onListLoaded(userInfos);
                                }
                            } else {
                                String msg = codeObj.getString("code_describe");
                                showToastOnActivity(context, msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This finally block calls fail.onSuccess on every path: after the list
                    // callback, on an empty response, on an error code, on a null result and after
                    // an exception. Callers can therefore treat it as an end-of-request signal,
                    // whatever happened.
                    fail.onSuccess();
                }
            }
        }).start();
    }

    /**
     * 删除指定用户，并从列表中移除
     */
    public void removeFriendFromList(final String userId, final List<UserInfo> users, final FriendListCallback listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This call sits outside the try block. Only the parsing on the UI thread is
                // guarded.
                final String response = AdminApi.getInstance(context).getRemoveApplyFriendUrl(userId);
                if (!TextUtils.isEmpty(response)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject codeObj = jsonObject.getJSONObject("code");
                                String result_code = codeObj.getString("result_code");
                                if (TextUtils.equals(result_code, "0000")) {
                                    // Only the first entry whose id matches is removed, and the
                                    // caller's list is changed in place. The same list is passed
                                    // back even when nothing matched.
                                    for (int i = 0; i < users.size(); i++) {
                                        if (userId.equals(users.get(i).getUserId())) {
                                            users.remove(i);
                                            break;
                                        }
                                    }
                                    listener.onListLoaded(users);
                                } else {
                                    String msg = codeObj.getString("code_describe");
                                    showToastOnActivity(context, msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 获取好友信息列表
     */
    public void fetchFriendList(final FriendListCallback callback) {
        final List<UserInfo> friends = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = AdminApi.getInstance(context).getFriendsListUrl();
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject codeObj = jsonObject.getJSONObject("code");
                        String result_code = codeObj.getString("result_code");
                        if (TextUtils.equals(result_code, "0000")) {
                            JSONArray resultJson = jsonObject.getJSONArray("result");
                            for (int i = 0; i < resultJson.length(); i++) {
                                JSONObject content = resultJson.getJSONObject(i);
                                UserInfo friend = new UserInfo();
                                friend.setUserId(content.getString("FriendID"));
                                friend.setLoginName(content.getString("Account"));
                                friend.setHeadImg(content.getString("FHeadImg"));
                                friend.setNickname(content.getString("FNickName"));
                                friend.setSignature(content.getString("Signature"));
                                friend.setRemark(content.getString("Remark"));
                                friend.setRole(content.optInt("Display"));
                                friends.add(friend);
                            }
                            // An empty result array still delivers an empty list.
                            callback.onListLoaded(friends);

                            // markUserRead runs only after onListLoaded returns normally. If the
                            // callback throws, the outer catch swallows the exception and the read
                            // mark is skipped.
                            AdminApi.getInstance(context).markUserRead();
                        } else {
                            final String msg = codeObj.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 获取好友列表
     */
    public void fetchContactList(final FriendListCallback ulistener) {
        final List<UserInfo> userInfos = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = AdminApi.getInstance(context).getFrindsListUrl();
                    // Parsing and the callback both run through runOnUiThread. An empty response
                    // produces no callback at all.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (!TextUtils.isEmpty(response)) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject codeObj = jsonObject.getJSONObject("code");
                                    String result_code = codeObj.getString("result_code");
                                    if (TextUtils.equals(result_code, "0000")) {
                                        JSONArray content = jsonObject.getJSONArray("result");
                                        for (int i = 0; i < content.length(); i++) {
                                            JSONObject jsonObj = content.getJSONObject(i);
                                            UserInfo userInfo = new UserInfo();
                                            userInfo.setUserId(jsonObj.getString("FriendID"));
                                            userInfo.setHeadImg(jsonObj.getString("FHeadImg"));
                                            userInfo.setNickname(jsonObj.getString("FNickName"));
                                            userInfo.setRemark(jsonObj.getString("Remark"));
                                            userInfo.setLoginName(jsonObj.getString("Account"));
                                            // The sort key is taken from FNickName, not from
                                            // Remark, so renaming a contact does not change its
                                            // position.
                                            userInfo.setSortKey(SdkUtils.getFirstLetter(jsonObj.getString("FNickName")));
                                            userInfo.setSignature(jsonObj.getString("Signature"));
                                            userInfo.setRole(jsonObj.optInt("Display"));
                                            userInfos.add(userInfo);
                                        }
                                        ulistener.onListLoaded(userInfos);
                                    } else {
                                        String msg = codeObj.getString("code_describe");
                                        showToastOnActivity(context, msg);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 拉取未读标记
     */
    public void queryBooleanStatus(final BooleanCallback accountBooleanListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = AdminApi.getInstance(context).getReadFlagUrl();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean result = false;
                                if (!TextUtils.isEmpty(response)) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject codeObj = jsonObject.getJSONObject("code");
                                    String result_code = codeObj.getString("result_code");
                                    if (TextUtils.equals(result_code, "0000")) {
                                        // onValue fires only when result_code is "0000".
                                        result = jsonObject.getBoolean("result");
                                        accountBooleanListener.onValue(result);
                                    } else {
                                        String msg = codeObj.getString("code_describe");
                                        showToastOnActivity(context, msg);
                                    }
                                }
                                // onComplete runs unless parsing throws. It passes false for an
                                // empty response or an error code, so it fires even when onValue
                                // did not.
                                accountBooleanListener.onComplete(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * onValue reports the server flag only when the request succeeds. onComplete reports the final
     * value, false by default, after each completed attempt.
     */
    public interface BooleanCallback {
        void onValue(boolean result);

        void onComplete(boolean result);
    }

    /**
     * The list may be empty, and for single-user lookups it holds one entry.
     */
    public interface FriendListCallback {
        void onListLoaded(List<UserInfo> list);
    }

    /**
     * Each method decides for itself which outcomes reach onSuccess and which reach onFailure, and
     * some outcomes reach neither.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Calls arrive in this order: onEarliestToken once, then onTokenItem for each list entry, then
     * onComplete.
     */
    public interface TokenCallback {
        void onTokenItem(String token, int num);

        void onEarliestToken(String earliestToken, boolean flag);

        void onComplete(boolean flag);
    }
}
