/*
 * Holds one chat's in-memory state: its target id, title, avatar fields, unread count and a list
 * of MessageInfo. The unread counters ask LoginStore.loadUser for the logged-in user, so a chat
 * whose target id equals that user's id is not counted by incrementUnread or decrementUnread. The
 * message list is read and replaced under the object's lock. trimMessages swaps in a new list
 * rather than shrinking the old one, and matchesSession lets callers find a conversation by target
 * id and chat kind.
 */
package com.ralnozo.sdkjar.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation state that keeps one of two ids. Which one is chosen once, in the constructor, by
 * whether it is a group chat, and decides both setTargetId and getTargetId.
 */
public class Conversation
{
    private int userId;
    private int groupId;
    private boolean group = false;
    private int unreadCount = 0;
    private int type = 1;
    private String title = "";
    private boolean loaded = false;
    private MessageInfo current;

    private boolean refreshing = false;
    private boolean muted = false;
    private boolean hasMore = false;

    /**
     * The field is volatile and its accessors are synchronized. setMessages stores the caller's
     * own list, so later changes the caller makes to that list show up here.
     */
    private volatile List<MessageInfo> messages = new ArrayList<>();
    private String headImagePath = "";
    private String headImg = "";

    public Conversation(boolean group)
    {
        this.group = group;
    }

    public void setUnreadCount(int unreadCount)
    {
        // Negative input becomes 0. Together with the clamp in decrementUnread, this keeps the
        // count at 0 or above.
        if (unreadCount < 0)
            unreadCount = 0;

        this.unreadCount = unreadCount;
    }

    // Only counts messages when the conversation is not with the logged-in user.
    public void incrementUnread(Context context)
    {
        try
        {
            // The target id is turned into a string before the compare, so target 42 and stored
            // user id "42" match and the count is left alone. A null user id throws inside the try
            // and also leaves the count unchanged.
            if (!LoginStore.loadUser(context).getUserId().equals("" + getTargetId()))
                unreadCount++;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setCurrent(MessageInfo current)
    {
        this.current = current;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isMuted()
    {
        return muted;
    }

    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    public synchronized void setMessages(List<MessageInfo> messages)
    {
        this.messages = messages;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean matchesSession(int targetId, boolean group)
    {
        try
        {
            // Both the id and the chat kind must agree. User 7 and group 7 are different sessions,
            // because getTargetId reads a different field for each.
            if (getTargetId() == targetId && group == this.group)
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Writes only the group id of a group chat or else the user id; the other id is left unchanged.
     */
    public void setTargetId(int targetId)
    {
        if (group)
            this.groupId = targetId;
        else
            this.userId = targetId;
    }

    public void decrementUnread(Context context)
    {
        try
        {
            // Uses the same self-chat test as incrementUnread, and a count already at 0 stays at
            // 0.
            if (!LoginStore.loadUser(context).getUserId().equals("" + getTargetId()))
            {
                unreadCount--;

                if (unreadCount < 0)
                    unreadCount = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null input is ignored, so the last non-empty headImagePath is kept.
     */
    public void setHeadImagePath(String headImagePath)
    {
        if (!TextUtils.isEmpty(headImagePath))
            this.headImagePath = headImagePath;
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setHeadImg(String headImg)
    {
        this.headImg = headImg;
    }

    public synchronized List<MessageInfo> getMessages()
    {
        return messages;
    }

    // Keeps only the last 20 messages.
    public synchronized List<MessageInfo> trimMessages()
    {
        try
        {
            List<MessageInfo> tmp = new ArrayList<>();
            int count = 0;

            // The loop walks back from the newest end and inserts each earlier message at the
            // front, so tmp keeps the original order. With 25 messages m0 to m24, the result is m5
            // through m24.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                count++;
                if (count == 1)
                    tmp.add(messages.get(i));
                else
                    tmp.add(0, messages.get(i));

                if (count == 20)
                    break;
            }

            // A new list replaces the field, so a list obtained earlier from getMessages still
            // holds every message.
            messages = tmp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return messages;
    }

    public String getHeadImagePath()
    {
        return headImagePath;
    }

    public String getHeadImg()
    {
        return headImg;
    }

    public int getTargetId()
    {
        // getTargetId is the only reader of the two id fields, and the constructor's group flag
        // decides which one it reads.
        return group ? groupId : userId;
    }

    public MessageInfo getCurrent()
    {
        return current;
    }

    public boolean isGroup()
    {
        return group;
    }

    public boolean isHasMore()
    {
        return hasMore;
    }

    public int getType()
    {
        return type;
    }
}
