package com.ralnozo.sdkjar.im;

import com.ralnozo.sdkjar.data.MessageInfo;

public interface ChatCallback {
    void callback(MessageInfo msg);
    void callback2();
    void exit(String statusCode);
}
