package com.c.a;

import android.content.Context;

/**
 * Stand-in for an outside page-tracking hook (stubs/libs) that the screens call on pause (a) and
 * resume (b); it records nothing.
 */
public class b_2 {
    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
