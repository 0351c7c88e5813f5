package com.ralnozo.sdkjar.push;

import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;

/**
 * 推送回调
 */
public interface PushListener {
	
	/**
	 * 普通通知
	 */
    public void onPushMessage(PushMessage message);
    
    /**
     * 事件通知
     */
    public void onPushEvent(PushEvent event);
    
    /**
	 * 文本通知
	 */
    public void onPushText(String text);
    
}
