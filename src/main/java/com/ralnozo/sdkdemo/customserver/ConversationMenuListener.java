/*
 * Callbacks through which a conversation long-press menu reports a delete or a pin change.
 */
package com.ralnozo.sdkdemo.customserver;

public interface ConversationMenuListener {

    void onDelete();

    void onSetTop(boolean setTop);

}
