package com.ralnozo.sdk.cache;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdkjar.data.MessageInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes the message that a send shows at once: the account's own, in flight, dated now, and
 * unread by the group's other members or by the one receiver.
 */
public class MessageFactory {
    public static MessageInfo createMessage(boolean isGroup, GroupInfo group) {
        MessageInfo message = new MessageInfo();
        message.setEnabled(true);
        message.setVisible(true);
        message.setSendState(1);
        message.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        message.setTimestamp(System.currentTimeMillis());
        message.setSenderId(AccountManager.getUserId());
        message.setUnreadCount(isGroup && group != null ? group.getMembers().size() - 1 : 1);
        return message;
    }
}
