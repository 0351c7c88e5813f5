package com.ralnozo.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's screens: it tracks which are open and whether the screen is on. The utils extend it
 * for its toast, which may be asked for from any thread.
 */
public class BaseActivity extends Activity {
    private static final List<Activity> openActivities = new ArrayList<>();
    public static boolean isScreenOn = true;
    /** A call screen changed the conversation list, which is to be redrawn. */
    public static boolean isRefresh = false;

    public static void showToastOnActivity(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isExistActivity(Class<?> type) {
        synchronized (openActivities) {
            for (Activity activity : openActivities) {
                if (activity.getClass() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (openActivities) {
            openActivities.add(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScreenOn = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    }

    @Override
    protected void onDestroy() {
        synchronized (openActivities) {
            openActivities.remove(this);
        }
        super.onDestroy();
    }
}
