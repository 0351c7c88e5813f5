package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.selectphoto.activity.AlbumActivity;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user would: starts screens the way Android would and follows the screens
 * they open.
 */
public final class AppDriver {
    private AppDriver() {
    }

    private static final List<ActivityController<?>> open = new ArrayList<>();

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** Ends the screens that a test opened, as Android does when the app's task goes away. */
    public static void closeAll() {
        for (ActivityController<?> controller : open) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        open.clear();
    }

    public static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(ServerRule.app(), screen));
    }

    /** Waits for the app to start the screen and returns the intent that starts it. */
    public static Intent awaitStarted(Class<? extends Activity> screen) {
        final Intent[] found = new Intent[1];
        ServerRule.await(() -> {
            for (Intent next; (next = shadowOf(ServerRule.app()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** The intent that opens the chat with a user or group, as the app's own screens start it. */
    public static Intent chat(String id, String title, boolean group) {
        return new Intent(ServerRule.app(), CustomServiceListDetail.class)
                .putExtra("userid", Integer.parseInt(id)).putExtra("toNickName", title).putExtra("isGroupChat", group);
    }

    /** Logs the account in on the login screen and opens the main screen it leads to. */
    public static MainActivity logIn(ServerRule server, String account) {
        com.ralnozo.sdkdemo.accounts.Login login = launch(com.ralnozo.sdkdemo.accounts.Login.class);
        type(login, R.id.login_name_edittext, account);
        type(login, R.id.login_pwd_edittext, "secret");
        login.findViewById(R.id.login_btn).performClick();
        awaitStarted(MainActivity.class);
        server.runStartedService();
        MainActivity main = launch(MainActivity.class);
        // the main screen's first fetch of the friends and sync of the groups
        ServerRule.await(() -> !com.ralnozo.sdk.cache.GroupCache.groupsStale && !com.ralnozo.sdk.cache.ChatHelper.friendsStale);
        return main;
    }

    /** Takes a photo in the chat's album, as the camera hands one back, and sends it. */
    public static void sendPhoto(CustomServiceListDetail chat) {
        chat.findViewById(R.id.custom_service_detail_bottom_photo_image).performClick();
        Intent albumIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        AlbumActivity album = launch(AlbumActivity.class, albumIntent);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        Intent camera = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(album).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(chat).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    /** The phone's GPS reports the position now; location use is granted first. */
    public static void gpsFix(double latitude, double longitude) {
        shadowOf(ServerRule.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ServerRule.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps the row of the user in a pick list. */
    public static void choose(ListView list, String userId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (userId.equals(((UserInfo) list.getAdapter().getItem(i)).getUserId())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Chooses the user in a pick list, whose confirm key stays disabled until then, and confirms. */
    public static void pick(Activity list, String userId) {
        View confirm = list.findViewById(R.id.group_select_confirm_textview);
        assertFalse(confirm.isEnabled());
        choose((ListView) list.findViewById(R.id.contact_list), userId);
        confirm.performClick();
    }

    public static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }
}
