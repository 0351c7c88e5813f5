package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the map SDK's start (stubs/libs): the location client needs no set-up.
 */
public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
