/*
 * Holds one public, mutable static login URL, which starts empty.
 */
package com.ralnozo.sdkjar.http;

public class Defaults {
    public static String loginUrl = "";
}
