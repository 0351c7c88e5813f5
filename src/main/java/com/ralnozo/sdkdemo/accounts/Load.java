/*
 * Splash screen: shows the load layout, waits 2.5 seconds on a worker thread, then opens Login on
 * the UI thread and closes itself.
 */
package com.ralnozo.sdkdemo.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;

public class Load extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load);

        // A launch on top of an existing task just closes this copy, so the splash-to-login
        // sequence runs only when this is the task's root.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        startDelayedLogin();
    }

    private void startDelayedLogin() {
        new Thread(new Runnable() {
            public void run() {
                // 这里会堵塞的
                SystemClock.sleep(2500);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent loginIntent = new Intent(Load.this, Login.class);
                        startActivity(loginIntent);
                        finish();
                    }
                });
            }
        }).start();
    }
}
