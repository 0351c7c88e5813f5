/*
 * Keeps assistant messages in one static in-memory list and stores it for each account as a JSON
 * array string in SharedPreferences. saveAssistants writes the whole list, and loadAssistants
 * rebuilds it from the same keys, so the two methods must change together.
 */
package com.ralnozo.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.AssistantMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistantCache {

    /**
     * getAssistants returns this list object itself. loadAssistants assigns a new list, so
     * references taken earlier stop following the cache.
     */
    private static List<AssistantMessage> assistants = new ArrayList<>();

    public static List<AssistantMessage> getAssistants(){
        return assistants;
    }

    public static void addAssistant(AssistantMessage message){
        assistants.add(message);
    }

    /**
     * Overwrites any earlier save with the whole list. If any step throws, the catch prints it and
     * nothing is written, because the commit comes last.
     */
    public static void saveAssistants(Context context) {
        try {
            JSONArray array = new JSONArray();

            for(AssistantMessage message : assistants){
                JSONObject object = new JSONObject();
                // With org.json, put with a null value removes the key, so a null field is saved
                // as an absent key. loadAssistants then throws on any key it reads with getString
                // or getInt.
                object.put("id", message.getId());
                object.put("count", message.getCount());
                object.put("content", message.getContent());
                object.put("userids", message.getUserIds());
                object.put("nicknames", message.getNicknames());
                object.put("date",message.getDate());
                object.put("timeStamp", message.getTimeStamp());
                object.put("serverImageUrl", message.getServerImageUrl());
                object.put("localImageUIrl", message.getLocalImageUrl());
                object.put("serverVoiceUrl", message.getServerVoiceUrl());
                object.put("localVoiceUrl", message.getLocalVoiceUrl());
                object.put("serviceImageOriginalURL", message.getServiceImageOriginalUrl());
                object.put("localImageOriginalURL", message.getLocalImageOriginalUrl());
                object.put("seconds", message.getSeconds());
                array.put(object);
            }

            String str = array.toString();
            // The file name ends in the current account's user id, so each account keeps its own
            // list, and loading reads only the active account's data.
            SharedPreferences pref = context.getSharedPreferences("group_assistant" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("group_assistant", str);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAssistants(Context context) {

        try {
            SharedPreferences pref = context.getSharedPreferences("group_assistant" + AccountManager.getInstance().getUserId(), Context.MODE_PRIVATE);
            // An empty default means nothing was saved, and the list is then left alone.
            String str = pref.getString("group_assistant", "");
            if (!TextUtils.isEmpty(str)) {
                List<AssistantMessage> list = new ArrayList<>();
                JSONArray array = new JSONArray(str);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AssistantMessage message = new AssistantMessage();
                    message.setContent(object.getString("content"));
                    message.setCount(object.getInt("count"));
                    message.setDate(object.getString("date"));
                    // timeStamp and the two original-URL keys use opt methods, which give 0 or an
                    // empty string when absent. Every other key is required, and one missing key
                    // aborts the whole load through the catch.
                    message.setTimeStamp(object.optLong("timeStamp"));
                    message.setId(object.getString("id"));
                    message.setNicknames(object.getString("nicknames"));
                    message.setUserIds(object.getString("userids"));
                    message.setServerImageUrl(object.getString("serverImageUrl"));
                    message.setLocalImageUrl(object.getString("localImageUIrl"));
                    message.setServerVoiceUrl(object.getString("serverVoiceUrl"));
                    message.setLocalVoiceUrl(object.getString("localVoiceUrl"));
                    message.setSeconds(object.getInt("seconds"));
                    message.setLocalImageOriginalUrl(object.optString("localImageOriginalURL"));
                    message.setServiceImageOriginalUrl(object.optString("serviceImageOriginalURL"));
                    list.add(message);
                }
                // The cache changes only on a non-empty result. An empty saved array or a failure
                // partway keeps the current list.
                if(list.size() > 0) assistants = list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
