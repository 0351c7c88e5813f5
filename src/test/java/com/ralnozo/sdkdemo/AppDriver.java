package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralnozo.sdkjar.ServerRule;

import org.robolectric.Robolectric;

/**
 * Drives the app as a user would: starts screens the way Android would and follows the screens
 * they open.
 */
public final class AppDriver {
    private AppDriver() {
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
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

    public static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }
}
