/*
 * Holds the account's groups and a member list in static fields and keeps the groups in step with
 * the server, local storage and the shared chat session list. syncGroups fetches groups through
 * GroupUtil, creates sessions for new group ids, adopts the fetched list and saves it, while
 * loadGroups restores the saved list for the current account. updateAssistant brings a group's
 * session to the top, appends an outgoing message and can save it to the database, taking the
 * message back out if the save fails.
 */
package com.ralnozo.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.GroupUtil;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.im.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCache {

    public static boolean groupsStale = true;

    /**
     * Volatile because syncGroups and loadGroups replace the whole list object. The synchronized
     * methods lock the class, but getGroups, mergeGroups and addGroupEntry use the list without
     * that lock.
     */
    private static volatile List<GroupInfo> groups = new ArrayList<>();

    private static List<UserInfo> members = new ArrayList<>();

    public static List<GroupInfo> getGroups(){
        return groups;
    }

    public static List<UserInfo> getMembers(){
        return members;
    }

    public static void setMembers(List<UserInfo> users) {
        members = users;
    }

    /**
     * A linear scan that returns the first group whose id equals groupId, or null. A null groupId
     * throws inside the try and also yields null.
     */
    public static synchronized GroupInfo findGroup(String groupId){
        try{
            for(int i=0; i<groups.size(); i++){
                if(groupId.equals(groups.get(i).getGroupId())){
                    return groups.get(i);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds the group only if no cached group has the same id, so repeated calls add it once. A
     * group with a null id throws and is not added.
     */
    public static synchronized void addGroup(GroupInfo group) {
        try {
            boolean b = false;
            for (int i = 0; i < groups.size(); i++) {
                if (group.getGroupId().equals(groups.get(i).getGroupId())) {
                    b = true;
                    break;
                }
            }

            if (!b) groups.add(group);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first group with a matching id. An unknown id changes nothing.
     */
    public static synchronized void removeGroup(String groupId) {
        try {
            int index = -1;
            for (int i = 0; i < groups.size(); i++) {
                if (groupId.equals(groups.get(i).getGroupId())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) groups.remove(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty string and the callback go straight to GroupUtil.loadGroups. Only the full list
     * result is handled here, and the single-group callback does nothing.
     */
    public static synchronized void syncGroups(final Context context, final SyncCallback callback) {

        GroupUtil.getInstance(context).loadGroups("", new GroupUtil.GroupListCallback() {
            @Override
            public void onGroups(List<GroupInfo> _groups) {
                // The merge has to run before the assignment, because it compares the fetched list
                // against the previous cached list to find new group ids.
                mergeGroups(_groups);
                // The fetched list becomes the cache itself, replacing the old list that
                // mergeGroups appended to, and it is then persisted.
                groups = _groups;
                saveGroups(context);
            }

            @Override
            public void onGroup(GroupInfo group) {

            }
        }, callback);
    }

    // Adds a conversation entry for every fetched group not yet in the cached list
    private static void mergeGroups(List<GroupInfo> _groups) {
        try {
            // With an empty cache, as on a first sync before any load, no group counts as new and
            // no sessions are created.
            if (groups == null || groups.size() == 0) return;
            for (int i = 0; i < _groups.size(); i++) {
                String gid = _groups.get(i).getGroupId();
                boolean b = false;
                for (int j = 0; j < groups.size(); j++) {
                    if (TextUtils.equals(gid, groups.get(j).getGroupId())) {
                        b = true;
                        break;
                    }
                }

                if (!b) addGroupEntry(_groups.get(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the group to whatever list is cached now and puts a new group session at index 0 of
     * the shared session list. The list add comes first, so a non-numeric group id makes parseInt
     * throw and leaves the group cached with no session.
     */
    public static void addGroupEntry(GroupInfo info){
        try{
            getGroups().add(info);
            Conversation session = new Conversation(true);
            session.setTargetId(Integer.parseInt(info.getGroupId()));
            session.setTitle(info.getName());
            session.setHeadImg(info.getHeadImg());

            List<Conversation> cvsListAll = ChatSessionStore.getSessions();
            if (cvsListAll.size() == 0) {
                cvsListAll.add(session);
            } else {
                cvsListAll.add(0, session);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Serializes every group with its members into a per-account preferences file. Several member
     * keys differ from the getter names: headImagePath under "localHeadImg", role under "Display",
     * token under "loginToken" and search key under "pinYinName". loadGroups depends on the same
     * keys.
     */
    public static void saveGroups(Context context) {
        try {
            JSONArray array = new JSONArray();

            for (GroupInfo group : groups) {
                JSONObject object = new JSONObject();
                object.put("id", group.getGroupId());
                object.put("groupNum", group.getGroupNum());
                object.put("nickName", group.getName());
                object.put("serverHeadImg", group.getHeadImg());
                object.put("localHeadImg", group.getHeadImagePath());
                object.put("signature", group.getSignature());
                object.put("groupMainID", group.getOwnerId());
                object.put("remark", group.getRemark());
                object.put("gtype", group.getGtype());
                object.put("notDisturb",group.isNotDisturb());
                // memberUsers is always written, as an empty array when the group has no member
                // list, because loadGroups reads it with getJSONArray and fails without it.
                JSONArray arr = new JSONArray();
                List<UserInfo> users = group.getMembers();
                if(users != null){
                    for(UserInfo userinfo : users){
                        JSONObject obj = new JSONObject();
                        obj.put("ID", userinfo.getUserId());
                        obj.put("gender", userinfo.getGender());
                        obj.put("loginName", userinfo.getLoginName());
                        obj.put("nickName", userinfo.getNickname());
                        obj.put("remark", userinfo.getRemark());
                        obj.put("Display", userinfo.getRole());
                        obj.put("headImg", userinfo.getHeadImg());
                        obj.put("localHeadImg", userinfo.getHeadImagePath());
                        obj.put("sortKey", userinfo.getSortKey());
                        obj.put("signature", userinfo.getSignature());
                        obj.put("loginToken", userinfo.getToken());
                        obj.put("pinYinName", userinfo.getSearchKey());
                        arr.put(obj);
                    }
                }
                object.put("memberUsers", arr);
                array.put(object);
            }

            String str = array.toString();
            // A separate file for each account, named groups plus the user id, which loadGroups
            // reads back.
            SharedPreferences pref = context.getSharedPreferences("groups" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("groups", str);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void loadGroups(Context context) {

        try {
            SharedPreferences pref = context.getSharedPreferences("groups" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            // When nothing was saved, the empty default makes the JSONArray constructor throw. The
            // catch swallows it, and the cached list stays as it was.
            String str = pref.getString("groups", "");
            List<GroupInfo> list = new ArrayList<>();
            JSONArray array = new JSONArray(str);
            // a value that was null when saved has no key, and comes back null

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                GroupInfo group = new GroupInfo();
                // The null fallbacks keep absent keys as null rather than the empty string that
                // optString returns by default.
                group.setOwnerId(object.optString("groupMainID", null));
                group.setGroupNum(object.optString("groupNum", null));
                group.setGroupId(object.optString("id", null));
                group.setHeadImagePath(object.optString("localHeadImg", null));
                group.setName(object.optString("nickName", null));
                group.setRemark(object.optString("remark", null));
                group.setHeadImg(object.optString("serverHeadImg", null));
                group.setSignature(object.optString("signature", null));
                // gtype and notDisturb are set only when present and non-null. Otherwise the
                // GroupInfo defaults stay.
                if (object.has("gtype") && !object.isNull("gtype")) {
                    group.setGtype(object.getInt("gtype"));
                }
                if(object.has("notDisturb") && !object.isNull("notDisturb")){
                    group.setNotDisturb(object.getBoolean("notDisturb"));
                }

                List<UserInfo> users = new ArrayList<>();
                // getJSONArray here and getInt for gender below are strict. One group without
                // memberUsers, or one member without gender, aborts the whole load.
                JSONArray arr = object.getJSONArray("memberUsers");
                for(int j=0; j<arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    UserInfo userinfo = new UserInfo();
                    userinfo.setGender(obj.getInt("gender"));
                    userinfo.setHeadImg(obj.optString("headImg", null));
                    userinfo.setUserId(obj.optString("ID", null));
                    userinfo.setHeadImagePath(obj.optString("localHeadImg", null));
                    userinfo.setLoginName(obj.optString("loginName", null));
                    userinfo.setToken(obj.optString("loginToken", null));
                    userinfo.setNickname(obj.optString("nickName", null));
                    userinfo.setSearchKey(obj.optString("pinYinName", null));
                    userinfo.setRemark(obj.optString("remark", null));
                    // A missing role becomes 0.
                    userinfo.setRole(obj.optInt("Display"));
                    userinfo.setSignature(obj.optString("signature", null));
                    userinfo.setSortKey(obj.optString("sortKey", null));
                    users.add(userinfo);
                }

                group.setMembers(users);
                list.add(group);
            }

            // The cache is replaced only by a non-empty result. A failure partway leaves the old
            // list, because this assignment comes last.
            if(list.size() > 0) groups = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an enabled message from the current user. Date and timestamp are filled only when
     * TimeUtils calls back, so if that callback runs after the return, the caller first sees the
     * message without them.
     */
    public static MessageInfo newGroupInfo(){
        final MessageInfo message = new MessageInfo();
        message.setEnabled(true);
        TimeUtils.fetchTime(new TimeUtils.TimeCallback() {
            @Override
            public void onTime(String time, long timeStamp) {
                message.setDate(time);
                message.setTimestamp(timeStamp);
            }
        });
        message.setSenderId(AccountManager.getInstance().getUserId());
        return message;
    }

    // 保存并更新消息列表
    public static void updateAssistant(Context context, MessageInfo msginfo, GroupInfo ai, boolean needSave) {
        // Moves the group's session, or a new one, to the front of the session list, refreshes its
        // title and images, raises its unread count and makes msginfo its current message. If
        // saving with needSave fails, only the message and the unread increment are undone, and
        // the session stays at the front.
        try {

            // 从大消息列表里面取到该会话
            final List<Conversation> cvsListAll = ChatSessionStore.getSessions();
            // 获取会话所在的下标
            int index = -1;
            for (int i = 0; i < cvsListAll.size(); i++) {
                // Group ids are parsed as integers to match session target ids. A non-numeric id
                // throws, and the catch ends the update before the session list changes.
                if (cvsListAll.get(i).matchesSession(Integer.parseInt(ai.getGroupId()), true)) {
                    index = i;
                    break;
                }
            }

            final Conversation cvs;
            // 如果存在该会话就先移除
            if (index >= 0) {
                // An existing session is removed first, so adding it back at index 0 never leaves
                // a duplicate.
                cvs = cvsListAll.get(index);
                cvsListAll.remove(index);
            } else {
                cvs = new Conversation(true);
            }

                // 再添加到列表最首端
            if (cvsListAll.size() > 0) {
                cvsListAll.add(0, cvs);
            } else {
                cvsListAll.add(cvs);
            }

            if(ai != null){
                cvs.setHeadImagePath(ai.getHeadImagePath());
                cvs.setHeadImg(ai.getHeadImg());
            }

            cvs.setTitle(ai.getName());
            cvs.setTargetId(Integer.parseInt(ai.getGroupId()));
            // The unread count rises on every call, including when needSave is false.
            cvs.incrementUnread(context);

            // 获取会话内的消息列表
            List<MessageInfo> msglist = cvs.getMessages();
            // A session without a message list gets a new one, which setMessages below attaches.
            if (msglist == null) msglist = new ArrayList<>();

            // 添加该条消息到消息列表
            msginfo.setSenderId(AccountManager.getInstance().getUserId());
            // Each call tags the message with the current user, marks it not enabled and not
            // visible, and gives it a fresh token.
            msginfo.setEnabled(false);
            // The token is a random UUID without its 4 hyphens, giving 32 hex characters.
            msginfo.setToken(UUID.randomUUID().toString().replaceAll("-",""));
            msginfo.setVisible(false);
            msglist.add(msginfo);
            cvs.setMessages(msglist);
            cvs.setCurrent(msginfo);

            if (needSave) {
                RecordDao rd = new RecordDao(context);
                // 保存消息到数据库
                if (!rd.saveConversation(cvs)) {
                    // 更新失败，执行回撤操作
                    msglist.remove(msginfo);
                    cvs.decrementUnread(context);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
