/*
 * Writes request traces to Android logcat under the tag "request" while the enabled flag is true.
 * logResult uses error level for an empty result and warn level otherwise. logRequestParams always
 * uses warn level and lists every form name and value before the time and result. Exceptions
 * raised while logging, such as from a null list, are printed and not rethrown.
 */
package com.ralnozo.sdkjar.http;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class RequestLogger {
    /**
     * Public and mutable; setting it to false silences both methods.
     */
    public static boolean enabled = true;

    public static void logResult( String url, long requestTime, String result ) {
        try {
            if ( enabled ) {
                String text = "\nurl=" + url + "\n" + "requestTime=" + requestTime + "\n" + "result=" + result;

                if ( TextUtils.isEmpty( result ) ) {
                    Log.e( "request", text );
                } else {
                    Log.w( "request", text );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logRequestParams( String url, List<NameValuePair> list, long requestTime, String result ) {
        try {
            if ( enabled ) {
                String text = "\nurl=" + url;

                for ( int j = 0; j < list.size(); j++ ) {
                    NameValuePair nameValuePair = list.get( j );
                    text += "\n" + nameValuePair.getName() + "=" + nameValuePair.getValue();
                }

                text = text + "\n" + "requestTime=" + requestTime + "\n" + "result=" + result;

                Log.w( "request", text );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
