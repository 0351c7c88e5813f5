package com.ralnozo.sdkjar.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static PrefsStore instance;
    private static Context context;

    @SuppressLint("WrongConstant")
    public PrefsStore(String shardName) {
        this.prefs = context.getSharedPreferences(shardName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * 获取实例，名称为空时返回上一次的实例
     *
     * @param context
     * @param shardName
     * @return
     */
    public static PrefsStore getInstance(Context context, String shardName) {
        PrefsStore.context = context;

        if (!shardName.isEmpty()) {
            instance = new PrefsStore(shardName);
        }
        return instance;
    }

    /**
     * 读取 prefs 的 String 数值
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        if (key.isEmpty()) {
            return null;
        } else {
            return prefs.getString(key, "");
        }
    }

    /**
     * 写入 prefs 的 int 数值
     * @param key
     * @param value
     */
    public void putInt(String key, int value) {
        if (!key.isEmpty()) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * 写入 prefs 的 String 数值
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        if (!key.isEmpty()) {
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * 写入 prefs 的 Boolean 数值
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        if (!key.isEmpty()) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * 读取 prefs 的 Boolean 数值
     * @param key
     * @return
     */
    public boolean getBoolean(String key) {
        return !key.isEmpty() ? prefs.getBoolean(key, false):false;
    }
}
