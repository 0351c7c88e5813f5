/*
 * Receives upload progress as a percentage, together with the absolute path of the file being
 * sent.
 */
package com.ralnozo.sdkjar.http;

public interface ProgressCallback {
    public void onProgress(long progress, String file);
}
