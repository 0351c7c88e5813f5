package com.vendor.core;

import android.content.Context;

/**
 * Stand-in for an outside hook (stubs/libs) that the crash handler calls before the process
 * exits; it does nothing.
 */
public class ProcessHook {
    public static void onProcessExit(Context context) {
    }
}
