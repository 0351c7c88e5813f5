package com.ralnozo.sdkjar.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation state that keeps one of two ids. Which one is chosen once, in the constructor, by
 * useSecondary and decides both setSelectedId and getSelectedId.
 */
public class Conversation
{
    private int primaryId;
    private int secondaryId;
    private boolean useSecondary = false;
    private int unreadCount = 0;
    private int page = 1;
    private String title = "";
    private boolean loaded = false;
    private MessageInfo current;

    private boolean refreshing = false;
    private boolean muted = false;
    private boolean hasMore = false;

    /**
     * Volatile, and replaced as a whole by setMessages and trimMessages. Lists returned earlier by
     * getMessages are not changed when the field is replaced.
     */
    private volatile List<MessageInfo> messages = new ArrayList<>();
    private String cursor = "";
    private String token = "";

    public Conversation(boolean useSecondary)
    {
        this.useSecondary = useSecondary;
    }

    public void setUnreadCount(int unreadCount)
    {
        if (unreadCount < 0)
            unreadCount = 0;

        this.unreadCount = unreadCount;
    }

    // Only counts messages when the conversation is not with the logged-in user.
    public void incrementUnread(Context context)
    {
        try
        {
            // The stored user id is compared as a string with the selected id, for example "1024"
            // against 1024. If the stored user has no id, the call throws, the exception is caught
            // and the count stays the same.
            if (!LoginStore.loadUser(context).getUserId().equals("" + getSelectedId()))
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

    /**
     * Matches only when both the id and the primary/secondary choice agree. The same number under
     * the other choice does not match.
     */
    public boolean matchesSession(int targetId, boolean useSecondary)
    {
        try
        {
            if (getSelectedId() == targetId && useSecondary == this.useSecondary)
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
     * Writes only the slot picked by useSecondary; the other id is left unchanged.
     */
    public void setSelectedId(int selectedId)
    {
        if (useSecondary)
            this.secondaryId = selectedId;
        else
            this.primaryId = selectedId;
    }

    public void decrementUnread(Context context)
    {
        try
        {
            // Same own-user check as incrementUnread. The count never goes below 0.
            if (!LoginStore.loadUser(context).getUserId().equals("" + getSelectedId()))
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
     * Empty or null input is ignored, so the last non-empty cursor is kept.
     */
    public void setCursor(String cursor)
    {
        if (!TextUtils.isEmpty(cursor))
            this.cursor = cursor;
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public void setToken(String token)
    {
        this.token = token;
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

            // Walks backwards from the newest message. The first one is appended and each older
            // one is put in front, so the original order is kept. With 25 messages, items 5 to 24
            // remain; with 20 or fewer, all remain.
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

            messages = tmp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return messages;
    }

    public String getCursor()
    {
        return cursor;
    }

    public String getToken()
    {
        return token;
    }

    public int getSelectedId()
    {
        return useSecondary ? secondaryId : primaryId;
    }

    public MessageInfo getCurrent()
    {
        return current;
    }

    public boolean isUseSecondary()
    {
        return useSecondary;
    }

    public boolean isHasMore()
    {
        return hasMore;
    }

    public int getPage()
    {
        return page;
    }
}
