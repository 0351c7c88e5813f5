/*
 * Listener taking a MessageInfo, a no-argument onSent signal, and an exit status string.
 */
package com.ralnozo.sdkjar.im;

import com.ralnozo.sdkjar.data.MessageInfo;

public interface ChatCallback {
    void callback(MessageInfo msg);
    void onSent();
    void exit(String statusCode);
}
