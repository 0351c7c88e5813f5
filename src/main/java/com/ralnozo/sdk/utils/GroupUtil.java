/*
 * Runs the group-chat operations of the client against the server and reports the results back to
 * the caller. Each instance method starts its own worker thread and calls GroupChatApi, whose
 * returned string is parsed as a JSON reply with a "code" object and a "result" payload; a
 * result_code of "0000" is success, and most failures show code_describe as a toast. Replies are
 * turned into GroupInfo, UserInfo and MessageInfo objects, or handed on raw, through the nested
 * callback interfaces. Many successful changes also send PushUtil messages and update GroupCache.
 * getInstance must run first, since every method reads the static context and RecordDao it sets.
 */
package com.ralnozo.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.cache.SyncCallback;
import com.ralnozo.sdk.view.BaseActivity;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.GroupChatApi;
import com.ralnozo.sdkjar.push.model.PushResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseActivity only to use inherited helpers: runOnUiThread, which posts parsing or result
 * handling to the main thread, and showToastOnActivity, which shows server messages from worker
 * threads.
 */
public class GroupUtil extends BaseActivity {
    /**
     * Shared instance returned by getInstance; it is created once and then reused on every later
     * call.
     */
    private static GroupUtil instance;
    /**
     * Context used by every GroupChatApi call and toast; it is replaced on each getInstance call,
     * so running workers read whichever context was set last.
     */
    private static Context context;
    /**
     * Local message store used to skip known tokens in syncMessages, to look up names in markRead
     * and to remove failed pushes; it is rebuilt for the latest context on each getInstance call.
     */
    private static RecordDao cache;

    /**
     * Stores ctx and a new RecordDao in the static fields on every call, then returns the single
     * shared instance, creating it on the first call only.
     */
    public static final GroupUtil getInstance(Context ctx) {
        context = ctx;
        cache = new RecordDao(context);
        if (null == instance) instance = new GroupUtil();
        return instance;
    }

    /**
     * Group results: loadGroups passes the full parsed list to onGroups, and inviteMembers passes
     * the newly created group to onGroup; both are called on a worker thread.
     */
    public interface GroupListCallback {
        public void onGroup(GroupInfo group);
        public void onGroups(List<GroupInfo> groups);
    }

    /**
     * Called by loadTokens in a fixed order on its worker thread: onEarliestToken once,
     * onTokenItem once per unread item, then onResult(true) at the end.
     */
    public interface TokenCallback {
        public void onEarliestToken(String token, boolean flag);
        public void onTokenItem(String token, int num);
        public void onResult(boolean success);
    }

    /**
     * Receives each raw JSON element of a reply array from syncMessages, loadItems or loadMembers,
     * one at a time and on the worker thread, so any work with views must be posted by the
     * handler.
     */
    public interface JsonItemHandler {
        public void handleItem(JSONObject jo);
    }

    /**
     * Used by loadItems, which calls onSuccess and then onFinish on the worker thread, and by
     * loadMembers, which posts both to the UI thread.
     */
    public interface CompletionCallback {
        public void onSuccess();
        public void onFinish();
    }

    /**
     * Receives the two member lists built by loadReadStatus; it is called on the UI thread and
     * only when the reply succeeds.
     */
    public interface ReadStatusCallback {
        public void onReadStatus(List<UserInfo> notReadList, List<UserInfo> alreadyReadList);
    }

    /**
     * Completion signal from inviteMembers (always), syncMessages (once a reply string is present)
     * and dissolveOrQuit (only when the server accepts the change).
     */
    public interface DoneCallback {
        public void onDone();
    }

    /**
     * Receives the group and an assistant MessageInfo of type 6 from renameGroup and
     * removeMembers, on their worker threads.
     */
    public interface GroupUpdateCallback {
        public void onGroupUpdated(GroupInfo group, MessageInfo info);
    }

    /**
     * Fetches every group of userId with its members and hands the list to callback. handler (may
     * be null) gets true after a "0000" reply and false for any other code. An empty reply or a
     * parse failure calls neither.
     */
    public void loadGroups(final String userId, final GroupListCallback callback, final SyncCallback handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The string returned here is the reply body parsed below, despite the
                    // variable name.
                    String url = GroupChatApi.getInstance(context).getGroupMemberListUrl(userId);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONArray optionsArray = jo.getJSONObject("result").getJSONArray("options");
                            List<GroupInfo> groups = new ArrayList<>();
                            // Each element of "options" holds the group fields in "_groupinfo" and
                            // its members in "loguserList".
                            for (int i = 0; i < optionsArray.length(); ++i) {
                                JSONObject groupInfo = optionsArray.getJSONObject(i).getJSONObject("_groupinfo");
                                GroupInfo groupEntry = new GroupInfo();
                                // These getString and getInt calls throw if a key is missing; the
                                // exception ends the whole load in the catch below, so no partial
                                // list is ever delivered.
                                groupEntry.setOwnerId(groupInfo.getString("T_User_id"));
                                groupEntry.setGroupNum(groupInfo.getString("login"));
                                groupEntry.setGroupId(groupInfo.getString("id"));
                                groupEntry.setMaxPeople(groupInfo.getInt("maxPeople"));
                                groupEntry.setName(groupInfo.getString("nickname"));
                                groupEntry.setRemark(groupInfo.getString("remark"));
                                groupEntry.setHeadImg(groupInfo.getString("headimg"));
                                groupEntry.setSignature(groupInfo.getString("signature"));
                                // gtype and gState may be absent or JSON null, so they are read
                                // only when present; otherwise GroupInfo keeps its default values.
                                if (groupInfo.has("gtype") && !groupInfo.isNull("gtype"))    groupEntry.setGtype(groupInfo.getInt("gtype"));
                                if (groupInfo.has("gState") && !groupInfo.isNull("gState"))  groupEntry.setEnabled(groupInfo.getBoolean("gState"));
                                List<UserInfo> users = new ArrayList<UserInfo>();
                                JSONArray loguserList = optionsArray.getJSONObject(i).getJSONArray("loguserList");
                                for (int j = 0; j < loguserList.length(); ++j) {
                                    JSONObject user = loguserList.getJSONObject(j);
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setGender(user.getInt("Gender"));
                                    userInfo.setHeadImg(user.getString("HeadImg"));
                                    userInfo.setUserId(user.getString("ID"));
                                    userInfo.setLoginName(user.getString("Account"));
                                    userInfo.setToken(user.getString("Token"));
                                    userInfo.setNickname(user.getString("NickName"));
                                    userInfo.setRemark(user.getString("Remark"));
                                    // optInt returns 0 when "Display" is missing, while the other
                                    // member keys are required.
                                    userInfo.setRole(user.optInt("Display"));
                                    userInfo.setSignature(user.getString("Signature"));
                                    users.add(userInfo);
                                }
                                groupEntry.setMembers(users);
                                groups.add(groupEntry);
                            }
                            // onGroups runs before GroupCache.groupsStale is cleared and before the
                            // handler is notified. All three happen on this worker thread.
                            callback.onGroups(groups);
                            GroupCache.groupsStale = false;
                            if (null != handler)    handler.onResult(true);
                        } else {
                            if (null != handler)    handler.onResult(false);
                        }
                    }
                } catch (Exception e) {
                    // On any exception neither callback nor handler is called and groupsStale
                    // stays unchanged.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates a group from usersList and passes it to callback. Users the server rejects are
     * removed from usersList in place and listed in an assistant notice. donecb always runs in the
     * finally block, whatever the outcome.
     */
    public void inviteMembers(final List<UserInfo> usersList, final GroupListCallback callback, final DoneCallback donecb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String usersId = "";
                    // Joins ids with a leading comma and then strips the first one: ids
                    // "a","b","c" give ",a,b,c" and then "a,b,c". An empty list leaves "".
                    for (int i = 0; i < usersList.size(); ++i) {
                        usersId += "," + usersList.get(i).getUserId();
                    }
                    usersId = usersId.replaceFirst(",", "");
                    String url = GroupChatApi.getInstance(context).getCreateGroupUrl(usersId);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            boolean flag = result.getBoolean("flag");
                            String msg = result.getString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                // The server message is shown before flag is read, so it appears
                                // for both accepted and refused requests.
                                showToastOnActivity(context, msg);
                            }
                            JSONArray ids = result.getJSONArray("Ids");
                            // With flag false only the toast and donecb happen; no group is built
                            // or cached.
                            if (flag) {
                                List<UserInfo> errorMemberList = new ArrayList<>();
                                if (ids.length() != 0) {
                                    // Removes every user whose id is in "Ids" from the caller's
                                    // list and keeps those users for the notice. String.equals
                                    // matches an entry only when it is a JSON string with the same
                                    // text.
                                    Iterator<UserInfo> iterator = usersList.iterator();
                                    while (iterator.hasNext()) {
                                        UserInfo userInfo = iterator.next();
                                        for (int i = 0; i < ids.length(); i++) {
                                            if (userInfo.getUserId().equals(ids.get(i))) {
                                                errorMemberList.add(userInfo);
                                                iterator.remove();
                                            }
                                        }
                                    }
                                }
                                JSONObject options = result.getJSONObject("options");
                                GroupInfo group = new GroupInfo();
                                group.setOwnerId(options.getString("T_User_id"));
                                group.setGroupNum(options.getString("login"));
                                group.setGroupId(options.getString("id"));
                                group.setMaxPeople(options.getInt("maxPeople"));
                                group.setName(options.getString("nickname"));
                                group.setRemark(options.getString("remark"));
                                group.setHeadImg(options.getString("headimg"));
                                group.setSignature(options.getString("signature"));
                                // memberIds gets the id string built before the removal above,
                                // while setMembers gets the trimmed usersList.
                                group.setMemberIds(usersId);
                                group.setMembers(usersList);
                                // The group is cached before callback.onGroup, and the "0210" push
                                // goes out after both, naming the group id and name.
                                GroupCache.addGroupEntry(group);
                                callback.onGroup(group);
                                PushUtil.sendMessageForResult("0210", AccountManager.getInstance().getUserId(), group.getGroupId(), "", "", group.getName());
                                // Only when the server rejected some ids is the type-6 notice
                                // built, naming the rejected users and carrying them as the
                                // message users.
                                if (ids.length() != 0) {
                                    String nickname = "";
                                    for (int j = 0; j < errorMemberList.size(); j++) {
                                        // Nicknames are joined with "、" and the first separator is
                                        // stripped: "A","B" give "、A、B" and then "A、B".
                                        nickname += "、" + errorMemberList.get(j).getNickname();
                                    }
                                    String member = nickname.replaceFirst("、", "");
                                    String title = "您无法邀请您未添加你为同事的用户进工作组，请先向\"" + member + "\"发送同事验证申请。" +
                                            "对方通过验证后，才能加入工作组。";
                                    final MessageInfo msgInfo = GroupCache.newGroupInfo();
                                    msgInfo.setSourceId(title);
                                    msgInfo.setType(6);
                                    msgInfo.setUsers(errorMemberList);
                                    GroupCache.updateAssistant(context, msgInfo, group, true);
                                }
                            }
                        } else {
                            // A non-"0000" reply shows code_describe and skips all group handling.
                            String msg = code.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, refusal, an empty reply or an exception alike, so the
                    // caller can always close its progress state.
                    donecb.onDone();
                }
            }
        }).start();
    }

    /**
     * Loads who has and has not read in groupId. The server call runs on a worker thread, and
     * parsing and the callback run on the UI thread.
     */
    public void loadReadStatus(final String groupId, final ReadStatusCallback callback) {
        // New lists for each call; they are only filled inside the UI runnable and then handed
        // whole to the callback.
        final List<UserInfo> notReadList = new ArrayList<>();
        final List<UserInfo> alreadyReadList = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server is called before groupId is checked, so an empty groupId still makes
                // the request but skips all parsing and the callback.
                final String url = GroupChatApi.getInstance(context).getGroupReadUserInfoUrl(groupId);
                if (!TextUtils.isEmpty(groupId)) {
                    // The JSON reply is parsed on the main thread, so a large reply delays the UI
                    // for that long.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jo = new JSONObject(url);
                                JSONObject code = jo.getJSONObject("code");
                                if (TextUtils.equals(code.getString("result_code"), "0000")) {
                                    JSONObject result = jo.getJSONObject("result");
                                    JSONArray notRead = result.getJSONArray("notReadList");
                                    // Unread users use UserID, FHeadImg and FNickName; a missing
                                    // required key throws and ends the whole parse with no
                                    // callback.
                                    for (int i = 0; i < notRead.length(); ++i) {
                                        JSONObject user = notRead.getJSONObject(i);
                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setUserId(user.getString("UserID"));
                                        userInfo.setHeadImg(user.getString("FHeadImg"));
                                        userInfo.setNickname(user.getString("FNickName"));
                                        userInfo.setRemark(user.getString("Remark"));
                                        userInfo.setLoginName(user.getString("Account"));
                                        userInfo.setSignature(user.getString("Signature"));
                                        userInfo.setRole(user.optInt("Display"));
                                        notReadList.add(userInfo);
                                    }
                                    // Same fields as the unread list, read from "AlreadyReadList".
                                    JSONArray hasRead = result.getJSONArray("AlreadyReadList");
                                    for (int i = 0; i < hasRead.length(); ++i) {
                                        JSONObject user = hasRead.getJSONObject(i);
                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setUserId(user.getString("UserID"));
                                        userInfo.setHeadImg(user.getString("FHeadImg"));
                                        userInfo.setNickname(user.getString("FNickName"));
                                        userInfo.setRemark(user.getString("Remark"));
                                        userInfo.setLoginName(user.getString("Account"));
                                        userInfo.setSignature(user.getString("Signature"));
                                        userInfo.setRole(user.optInt("Display"));
                                        alreadyReadList.add(userInfo);
                                    }
                                    // Called only after both lists are fully built; a non-"0000"
                                    // code shows a toast, and an exception calls nothing.
                                    callback.onReadStatus(notReadList, alreadyReadList);
                                } else {
                                    String msg = code.getString("code_describe");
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
     * Marks name as read on the server and sends a "0203" push to the members found in the local
     * store, or to info's name when none are found. The reply of the read-time call is not used.
     */
    public void markRead(final String name, final boolean open, final GroupInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Looks up names for this entry in the RecordDao; open is passed through
                    // unchanged.
                    List<String> names = cache.queryNames(name, open);
                    GroupChatApi.getInstance(context).getUpdateUserReadTimeUrl(name);
                    String members = "";
                    // A null or empty result falls back to info.getName(), so info must be
                    // non-null on that path or the exception is only logged.
                    if (null != names && names.size() != 0) {
                        // Comma join with the leading comma stripped: "x","y" give "x,y".
                        for (int i = 0; i < names.size(); i++) {
                            members += "," + names.get(i);
                        }
                        members = members.replaceFirst(",", "");
                    } else {
                        members = info.getName();
                    }
                    // A random UUID has 36 characters with four dashes; removing them leaves a
                    // 32-character id.
                    String recallId = UUID.randomUUID().toString().replaceAll("-", "");
                    PushUtil.queryMessageDirect("0203", AccountManager.getInstance().getUserId(), members, name + "", recallId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Updates the read time of name on the server and, when open is true and the server accepts
     * it, sends a "0202" push carrying title, name and id. No callback reports the outcome.
     */
    public void reportGroupEvent(final String name, final String title, final String id, final boolean open) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This request is made even when open is false; open only decides whether the
                    // reply is used.
                    String url = GroupChatApi.getInstance(context).getUpdateUserReadTimeUrl(name);
                    if (open && !TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            // Here "result" is a plain boolean, unlike the object replies of the
                            // other methods; a non-boolean value throws and is caught below.
                            if (jo.getBoolean("result")) {
                                PushUtil.queryMessageDirect("0202", AccountManager.getInstance().getUserId(), title, name, id);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Streams the unread items of id and name to callback on the worker thread. A failure code
     * shows a toast and never calls onResult, so callers cannot rely on onResult(false).
     */
    public void loadTokens(final String id, final String name, final TokenCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = GroupChatApi.getInstance(context).getGroupUnreadItemListUrl(id, name);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            // optBoolean and optString return false and "" when the keys are
                            // missing, so onEarliestToken is always called once the code is
                            // "0000".
                            boolean flag = result.optBoolean("flag");
                            String earliest = result.optString("earliestToken");
                            callback.onEarliestToken(earliest, flag);
                            // A missing "notItemList" throws after onEarliestToken has already
                            // run, leaving the callback without items or onResult.
                            JSONArray notItemList = result.getJSONArray("notItemList");
                            for (int i = 0; i < notItemList.length(); ++i) {
                                JSONObject item = notItemList.getJSONObject(i);
                                // Missing item keys give "" and 0 rather than throwing.
                                callback.onTokenItem(item.optString("token"), item.optInt("num"));
                            }
                            callback.onResult(true);
                        } else {
                            String msg = code.getString("code_describe");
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
     * Fetches group messages for id and passes each item to callback. When unreadOnly is true,
     * items whose Token is already in the RecordDao are dropped, and doneCallback runs once a
     * reply string arrives.
     */
    public void syncMessages(final String clientId, final String id, final boolean unreadOnly,
                             final DoneCallback doneCallback, final JsonItemHandler callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // isPlay is true only when clientId equals the signed-in user's id, and it
                    // selects the server query together with unreadOnly.
                    boolean isPlay = TextUtils.equals(clientId, AccountManager.getInstance().getUserId());
                    String url = GroupChatApi.getInstance(context).getGroupLyByUidAndGidUrl(isPlay, id, unreadOnly);
                    if (!TextUtils.isEmpty(url)) {
                        // Inner try so that doneCallback runs in its finally after a parse failure
                        // too, as long as the reply was not empty.
                        try {
                            JSONObject jo = new JSONObject(url);
                            JSONObject code = jo.getJSONObject("code");
                            if (TextUtils.equals(code.getString("result_code"), "0000")) {
                                JSONArray result = jo.getJSONArray("result");
                                for (int i = 0; i < result.length(); ++i) {
                                    // Token is required; an item without it throws and stops the
                                    // loop, though doneCallback still runs.
                                    String token = result.getJSONObject(i).getString("Token");
                                    // Items whose Token is already stored in the RecordDao are
                                    // skipped, so a repeated sync does not deliver the same
                                    // message twice; items only looked at (not unreadOnly: the
                                    // notifier while the main screen is up) are not.
                                    if (!unreadOnly || !cache.exists(token)) {
                                        callback.handleItem(result.getJSONObject(i));
                                    }
                                }
                            } else {
                                String msg = code.getString("code_describe");
                                showToastOnActivity(context, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Not reached when the reply is empty or the API call itself throws;
                            // in those cases doneCallback is never called.
                            doneCallback.onDone();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches offline messages and passes each raw item to callback on the worker thread.
     * onSuccess follows only a "0000" reply that was fully handled, and onFinish runs in every
     * case.
     */
    public void loadItems(final JsonItemHandler callback, final CompletionCallback completionCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = GroupChatApi.getInstance(context).getOfflineMessageUrl();
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            // "result" is an array here; each element goes to handleItem in reply
                            // order.
                            JSONArray result = jo.getJSONArray("result");
                            for (int i = 0; i < result.length(); ++i) {
                                JSONObject jsonObject = result.getJSONObject(i);
                                callback.handleItem(jsonObject);
                            }
                            // If handleItem throws for one item, the later items and onSuccess are
                            // skipped, but onFinish still runs.
                            completionCallback.onSuccess();
                        } else {
                            String msg = code.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    completionCallback.onFinish();
                }
            }
        }).start();
    }

    /**
     * Renames the group to usersName. The parameter named groupId is the GroupInfo whose id and
     * current name are sent. On success it sends a "0210" push, reports a type-6 notice through
     * callback, sends the notice as a "5000" push and refreshes the cached groups.
     */
    public void renameGroup(final String usersName, final GroupInfo groupId, final GroupUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = GroupChatApi.getInstance(context).getEditGroupNameUrl(usersName, groupId.getGroupId());
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            boolean flag = result.getBoolean("flag");
                            String msg = result.getString("msg");
                            // The server message is always shown, for refusal as well as success.
                            showToastOnActivity(context, msg);
                            if (flag) {
                                PushUtil.sendMessageForResult("0210", AccountManager.getInstance().getUserId(), groupId.getGroupId(), "", "", groupId.getName());
                                // The notice text is the signed-in user's nickname followed by a
                                // fixed phrase and the new name, and it is sent as the "5000" push
                                // body.
                                String title = AccountManager.getInstance().getNickname() + "修改工作组名称为" + usersName;
                                final MessageInfo msgInfo = GroupCache.newGroupInfo();
                                msgInfo.setSourceId(title);
                                msgInfo.setType(6);
                                // The callback gets msgInfo before the "5000" push has run. Its
                                // send state, token, date and users are filled in later on the UI
                                // thread, so a receiver that reads them at once sees them unset.
                                callback.onGroupUpdated(groupId, msgInfo);
                                new PushResult();
                                // The push result is read only inside the UI runnable below, which
                                // copies the outcome into msgInfo.
                                final PushResult pushResult = PushUtil.sendMessageForResult("5000", AccountManager.getInstance().getUserId(), groupId.getGroupId(), title, "", groupId.getName());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A successful push stores send state 3 and the server id as
                                        // token. A failed push stores send state 2 and the local id.
                                        // When a failed push reports the action "DELETE", the
                                        // message is also closed and its local record is removed
                                        // from the RecordDao.
                                        if (pushResult.isSuccess()) {
                                            msgInfo.setSendState(3);
                                            msgInfo.setToken(pushResult.getToken());
                                            msgInfo.setDate(pushResult.getDate());
                                            msgInfo.setUsers(pushResult.getUsers());
                                        } else {
                                            msgInfo.setSendState(2);
                                            msgInfo.setToken(pushResult.getLocalId());
                                            if ("DELETE".equals(pushResult.getAction())) {
                                                msgInfo.setOpen(false);
                                                cache.remove(pushResult.getLocalId());
                                            }
                                        }
                                    }
                                });
                                // Runs on the worker thread right after the UI runnable is posted,
                                // so the group refresh may start before msgInfo's send state is
                                // set.
                                GroupCache.syncGroups(context, null);
                            }
                        } else {
                            String msg = code.getString("code_describe");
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
     * Sends the group chat state flag for groupId on a background thread with no result, callback
     * or exception handling.
     */
    public void updateSetting(final boolean flag, final String groupId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GroupChatApi.getInstance(context).setUserGroupChatState(flag, groupId);
            }
        }).start();
    }

    /**
     * Asks the server to delete the group user for id on a background thread. Failures are only
     * logged and no callback is given.
     */
    public void removeGroup(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GroupChatApi.getInstance(context).deleteGroupUser(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Dissolves the group when the signed-in user owns info, and otherwise leaves it.
     * callback.onDone runs only when the server reports flag true, so a refusal or error leaves
     * the caller without a signal.
     */
    public void dissolveOrQuit(final GroupInfo info, final DoneCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getOwnerId must be non-null; a null owner throws and is only logged.
                    if (info.getOwnerId().equals(AccountManager.getInstance().getUserId())) {
                        String url = GroupChatApi.getInstance(context).getDeleteGroupInfoUrl(info.getGroupId());
                        if (!TextUtils.isEmpty(url)) {
                            JSONObject jo = new JSONObject(url);
                            JSONObject code = jo.getJSONObject("code");
                            if (TextUtils.equals(code.getString("result_code"), "0000")) {
                                JSONObject result = jo.getJSONObject("result");
                                boolean flag = result.getBoolean("flag");
                                String msg = result.getString("msg");
                                // The owner path always toasts the server message; the leaving
                                // path below shows none on success.
                                showToastOnActivity(context, msg);
                                if (flag) {
                                    // After dissolving, one "0211" push is sent with the group id
                                    // and name.
                                    PushUtil.sendMessageForResult("0211", AccountManager.getInstance().getUserId(), info.getGroupId(), "", "", info.getName());
                                    callback.onDone();
                                }
                            } else {
                                String msg = code.getString("code_describe");
                                showToastOnActivity(context, msg);
                            }
                        }
                    } else {
                        // Non-owner path: leaves the group, then pushes "0210" and a "5002" notice
                        // that the user left, before calling onDone.
                        String url = GroupChatApi.getInstance(context).getOutGroupUrl(info.getGroupId());
                        if (!TextUtils.isEmpty(url)) {
                            JSONObject jo = new JSONObject(url);
                            JSONObject code = jo.getJSONObject("code");
                            if (TextUtils.equals(code.getString("result_code"), "0000")) {
                                JSONObject result = jo.getJSONObject("result");
                                if (result.getBoolean("flag")) {
                                    PushUtil.sendMessageForResult("0210", AccountManager.getInstance().getUserId(), info.getGroupId(), "", "", info.getName());
                                    String title = AccountManager.getInstance().getNickname() + "退出了工作组";
                                    PushUtil.sendMessageForResult("5002", AccountManager.getInstance().getUserId(), info.getGroupId(), title, "", info.getName());
                                    callback.onDone();
                                }
                            } else {
                                String msg = code.getString("code_describe");
                                showToastOnActivity(context, msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the entries of groupId and passes each raw option to callback on the worker thread.
     * The completion calls are then posted to the UI thread, and a failure code or exception calls
     * neither of them.
     */
    public void loadMembers(final String groupId, final JsonItemHandler callback, final CompletionCallback completionCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = GroupChatApi.getInstance(context).getGroupChatMessageUrl(groupId);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            final JSONArray optionsArray = result.getJSONArray("options");
                            // "msg" is required in the reply even though it is only shown when
                            // non-empty.
                            String msg = result.getString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                showToastOnActivity(context, msg);
                            }
                            for (int i = 0; i < optionsArray.length(); ++i) {
                                JSONObject jo2 = optionsArray.getJSONObject(i);
                                callback.handleItem(jo2);
                            }
                            // The completion calls are posted after every item has been handled,
                            // so they run after all handleItem calls.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onSuccess only when at least one option arrived: 0 options
                                    // give just onFinish, 3 options give onSuccess and then
                                    // onFinish.
                                    if (optionsArray.length() > 0)
                                        completionCallback.onSuccess();
                                    completionCallback.onFinish();
                                }
                            });
                        } else {
                            String msg = code.getString("code_describe");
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
     * Removes removeList from the group on the server. On success it prunes allList in place,
     * stores it in info and GroupCache, sends the "0210" and "0212" pushes and passes a type-6
     * notice to callback.
     */
    public void removeMembers(final List<UserInfo> removeList, final List<UserInfo> allList, final GroupInfo info, final GroupUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Comma join of the removed ids with the leading comma stripped; the same
                    // string is the last argument of the "0212" push.
                    String removeId = "";
                    for (int i = 0; i < removeList.size(); ++i) {
                        removeId += "," + removeList.get(i).getUserId();
                    }
                    removeId = removeId.replaceFirst(",", "");
                    String url = GroupChatApi.getInstance(context).getRemoveGroupMemberUrl(info.getGroupId(), removeId);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            boolean flag = result.getBoolean("flag");
                            String msg = result.getString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                showToastOnActivity(context, msg);
                            }
                            if (flag) {
                                if (null != info) {
                                    // Drops every user of allList whose id matches an id in
                                    // removeList; allList is the caller's list and is changed in
                                    // place.
                                    Iterator<UserInfo> iterator = allList.iterator();
                                    while (iterator.hasNext()) {
                                        UserInfo userInfo = iterator.next();
                                        for (int i = 0; i < removeList.size(); i++) {
                                            if (userInfo.getUserId().equals(removeList.get(i).getUserId())) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                    // info and GroupCache both receive the same allList object,
                                    // not copies.
                                    info.setMembers(allList);
                                    GroupCache.setMembers(allList);
                                    PushUtil.sendMessageForResult("0210", AccountManager.getInstance().getUserId(), info.getGroupId(), "", "", info.getName());
                                    // "0212" carries the removed ids where other pushes carry the
                                    // group name.
                                    PushUtil.sendMessageForResult("0212", AccountManager.getInstance().getUserId(), info.getGroupId(), "", "", removeId);
                                    String nickname = "";
                                    for (int i = 0; i < removeList.size(); i++) {
                                        nickname += "、" + removeList.get(i).getNickname();
                                    }
                                    String member = nickname.replaceFirst("、", "");
                                    // The notice names the removed users, joined with "、" as in
                                    // inviteMembers.
                                    String title = "您将\"" + member + "\"移出了工作组";
                                    final MessageInfo msgInfo = GroupCache.newGroupInfo();
                                    msgInfo.setSourceId(title);
                                    msgInfo.setType(6);
                                    // msgInfo is not pushed here; it only carries the notice text
                                    // and type to the callback, on the worker thread.
                                    callback.onGroupUpdated(info, msgInfo);
                                }
                            }
                        } else {
                            String msg = code.getString("code_describe");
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
     * Adds userIds to a group on the server through touserId. On success it prunes contactList of
     * rejected users, stores it as info's members and in GroupCache, pushes "0210", and then posts
     * either a notice naming the rejected users or an invitation notice pushed as "0105".
     */
    public void addMembersToGroup(final List<UserInfo> userIds, final List<UserInfo> contactList, final String touserId, final GroupInfo info, final FriendUtil.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String user = "";
                    // Comma join of the invited ids with the leading comma stripped, as in
                    // inviteMembers.
                    for (int i = 0; i < userIds.size(); ++i) {
                        user += "," + userIds.get(i).getUserId();
                    }
                    user = user.replaceFirst(",", "");
                    String url = GroupChatApi.getInstance(context).getInsertGroupUserUrl(touserId, user);
                    if (!TextUtils.isEmpty(url)) {
                        JSONObject jo = new JSONObject(url);
                        JSONObject code = jo.getJSONObject("code");
                        if (TextUtils.equals(code.getString("result_code"), "0000")) {
                            JSONObject result = jo.getJSONObject("result");
                            String msg = result.getString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                showToastOnActivity(context, msg);
                            }
                            boolean flag = result.getBoolean("flag");
                            JSONArray ids = result.getJSONArray("Ids");
                            // optJSONArray returns null when "existIds" is missing, so every use
                            // below checks for null.
                            JSONArray existIds = result.optJSONArray("existIds");
                            if (flag) {
                                if (null != info) {
                                    List<UserInfo> errorMemberList = new ArrayList<UserInfo>();
                                    // Rejected users are removed from contactList in place and
                                    // collected for the notice.
                                    if (ids.length() != 0) {
                                        Iterator<UserInfo> iterator = contactList.iterator();
                                        while (iterator.hasNext()) {
                                            UserInfo userInfo = iterator.next();
                                            for (int i = 0; i < ids.length(); i++) {
                                                if (userInfo.getUserId().equals(ids.get(i))) {
                                                    errorMemberList.add(userInfo);
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }

                                    // Collects the contacts whose ids the server lists in
                                    // "existIds".
                                    List<UserInfo> existList = new ArrayList<UserInfo>();
                                    if (existIds != null && existIds.length() != 0) {
                                        for (UserInfo userInfo : contactList) {
                                            for (int i = 0; i < existIds.length(); i++) {
                                                if (userInfo.getUserId().equals(existIds.get(i))) {
                                                    existList.add(userInfo);
                                                }
                                            }
                                        }
                                    }

                                    // contactList, already pruned of rejected users, becomes the
                                    // member list in both places.
                                    info.setMembers(contactList);
                                    GroupCache.setMembers(contactList);
                                    PushUtil.sendMessageForResult("0210", AccountManager.getInstance().getUserId(), info.getGroupId(), "", "", info.getName());
                                    // One branch is chosen: any rejected id gives the rejection
                                    // notice; otherwise, when existIds is empty or missing, the
                                    // invitation is announced; with existIds present and nothing
                                    // rejected, no notice is made.
                                    if (ids.length() != 0) {
                                        String nickname = "";
                                        for (int i = 0; i < errorMemberList.size(); i++) {
                                            nickname += "、" + errorMemberList.get(i).getNickname();
                                        }
                                        String member = nickname.replaceFirst("、", "");
                                        String title = "您无法邀请您未添加你为同事的用户进工作组，请先向\"" + member + "\"发送同事验证申请。" +
                                                "对方通过验证后，才能加入工作组。";
                                        final MessageInfo msgInfo = GroupCache.newGroupInfo();
                                        msgInfo.setSourceId(title);
                                        msgInfo.setType(6);
                                        msgInfo.setUsers(errorMemberList);
                                        // Unlike the invitation branch, this notice is handed to
                                        // the assistant directly on the worker thread.
                                        GroupCache.updateAssistant(context, msgInfo, info, true);
                                    } else if (existIds == null || existIds.length() == 0) {
                                        String member = "";
                                        for (int i = 0; i < userIds.size(); i++) {
                                            member += "、" + userIds.get(i).getNickname();
                                        }
                                        String members = member.replaceFirst("、", "");
                                        // The invitation text is the signed-in user's nickname,
                                        // the invited nicknames joined with "、" in quotes, and a
                                        // fixed phrase.
                                        String title = AccountManager.getInstance().getNickname() + "邀请\"" + members + "\"加入工作组";
                                        final MessageInfo msgInfo = GroupCache.newGroupInfo();
                                        msgInfo.setSourceId(title);
                                        msgInfo.setType(6);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The notice reaches the assistant with false before
                                                // the "0105" push below has returned, and its send
                                                // state is filled in later by the second runnable.
                                                GroupCache.updateAssistant(context, msgInfo, info, false);
                                            }
                                        });

                                        new PushResult();
                                        // The push result is captured in a final so the UI
                                        // runnable can copy its outcome into msgInfo.
                                        final PushResult pushResult = PushUtil.sendMessageForResult("0105", AccountManager.getInstance().getUserId(), info.getGroupId(), title, "", info.getName());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The outcome is handled the same way as in
                                                // renameGroup: send state 3 with the server id on
                                                // success, otherwise send state 2 with the local id, and
                                                // removal of the local record on "DELETE".
                                                if (pushResult.isSuccess()) {
                                                    msgInfo.setSendState(3);
                                                    msgInfo.setToken(pushResult.getToken());
                                                    msgInfo.setDate(pushResult.getDate());
                                                    msgInfo.setUsers(pushResult.getUsers());
                                                } else {
                                                    msgInfo.setSendState(2);
                                                    msgInfo.setToken(pushResult.getLocalId());
                                                    if ("DELETE".equals(pushResult.getAction())) {
                                                        msgInfo.setOpen(false);
                                                        cache.remove(pushResult.getLocalId());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Reached only when flag is true and info is non-null, after
                                    // any notice has been posted.
                                    callback.onSuccess();
                                }
                            }
                        } else {
                            String msg = code.getString("code_describe");
                            showToastOnActivity(context, msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    callback.onFailure();
                }
            }
        }).start();
    }
}
