/*
 * Stores chat messages in SQLite: a message table with one row per token, and a label table with
 * one count per token. Writes go through saveConversation, which turns the current message's plain
 * fields into JSON by reflection, and through insert and saveRecord, which reload a row, change
 * its MessageInfo and write the JSON back. Every MessageInfo that is read comes from
 * queryMessages, which joins label by token, rebuilds the object from body, then sets status from
 * the state column and the unread count from the label row. Conversations are built from these
 * lists, oldest first, with the last message as current.
 */
package com.ralnozo.sdkjar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.Label;
import com.ralnozo.sdkjar.data.MessageInfo;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat record database behind RecordDao. A message row is kept under its chat (target id and
 * group flag) and its token, the server token or, until the send succeeds, the local id. Its
 * MessageInfo fields are kept as JSON in "body". An incoming message stays unread until its chat
 * is opened. "label" holds the unread-member count of each message.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Concatenated into queryByTime's SQL as its LIMIT, so each page holds at most 15 rows.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * queryMessages reads these by position: 0 body, 1 state, 2 count, so the order here must
     * match.
     */
    private static final String COLUMNS = "m.body, m.state, l.count";
    /**
     * LEFT JOIN keeps messages that have no label row; their count comes back as NULL.
     */
    private static final String FROM = " FROM message m LEFT JOIN label l ON l.token = m.token";

    public DbHelper(Context context) {
        // onCreate runs only when this file does not exist yet; after that the tables are left as
        // they are.
        super(context, "chat_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because token is UNIQUE, saveConversation's CONFLICT_REPLACE swaps out a row that has
        // the same token instead of adding a second one. SQLite lets several NULL tokens coexist,
        // so messages without a token are each added as new rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT, target_id TEXT, is_group INTEGER,"
                + " token TEXT UNIQUE, sender TEXT, date TEXT, ts INTEGER, unread INTEGER, state INTEGER, body TEXT)");
        // The token primary key lets saveAll keep exactly one count per message, with the latest
        // write winning.
        db.execSQL("CREATE TABLE IF NOT EXISTS label (token TEXT PRIMARY KEY, count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Unread messages of all chats. */
    public int count() {
        // unread holds only 0 or 1: saveConversation writes it, and delete() clears it.
        return queryInt("SELECT COUNT(*) FROM message WHERE unread = 1", new String[0]);
    }

    /** Unread messages of one chat. */
    public int countWhere(String id, boolean isGroup) {
        // flag's "1"/"0" strings still match the stored integers, because SQLite applies the
        // column's INTEGER affinity to the text argument.
        return queryInt("SELECT COUNT(*) FROM message WHERE unread = 1 AND target_id = ? AND is_group = ?",
                new String[]{id, flag(isGroup)});
    }

    /** The page of PAGE_SIZE messages just older than ts, oldest first. */
    public List<Conversation> queryByTime(String id, long ts, boolean isGroup) {
        // Sorting descending and limiting takes the 15 newest rows before ts, and the reverse
        // below puts them oldest first. Example: a chat with ts 1..20 and ts = 18 selects 17 down
        // to 3, which become 3..17.
        List<MessageInfo> page = queryMessages("WHERE m.target_id = ? AND m.is_group = ? AND m.ts < ? ORDER BY m.ts DESC LIMIT " + PAGE_SIZE,
                new String[]{id, flag(isGroup), String.valueOf(ts)});
        java.util.Collections.reverse(page);
        List<Conversation> list = new ArrayList<>();
        // The result always holds exactly one conversation; an empty page gives one with no
        // messages and no current.
        list.add(conversation(id, isGroup, page));
        return list;
    }

    /** Marks one chat read. */
    public void delete(String id) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // This matches on target_id alone, so a group and a single chat that share an id are both
        // cleared, and countWhere then returns 0 for each.
        getWritableDatabase().update("message", values, "target_id = ?", new String[]{id});
    }

    /** The download or play state of a media message and the local file it has now. */
    public void insert(String token, int state, String path) {
        SQLiteDatabase db = getWritableDatabase();
        // The row is reloaded so that only the path field and the state change; a token that has
        // no row is ignored.
        List<MessageInfo> found = queryMessages("WHERE m.token = ?", new String[]{token});
        if (found.isEmpty()) {
            return;
        }
        MessageInfo message = found.get(0);
        // An empty path, or a type other than 3, 4 or 5, leaves the body as it was, and only the
        // state is written.
        if (!TextUtils.isEmpty(path)) {
            if (message.getType() == 3) {
                message.setTime(path);
            } else if (message.getType() == 4) {
                message.setCity(path);
            } else if (message.getType() == 5) {
                message.setLabel(path);
            }
        }
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("body", toJson(message));
        db.update("message", values, "token = ?", new String[]{token});
    }

    /** Nothing calls it. */
    public void save(String token, String content, String date) {
    }

    /** After a send: the local record takes the server's token, date, time stamp and upload. */
    public void saveRecord(String localId, String token, String extra, String date, long ts) {
        // Before the send the token column holds the local id, so a second call for the same id
        // finds nothing and returns.
        List<MessageInfo> found = queryMessages("WHERE m.token = ?", new String[]{localId});
        if (found.isEmpty()) {
            return;
        }
        MessageInfo message = found.get(0);
        message.setToken(token);
        message.setDate(date);
        message.setTimestamp(ts);
        // The send state is kept only inside the body JSON; the state column is left untouched.
        message.setSendState(3);
        // An empty extra keeps the value already stored.
        if (!TextUtils.isEmpty(extra)) {
            message.setExtra(extra);
        }
        ContentValues values = new ContentValues();
        // The token, date and ts columns are updated together with the body, so exists, purge,
        // reset and every ts ordering then use the server's values. If another row already holds
        // that token, the UNIQUE constraint rejects the update.
        values.put("token", token);
        values.put("date", date);
        values.put("ts", ts);
        values.put("body", toJson(message));
        getWritableDatabase().update("message", values, "token = ?", new String[]{localId});
    }

    /**
     * Each label's text is used as the message token, and replacing the row leaves its newest
     * count. Each row is written on its own, and an empty list writes nothing.
     */
    public void saveAll(List<Label> labels) {
        SQLiteDatabase db = getWritableDatabase();
        for (Label label : labels) {
            ContentValues values = new ContentValues();
            values.put("token", label.getText());
            values.put("count", label.getCount());
            db.insertWithOnConflict("label", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Keeps the conversation's current message; one already kept under its token is replaced. */
    public boolean saveConversation(Conversation conversation) {
        // With no current message nothing is written, and false tells the caller.
        MessageInfo message = conversation.getCurrent();
        if (message == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // The id is stored as decimal text; conversation() parses it back with Integer.parseInt.
        values.put("target_id", String.valueOf(conversation.getTargetId()));
        values.put("is_group", flag(conversation.isGroup()));
        values.put("token", message.getToken());
        values.put("sender", message.getSenderId());
        values.put("date", message.getDate());
        values.put("ts", message.getTimestamp());
        // A message counts as unread only when isEnabled and isRead are both false; only those
        // rows are counted by count() and countWhere().
        values.put("unread", message.isEnabled() || message.isRead() ? 0 : 1);
        values.put("state", message.getStatus());
        values.put("body", toJson(message));
        // A replace deletes the old row and inserts a new one with a new id. insertWithOnConflict
        // returns -1 on failure, which becomes false.
        return getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Every chat with its messages, the latest chat first. */
    public List<Conversation> queryAll() {
        List<Conversation> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT target_id, is_group FROM message GROUP BY target_id, is_group ORDER BY MAX(ts) DESC", null);
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                boolean isGroup = cursor.getInt(1) == 1;
                // Ascending ts puts the newest message last, which is the one conversation() makes
                // current.
                list.add(conversation(id, isGroup, queryMessages("WHERE m.target_id = ? AND m.is_group = ? ORDER BY m.ts",
                        new String[]{id, flag(isGroup)})));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The senders of a chat's messages. */
    public List<String> queryNames(String id, boolean isGroup) {
        List<String> names = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DISTINCT sender FROM message WHERE target_id = ? AND is_group = ? AND sender IS NOT NULL",
                new String[]{id, flag(isGroup)});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /** Removes a message by its local id. */
    public void remove(String localId) {
        // This matches the token column, so it also removes a row that already carries a server
        // token; the label row is left in place.
        getWritableDatabase().delete("message", "token = ?", new String[]{localId});
    }

    /** Removes a message by its server token. */
    public void purge(String token) {
        getWritableDatabase().delete("message", "token = ?", new String[]{token});
        // The label row is removed as well, so a message saved again under this token starts with
        // no unread-member count.
        getWritableDatabase().delete("label", "token = ?", new String[]{token});
    }

    /** Removes a whole chat. */
    public void archive(String id, boolean isGroup) {
        // The labels of the chat's messages stay in the label table.
        getWritableDatabase().delete("message", "target_id = ? AND is_group = ?", new String[]{id, flag(isGroup)});
    }

    /** The token of a chat's oldest kept message: the history is fetched from there. */
    public String queryValue(String id, boolean isGroup) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT token FROM message WHERE target_id = ? AND is_group = ? ORDER BY ts LIMIT 1",
                new String[]{id, flag(isGroup)});
        try {
            // Returns "" when the chat has no rows.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /** Drops the messages dated up to date; an empty date drops them all. */
    public void reset(String date) {
        // Label rows are left in place in both branches.
        if (TextUtils.isEmpty(date)) {
            getWritableDatabase().delete("message", null, null);
        } else {
            // date is compared as text, so "9" sorts after "10"; the order is by time only when
            // dates use fixed-width fields with the largest unit first.
            getWritableDatabase().delete("message", "date <= ?", new String[]{date});
        }
    }

    /** One chat with all its messages. */
    public List<Conversation> queryBy(String id, boolean isGroup) {
        List<Conversation> list = new ArrayList<>();
        // Like one entry of queryAll, but the list has one conversation even when the chat has no
        // rows.
        list.add(conversation(id, isGroup, queryMessages("WHERE m.target_id = ? AND m.is_group = ? ORDER BY m.ts",
                new String[]{id, flag(isGroup)})));
        return list;
    }

    public boolean exists(String token) {
        // This is also true for a local id that is still stored as the token.
        return queryInt("SELECT COUNT(*) FROM message WHERE token = ?", new String[]{token}) > 0;
    }

    private static String flag(boolean isGroup) {
        // Passed as a bound string because rawQuery and delete take String[] arguments; the
        // INTEGER column makes it compare as a number.
        return isGroup ? "1" : "0";
    }

    private int queryInt(String sql, String[] args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            // Returns 0 when the query yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static Conversation conversation(String id, boolean isGroup, List<MessageInfo> messages) {
        Conversation conversation = new Conversation(isGroup);
        // A target_id that is not a decimal int makes parseInt throw NumberFormatException.
        conversation.setTargetId(Integer.parseInt(id));
        conversation.setMessages(messages);
        if (!messages.isEmpty()) {
            // Callers pass the messages in ascending time order, so the last one is the newest.
            conversation.setCurrent(messages.get(messages.size() - 1));
        }
        return conversation;
    }

    private List<MessageInfo> queryMessages(String where, String[] args) {
        List<MessageInfo> messages = new ArrayList<>();
        // where is appended after the join and must start with WHERE, since no clause is added
        // here.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLUMNS + FROM + " " + where, args);
        try {
            while (cursor.moveToNext()) {
                MessageInfo message = fromJson(cursor.getString(0));
                // The state column, not the value stored in body, sets status, so a state written
                // later by insert() takes effect.
                message.setStatus(cursor.getInt(1));
                // With no label row the unread count keeps its default from new MessageInfo().
                if (!cursor.isNull(2)) {
                    message.setUnreadCount(cursor.getInt(2));
                }
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private static String toJson(MessageInfo message) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields()) {
                // Keys are the Java field names, so renaming a MessageInfo field means rows
                // already stored lose that value when read back. A null String is not put, so the
                // key is left out.
                json.put(field.getName(), field.get(message));
            }
        } catch (Exception e) {
            // A JSONException, for example from a NaN double, ends the loop; the fields already
            // put are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    private static MessageInfo fromJson(String body) {
        MessageInfo message = new MessageInfo();
        try {
            JSONObject json = new JSONObject(body);
            for (Field field : fields()) {
                // Missing and null keys keep the defaults of new MessageInfo().
                if (json.isNull(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(message, json.getInt(field.getName()));
                } else if (type == long.class) {
                    field.setLong(message, json.getLong(field.getName()));
                } else if (type == double.class) {
                    field.setDouble(message, json.getDouble(field.getName()));
                } else if (type == boolean.class) {
                    field.setBoolean(message, json.getBoolean(field.getName()));
                } else {
                    field.set(message, json.getString(field.getName()));
                }
            }
        } catch (Exception e) {
            // A malformed body gives a partly filled message rather than an exception to the
            // caller.
            e.printStackTrace();
        }
        return message;
    }

    /** The MessageInfo fields that a row keeps: its numbers, flags and texts. */
    private static List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields covers only MessageInfo itself, not its superclasses; the list is
        // rebuilt on every call.
        for (Field field : MessageInfo.class.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive() || type == String.class)) {
                // Lets private fields be read and written through reflection.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
