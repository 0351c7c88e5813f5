package com.ralnozo.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The conversation list of the logged-in account. Messages and unread counts live in the
 * database; the pinned chats and each chat's title and head images in the "sessions"
 * preferences, under the chat's key: its id followed by its group flag.
 */
public class ChatSessionStore {
    /** The conversation list is to be fetched from the server again. */
    public static boolean syncPending = true;
    /** The store belongs to a logged-out account. */
    public static boolean loggedOut = false;

    private static volatile List<Conversation> sessions = new ArrayList<>();
    private static MessageInfo latestMessage;

    public static List<Conversation> getSessions() {
        return sessions;
    }

    public static void save(List<Conversation> list) {
        sessions = list;
    }

    /** The conversation with this chat, or null. */
    public static Conversation getSession(String id, boolean isGroup) {
        for (Conversation session : new ArrayList<>(sessions)) {
            if (String.valueOf(session.getTargetId()).equals(id) && session.isGroup() == isGroup) {
                return session;
            }
        }
        return null;
    }

    /** Drops the conversation with a user who is no longer a friend. */
    public static void updateSession(String id, boolean isGroup) {
        Conversation session = getSession(id, isGroup);
        if (session != null) {
            sessions.remove(session);
        }
    }

    public static void pin(Context context, String key) {
        Set<String> pinned = new HashSet<>(prefs(context).getStringSet("pinned", new HashSet<String>()));
        pinned.add(key);
        prefs(context).edit().putStringSet("pinned", pinned).commit();
    }

    public static void unpin(Context context, String key) {
        Set<String> pinned = new HashSet<>(prefs(context).getStringSet("pinned", new HashSet<String>()));
        pinned.remove(key);
        prefs(context).edit().putStringSet("pinned", pinned).commit();
    }

    /** Brings each conversation's pin and unread count up to date. */
    public static void refreshState(Context context) {
        Set<String> pinned = prefs(context).getStringSet("pinned", new HashSet<String>());
        RecordDao dao = new RecordDao(context);
        for (Conversation session : new ArrayList<>(sessions)) {
            session.setHasMore(pinned.contains(key(session)));
            session.setUnreadCount(dao.countWhere("" + session.getTargetId(), session.isGroup()));
        }
    }

    /** Keeps each conversation's title and head images. */
    public static void persist(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Conversation session : new ArrayList<>(sessions)) {
            editor.putString("title" + key(session), session.getTitle());
            editor.putString("head" + key(session), session.getHeadImg());
            editor.putString("localHead" + key(session), session.getHeadImagePath());
        }
        editor.commit();
    }

    /** Gives each conversation the title and head images kept for it. */
    public static void load(Context context) {
        SharedPreferences prefs = prefs(context);
        for (Conversation session : new ArrayList<>(sessions)) {
            session.setTitle(prefs.getString("title" + key(session), session.getTitle()));
            session.setHeadImg(prefs.getString("head" + key(session), session.getHeadImg()));
            session.setHeadImagePath(prefs.getString("localHead" + key(session), session.getHeadImagePath()));
        }
    }

    /** Keeps a call message whose notice the conversation list shows when it opens. */
    public static void saveMessage(MessageInfo message) {
        latestMessage = message;
    }

    public static MessageInfo getLatestMessage() {
        return latestMessage;
    }

    public static void clearPending() {
        latestMessage = null;
    }

    /** Forgets the conversations of the account that logs out. */
    public static void reset() {
        sessions = new ArrayList<>();
        latestMessage = null;
        syncPending = true;
    }

    private static String key(Conversation session) {
        return "" + session.getTargetId() + session.isGroup();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sessions" + AccountManager.getUserId(), Context.MODE_PRIVATE);
    }
}
