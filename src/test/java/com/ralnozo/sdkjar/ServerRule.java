package com.ralnozo.sdkjar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.http.HttpClientHelper;
import com.ralnozo.sdkjar.http.NameValuePair;
import com.ralnozo.sdkjar.http.PostListTask;
import com.ralnozo.sdkjar.im.ImApi;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import imserver.ImServer;

/**
 * Starts the server replacement on a free port for one test, with the app configured in the
 * manifest, and points the app at it.
 */
public class ServerRule extends ExternalResource {
    public static final String APP_ID = "demoapp01";
    public static final String APP_TOKEN = "demotoken01";
    public static final String COMPANY = "democompany";

    public ImServer server;
    private ServiceController<PushService> service;

    public ServerRule() {
        this(APP_TOKEN);
    }

    public ServerRule(String appToken) {
        server = new ImServer(APP_ID, appToken, COMPANY);
    }

    @Override
    protected void before() throws Throwable {
        // a phone's storage is there, so the app keeps its files in the test's own folder
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        System.setProperty("im.server", "http://127.0.0.1:" + server.start(0));
    }

    @Override
    protected void after() {
        com.ralnozo.sdkdemo.AppDriver.closeAll();
        // the server goes first, and the app's worker threads end, so that no answer still on its
        // way refills the caches after the log-out
        server.stop();
        if (service != null) {
            service.destroy();
        }
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+") && t != Thread.currentThread()), 5000);
        // the app's own log-out: it forgets the account and the static caches that outlive a test
        com.ralnozo.sdkdemo.bll.BaseActivity.logout(app());
        // the crash handler that the login screen installed, which ends the process, goes with the
        // test, so that a late thread of it can't end the whole run
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for up to twenty seconds. */
    public static void await(BooleanSupplier condition) {
        assertTrue("timed out", waitFor(condition, 20000));
    }

    /** Runs the main looper until the condition holds or the time is up; says whether it holds. */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Registers an account the way the registration screen's request does; returns the answer. */
    public String register(String account, String pwd) {
        long timestamp = System.currentTimeMillis();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("phone", account));
        params.add(new NameValuePair("pwd", pwd));
        params.add(new NameValuePair("username", COMPANY));
        params.add(new NameValuePair("appid", APP_ID));
        params.add(new NameValuePair("apptoken", APP_TOKEN));
        params.add(new NameValuePair("timestamp", "" + timestamp));
        params.add(new NameValuePair("sign", SdkUtils.md5(COMPANY + APP_ID + APP_TOKEN + timestamp)));
        final String[] answer = new String[1];
        new PostListTask(result -> answer[0] = result).execute(ImApi.getRegistrationUrl(), params);
        await(() -> answer[0] != null);
        return answer[0];
    }

    /** Registers an account and returns its user id. */
    public String registerUser(String account) {
        try {
            return new org.json.JSONObject(register(account, "secret")).getString("result");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the account in through the app's own path and runs its push service. */
    public UserInfo logIn(String account) {
        final UserInfo[] user = new UserInfo[1];
        SdkAuthenticator.setCallback(new UserInfoListener() {
            @Override
            public void onUserInfo(UserInfo info) {
                user[0] = info;
            }

            @Override
            public void onFailure(String failure) {
            }
        });
        SdkAuthenticator.init(app(), account);
        await(() -> user[0] != null && !AuthStore.getAppId(app()).isEmpty());
        runStartedService();
        await(() -> server.isOnline(user[0].getUserId()));
        return user[0];
    }

    /** Makes two users friends, each asking for the other. */
    public static void befriend(String a, String b) {
        String base = System.getProperty("im.server");
        HttpClientHelper.get(base + "/im-sdk/admin/ApplyFriend?userid=" + a + "&friendid=" + b);
        HttpClientHelper.get(base + "/im-sdk/admin/ApplyFriend?userid=" + b + "&friendid=" + a);
    }

    /** Makes a group the way the group screen's request does; returns its id. */
    public static String createGroup(String owner, String memberIds) throws Exception {
        return new org.json.JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/CreateGroup?userid="
                + owner + "&memberIds=" + memberIds)).getJSONObject("result").getJSONObject("options").getString("id");
    }

    /** Destroys the push service once the app has asked Android to stop it. */
    public void awaitServiceStopped() {
        await(() -> shadowOf(app()).getNextStoppedService() != null);
        service.destroy();
        service = null;
    }

    /** Runs the push service that the app asked Android to start. */
    public void runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("no service started", intent != null);
        service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    }
}
