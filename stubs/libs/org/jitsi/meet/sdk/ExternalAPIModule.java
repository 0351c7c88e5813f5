package org.jitsi.meet.sdk;

/**
 * Stand-in for the video meeting SDK's module (stubs/libs): the name of the app's class that the
 * meeting reports its member count to.
 */
public class ExternalAPIModule {
    public static String className;
}
