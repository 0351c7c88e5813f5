/*
 * Reads and writes one appId string in the private "auth" preferences file. getAppId returns an
 * empty string until setAppId has stored a value.
 */
package com.ralnozo.sdkjar.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthStore
{
    public static String getAppId(Context context)
    {
        String appId = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("appId", "");
        return appId;
    }

    public static void setAppId(Context context, String appId)
    {
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("appId", appId);

            // commit writes before returning. Any exception is printed, and the value may not be
            // saved.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
