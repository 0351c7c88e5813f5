/*
 * Receives the reply text of a background request on the main thread.
 */
package com.ralnozo.sdkjar.http;

public interface ResultCallback {
    public void onResult(String result);
}
