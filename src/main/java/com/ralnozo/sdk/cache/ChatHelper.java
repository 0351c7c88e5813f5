/*
 * Keeps an in-memory list of the account's users and mirrors it to a per-account preferences file
 * as a JSON array. Lookups scan a copy of the list; addFriend and removeChat change the current
 * list in place, while setFriends and loadFriends replace it whole. saveFriends writes every entry
 * and loadFriends rebuilds the list from what was written. The file name includes
 * AccountManager.getUserId(), so these calls read and write the file of whichever account is
 * loaded at that moment.
 */
package com.ralnozo.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkjar.data.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The users known to this account: its friends and those it has chatted with, kept per account
 * in the "friends" preferences.
 */
public class ChatHelper {
    /** The friend list is to be fetched from the server: at start, and whenever it changes there. */
    public static boolean friendsStale = true;
    /** A user is being fetched: no notification until it is known. */
    public static boolean fetchingUser = false;

    /**
     * Volatile, so a list swapped in by setFriends or loadFriends is seen by other threads.
     */
    private static volatile List<UserInfo> friends = new ArrayList<>();

    public static List<UserInfo> getFriends() {
        return friends;
    }

    public static void setFriends(List<UserInfo> users) {
        friends = users;
    }

    public static UserInfo findUser(String userId) {
        // Scans a copy, so changes to the list during the loop do not touch the iteration; ids are
        // compared with TextUtils.equals, so a null id matches a user whose id is null, and the
        // first match wins.
        for (UserInfo user : new ArrayList<>(friends)) {
            if (TextUtils.equals(user.getUserId(), userId)) {
                return user;
            }
        }
        return null;
    }

    public static boolean isFriend(String userId) {
        return findUser(userId) != null;
    }

    public static void addFriend(UserInfo user) {
        // A null user is ignored, and a user whose id is already listed is not added again.
        if (user != null && !isFriend(user.getUserId())) {
            friends.add(user);
        }
    }

    /** Forgets a user who is no longer a friend. */
    public static void removeChat(String userId) {
        UserInfo user = findUser(userId);
        if (user != null) {
            // Only the first user with this id is removed.
            friends.remove(user);
        }
    }

    public static void saveFriends(Context context) {
        try {
            JSONArray array = new JSONArray();
            for (UserInfo user : new ArrayList<>(friends)) {
                JSONObject object = new JSONObject();
                object.put("ID", user.getUserId());
                object.put("gender", user.getGender());
                object.put("loginName", user.getLoginName());
                object.put("nickName", user.getNickname());
                object.put("remark", user.getRemark());
                object.put("headImg", user.getHeadImg());
                object.put("localHeadImg", user.getHeadImagePath());
                object.put("signature", user.getSignature());
                array.put(object);
            }
            // commit writes at once; if building the JSON throws, nothing is written and the saved
            // list keeps its old content.
            prefs(context).edit().putString("friends", array.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadFriends(Context context) {
        try {
            // With no saved entry the default "[]" yields an empty list.
            JSONArray array = new JSONArray(prefs(context).getString("friends", "[]"));
            List<UserInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                UserInfo user = new UserInfo();
                // ID and gender are read strictly, so one entry missing either throws. The catch
                // then keeps the old list, because friends is only replaced after every entry has
                // been read.
                user.setUserId(object.getString("ID"));
                user.setGender(object.getInt("gender"));
                user.setLoginName(object.optString("loginName"));
                user.setNickname(object.optString("nickName"));
                user.setRemark(object.optString("remark"));
                user.setHeadImg(object.optString("headImg"));
                user.setHeadImagePath(object.optString("localHeadImg"));
                user.setSignature(object.optString("signature"));
                list.add(user);
            }
            // For example, a saved [{"ID":"7","gender":1}] gives one user with id "7", gender 1,
            // and "" for every optString field.
            friends = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // For a user id "42" the file is "friends42", so each account's list stays separate.
        return context.getSharedPreferences("friends" + AccountManager.getUserId(), Context.MODE_PRIVATE);
    }
}
