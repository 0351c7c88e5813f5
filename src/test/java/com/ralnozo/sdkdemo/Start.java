/*
 * Launches the app's splash screen under Robolectric with ServerRule running, then follows the
 * intent it starts to Login. Each screen is printed with its class, its Application class and its
 * visible texts. collect walks the decor view depth first, so the printed order follows the view
 * tree.
 */
package com.ralnozo.sdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.sdkdemo.accounts.Load;
import com.ralnozo.sdkjar.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app in Robolectric, its host here, against the server replacement.
 * IMApplication comes from the manifest, the launcher screen starts, and the screen it leads to
 * is shown as text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void start() {
        show(AppDriver.launch(Load.class));
        // Launching Login from the caught intent hands the screen the same extras that the splash
        // gave it.
        Intent next = AppDriver.awaitStarted(com.ralnozo.sdkdemo.accounts.Login.class);
        show(AppDriver.launch(com.ralnozo.sdkdemo.accounts.Login.class, next));
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + " (" + screen.getApplication().getClass().getSimpleName() + ")" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree, because this return
        // comes before the child loop.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText extends TextView, so it must be tested first. It prints its hint and text in
        // brackets even when empty, e.g. "[hint: ]".
        if (view instanceof EditText) {
            texts.append("\n  [").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
