/*
 * Stores a push connection's PushConfig (port, host, app item id, user id, token, API and login
 * URLs and message sync flag) in the private "socket" preferences file. Some keys are named
 * differently from the PushConfig properties they hold: "post" holds the port, "companyId" the app
 * item id, "id" the user id and "needParse" the sync flag. clearSocketConfig overwrites every key
 * with an empty value. After that, loadSocketConfig returns a default PushConfig, because the
 * stored id is empty.
 */
package com.ralnozo.sdkjar.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.sdkjar.push.model.PushConfig;

public class SocketStore
{
    /**
     * Only clearSocketConfig assigns this field. The other two methods each declare a local or
     * parameter with the same name, so neither of them reads or writes it.
     */
    private static PushConfig socketConfig = new PushConfig();

    public static void clearSocketConfig(Context context)
    {
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Keys are overwritten with empty values rather than removed. The empty id alone is
            // enough to make loadSocketConfig skip all the rest.
            editor.putInt("post", 0);
            editor.putString("host", "");
            editor.putString("companyId", "");
            editor.putString("id", "");
            editor.putString("token", "");

            editor.putString("url", "");
            editor.putString("loginUrl", "");
            editor.putBoolean("needParse", false);

            editor.commit();

            socketConfig = new PushConfig();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void saveSocketConfig(Context context, PushConfig socketConfig)
    {
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("post", socketConfig.getPort());
            editor.putString("host", socketConfig.getHost());
            editor.putString("companyId", socketConfig.getAppItemId());
            editor.putString("id", socketConfig.getUserId());
            editor.putString("token", socketConfig.getToken());

            editor.putString("url", socketConfig.getApiUrl());
            editor.putString("loginUrl", socketConfig.getLoginUrl());
            editor.putBoolean("needParse", socketConfig.isMessageSyncEnabled());

            // commit writes before returning. An exception here is printed, and the caller is not
            // told of it.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static PushConfig loadSocketConfig(Context context)
    {
        // A new PushConfig is made on every call, and this local hides the static field of the
        // same name.
        PushConfig socketConfig = new PushConfig();
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("socket", Context.MODE_PRIVATE);

            int post = preferences.getInt("post", 0);
            String host = preferences.getString("host", "");
            String companyId = preferences.getString("companyId", "");
            String id = preferences.getString("id", "");
            String token = preferences.getString("token", "");

            String url = preferences.getString("url", "");
            String loginUrl = preferences.getString("loginUrl", "");
            boolean needParse = preferences.getBoolean("needParse", false);

            // The id decides whether anything is restored. With an empty id, every other stored
            // value is skipped and the defaults of a new PushConfig are returned, even if host or
            // port were saved.
            if (!TextUtils.isEmpty(id))
            {
                socketConfig.setPort(post);
                socketConfig.setHost(host);
                socketConfig.setUserId(id);
                socketConfig.setToken(token);
                socketConfig.setAppItemId(companyId);

                socketConfig.setApiUrl(url);
                socketConfig.setLoginUrl(loginUrl);
                socketConfig.setMessageSyncEnabled(needParse);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return socketConfig;
    }

}
