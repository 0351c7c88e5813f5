/*
 * Runs a two-step login against the IM server and keeps the outcome in static fields and local
 * stores. init reads APP_ID, APP_TOKEN and COMPANY_NAME from manifest meta-data, then
 * requestCertification sends a signed GET. On result code "0000", handleCertResponse stores the
 * returned URL in Defaults.loginUrl, and fetchAppInfo requests ImApi's login URL.
 * handleAuthResponse turns that reply into a saved UserInfo and PushConfig before PushService
 * starts. restoreSession and startSession skip the network and reuse the saved PushConfig; the
 * listener from setCallback is called without a null check, so it must be set before init.
 */
package com.ralnozo.sdkjar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.http.Defaults;
import com.ralnozo.sdkjar.http.ResultCallback;
import com.ralnozo.sdkjar.http.SimpleGetTask;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAuthenticator
{
    /**
     * Each call to init, restoreSession or startSession overwrites this, and all later toasts and
     * store writes use the most recent context.
     */
    public static Context appContext;
    public static UserInfoListener callback;
    private static String appId;
    private static String appToken;
    private static String userName;

    /**
     * This is the second login step: it uses the appId, appToken and userName kept by init, and
     * its reply goes to handleAuthResponse.
     */
    private static void fetchAppInfo()
    {
        String url = ImApi.getLoginUrl(appId,
                appToken, userName);

        SimpleGetTask simpleGetTask = new SimpleGetTask(new ResultCallback()
        {
            @Override
            public void onResult(String response)
            {
                handleAuthResponse(response);
            }
        });

        simpleGetTask.execute(url);
    }

    /**
     * Returns without starting anything when the saved config has no user id; otherwise the saved
     * login URL is put back into Defaults.loginUrl before PushService.start.
     */
    public static void restoreSession(Context context)
    {
        appContext = context;
        PushConfig config = SocketStore.loadSocketConfig(appContext);
        if (TextUtils.isEmpty(config.getUserId()))
            return;
        Defaults.loginUrl = config.getLoginUrl();
        PushService.start(appContext, config);
    }

    /**
     * Failures in the meta-data lookup, such as a null metaData bundle causing a
     * NullPointerException, are printed and swallowed, so init returns nothing to the caller;
     * results arrive only through the listener or a toast.
     */
    public static void init(Context context, String loginName)
    {
        try
        {
            appContext = context;
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("APP_ID");
            String appToken = appInfo.metaData.getString("APP_TOKEN");
            String companyName = appInfo.metaData.getString("COMPANY_NAME");

            // All four values are required; if any is empty, init stops here with a toast and does
            // not call the listener's onFailure.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appToken) || TextUtils.isEmpty(loginName) || TextUtils.isEmpty(companyName))
            {
                Toast.makeText(appContext, "", Toast.LENGTH_SHORT).show();
                return;
            }

            // These fields are written only after validation, so a rejected init leaves any
            // earlier values in place.
            SdkAuthenticator.appId = appId;
            SdkAuthenticator.appToken = appToken;
            SdkAuthenticator.userName = loginName;

            requestCertification(companyName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setCallback(UserInfoListener ui)
    {
        callback = ui;
    }

    private static void saveUserInfo(JSONObject user)
    {
        UserInfo userInfo = new UserInfo();
        try
        {
            userInfo.setGender(user.getInt("Gender"));
            userInfo.setHeadImg(user.getString("HeadImg"));
            userInfo.setUserId(user.getString(""));
            userInfo.setNickname(user.getString("NickName"));
            userInfo.setRemark(user.getString("Remark"));
            userInfo.setSignature(user.getString("Signature"));
            userInfo.setLoginName(user.getString("Account"));
            userInfo.setToken(user.getString("Token"));
            userInfo.setSocketToken(user.getString("Token"));
            userInfo.setIdentityAdmin(user.getBoolean("IdentityAdmin"));
            userInfo.setCompanyId(user.getString("App_item_ID"));
            userInfo.setVCount(user.getInt("AppVideoCount"));

            // The listener receives the user before LoginStore.saveUser runs, so code in
            // onUserInfo that reads LoginStore may still get the previous user. A missing key
            // throws before this line, so the user is neither reported nor saved.
            callback.onUserInfo(userInfo);
            LoginStore.saveUser(appContext, userInfo);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works like restoreSession, except that the config goes to PushService.applyConfig instead of
     * PushService.start.
     */
    public static void startSession(Context context)
    {
        appContext = context;
        PushConfig config = SocketStore.loadSocketConfig(appContext);
        if (TextUtils.isEmpty(config.getUserId()))
            return;
        Defaults.loginUrl = config.getLoginUrl();
        PushService.applyConfig(config);
    }

    /**
     * Defaults.loginUrl is read here, after handleCertResponse has set it, so the saved config
     * carries the certified URL that restoreSession and startSession restore later. Message sync
     * is always saved as off, and the config is saved before PushService starts.
     */
    private static void saveConfig(JSONObject appItem)
    {
        PushConfig config = new PushConfig();
        try
        {
            config.setPort(appItem.getInt("SDKApiPort"));
            config.setHost(appItem.getString("SDKApiSocket"));
            config.setAppItemId(appItem.getString("App_item_ID"));
            config.setUserId(appItem.getString(""));
            config.setToken(appItem.getString("Token"));
            config.setApiUrl(appItem.getString("SDKApiUrl"));
            config.setLoginUrl(Defaults.loginUrl);
            config.setMessageSyncEnabled(false);

            SocketStore.saveSocketConfig(appContext, config);
            PushService.start(appContext, config);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static void requestCertification(String companyName)
    {
        try
        {
            // Example: companyName "acme", appId "a1", appToken "t9" and time 1000 produce the MD5
            // of "acmea1t91000", which is sent together with timestamp=1000.
            long currentTime = System.currentTimeMillis();
            String signStr = SdkUtils.md5(
                companyName + appId + appToken + currentTime
            );

            // the system property "im.server" points certification and registration at another server
            String url = System.getProperty("im.server", "https://api.example") + "/im-sdk/auth/certification?" +
                    "username=" + companyName +
                    "&appid=" + appId +
                    "&apptoken=" + appToken +
                    "&sign=" + signStr +
                    "&timestamp=" + currentTime;

            SimpleGetTask simpleGetTask = new SimpleGetTask(new ResultCallback()
            {
                @Override
                public void onResult(String response)
                {
                    handleCertResponse(response);
                }
            });

            simpleGetTask.execute(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * AuthStore keeps appId only for code "0000"; an empty reply or any other code clears it. Only
     * the empty reply reaches onFailure, while a coded failure shows code_describe in a toast.
     * saveUserInfo runs before saveConfig, so the listener learns of the user before the push
     * service starts.
     */
    private static void handleAuthResponse(String apiResult)
    {
        if (TextUtils.isEmpty(apiResult))
        {
            AuthStore.setAppId(appContext, "");
            callback.onFailure("");
            return;
        }
        try
        {
            JSONObject jsonObject = new JSONObject(apiResult);
            JSONObject code = jsonObject.getJSONObject("code");
            if (TextUtils.equals(code.getString("result_code"), "0000"))
            {
                JSONObject result = jsonObject.getJSONObject("result");
                saveUserInfo(result);
                saveConfig(result);
                AuthStore.setAppId(appContext, appId);
            }
            else
            {
                AuthStore.setAppId(appContext, "");
                String codeDescribe = code.getString("code_describe");
                Toast.makeText(appContext, codeDescribe, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Mirrors handleAuthResponse, but on success the result is a plain string. It must be stored
     * in Defaults.loginUrl before fetchAppInfo runs, so that saveConfig, reached from that reply,
     * persists it.
     */
    private static void handleCertResponse(String apiResult)
    {
        if (TextUtils.isEmpty(apiResult))
        {
            AuthStore.setAppId(appContext, "");
            callback.onFailure("");
            return;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(apiResult);
            JSONObject code = jsonObject.getJSONObject("code");

            if (TextUtils.equals(code.getString("result_code"), "0000"))
            {
                String apiUrl = jsonObject.getString("result");
                Defaults.loginUrl = apiUrl;
                fetchAppInfo();
            }
            else
            {
                AuthStore.setAppId(appContext, "");
                String codeDescribe = code.getString("code_describe");
                Toast.makeText(appContext, codeDescribe, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }
}
