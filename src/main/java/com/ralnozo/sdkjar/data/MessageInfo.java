/*
 * Models one chat message as a set of fields with getters and setters, some of which enforce
 * rules. Names lose their spaces, an empty date is ignored, unread counts are floored at 0, and
 * the send state is forced to 3 while the message is disabled. copy and clone rebuild a message
 * through those same setters. containsKeyword searches several text fields, setFilePath splits a
 * path into the owner and ownerId fields, and getReadText turns unreadCount into display text.
 */
package com.ralnozo.sdkjar.data;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.List;

/**
 * Message record whose string fields start as empty strings, except senderId, date, cover,
 * thumbUrl, tag and sender, which start as null.
 */
public class MessageInfo
{
    private String sourceId = "";
    /**
     * Starts false, so every setSendState call stores 3 until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private boolean visible = true;
    private boolean open = true;

    private String fileSuffix = "";
    private String fileName = "";
    private String content = "";
    private String url = "";
    private String imageUrl = "";
    private String link = "";
    private String name = "";
    private String time = "";
    private String extra = "";
    private String version = "";
    private String hint = "";
    private double latitude = 0;
    private double longitude = 0;
    private String location = "";
    private String address = "";
    private String city = "";
    private String province = "";
    private String country = "";
    private String owner = "";
    private String subtitle = "";
    private String ownerId = "";
    private String label = "";
    private String token = "";
    private String remark = "";
    private String reply = "";
    private int replyCount = 0;
    private boolean pinned = false;
    private long timestamp = 0;
    private String payload = "";
    private String senderId;
    private boolean read = false;
    // the raw push that a pending call notice replays; nothing here keeps one yet
    private String pushData = "";
    /**
     * Starts at -1, a value no setter can restore, because setUnreadCount floors input at 0.
     * getReadText treats -1 and 0 alike.
     */
    private int unreadCount = -1;

    private int type = 1;
    /**
     * Starts at 1 even though enabled starts false. While disabled, setEnabled(false) and
     * setSendState both change it to 3.
     */
    private int sendState = 1;
    private int status = 0;
    private String date;

    private String cover;
    private String thumbUrl;
    private List<UserInfo> users;
    private boolean selected;
    private String tag;
    private String sender;

    public String getPushData()
    {
        return pushData;
    }

    public String getToken()
    {
        return token;
    }

    public void setReply(String reply)
    {
        this.reply = reply;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public void setCover(String cover)
    {
        this.cover = cover;
    }

    public void setThumbUrl(String thumbUrl)
    {
        this.thumbUrl = thumbUrl;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getSendState()
    {
        return sendState;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public boolean isOpen()
    {
        return open;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setName(String name)
    {
        try
        {
            // Only ASCII spaces are removed, so "Tom Lee" is stored as "TomLee". A null name
            // throws here, is caught, and null is stored.
            name = name.replaceAll(" ", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Returns true on the first field that contains the keyword, after spaces are removed from the
     * keyword. A message without a thumbnail is matched on its other fields. Any exception, such
     * as one from a null keyword or field, is caught and the result is false.
     */
    @SuppressLint("DefaultLocale")
    public boolean containsKeyword(String keyword)
    {
        try
        {
            // Spaces are stripped from the keyword, but its case is kept as given.
            keyword = keyword.replaceAll(" ", "");

            if (thumbUrl != null && thumbUrl.contains(keyword))
                return true;

            // This catches a thumbUrl that contains spaces, since the keyword no longer has any.
            if (thumbUrl != null && thumbUrl.replaceAll(" ", "").contains(keyword))
                return true;

            if (name.contains(keyword))
                return true;

            // The upper- and lower-case forms of name only help a keyword that is already all
            // upper or all lower case. Name "Alice" matches "ALI" here and "ali" on the next
            // check, but never "aLi".
            if (name.toUpperCase().contains(keyword))
                return true;

            if (name.toLowerCase().contains(keyword))
                return true;

            // These fields start empty, but any of them set to null throws here. The method then
            // returns false without checking the fields after it.
            if (sourceId.contains(keyword))
                return true;

            if (location.contains(keyword))
                return true;

            if (address.contains(keyword))
                return true;

            if (reply.contains(keyword))
                return true;

            if (ownerId.contains(keyword))
                return true;

            if (owner.contains(keyword))
                return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public String getHint()
    {
        return hint;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getPayload()
    {
        return payload;
    }

    public String getLocation()
    {
        return location;
    }

    public String getAddress()
    {
        return address;
    }

    public int getStatus()
    {
        return status;
    }

    public String getReply()
    {
        return reply;
    }

    public String getCover()
    {
        return cover;
    }

    public String getThumbUrl()
    {
        return thumbUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public String getLink()
    {
        return link;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Builds a copy through the setters, so their rules apply again. Names are stripped of spaces,
     * negative unread counts become 0, and an empty date leaves the copy's date null. Fields
     * not set here (open, token, read, cover, thumbUrl, users, selected, tag) keep their defaults
     * in the copy.
     */
    public MessageInfo copy()
    {
        // The copy is created before the try, so if a setter throws, the partly filled copy is
        // still returned.
        MessageInfo copy = new MessageInfo();

        try
        {
            copy.setSourceId(this.sourceId);
            copy.setOwner(this.owner);
            copy.setOwnerId(this.ownerId);
            copy.setCountry(this.country);
            copy.setSenderId(this.senderId);
            copy.setCity(this.city);
            copy.setFileSuffix(this.fileSuffix);
            copy.setContent(this.content);
            copy.setLabel(this.label);
            copy.setTime(this.time);
            copy.setDate(this.date);
            copy.setTimestamp(this.timestamp);
            copy.setType(this.type);
            copy.setSubtitle(this.subtitle);
            // This call must come before setSendState, which only keeps its value while enabled, so the
            // reverse order would turn every copied send state into 3.
            copy.setEnabled(this.enabled);
            copy.setPinned(this.pinned);
            copy.setVisible(this.visible);
            copy.setReplyCount(this.replyCount);
            copy.setProvince(this.province);
            copy.setExtra(this.extra);
            copy.setImageUrl(this.imageUrl);

            copy.setRemark(this.remark);
            copy.setFileName(this.fileName);
            copy.setLatitude(this.latitude);
            copy.setLongitude(this.longitude);
            copy.setVersion(this.version);
            copy.setHint(this.hint);
            copy.setLocation(this.location);
            copy.setAddress(this.address);
            copy.setStatus(this.status);
            copy.setSendState(this.sendState);
            copy.setReply(this.reply);
            copy.setLink(this.link);
            copy.setUrl(this.url);
            copy.setName(this.name);
            copy.setPayload(this.payload);
            copy.setUnreadCount(this.unreadCount);
            copy.setSender(this.sender);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return copy;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setUnreadCount(int unreadCount)
    {
        // Input of -5 is stored as 0, so a copied or set count is never negative.
        if (unreadCount < 0)
            unreadCount = 0;

        this.unreadCount = unreadCount;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setUsers(List<UserInfo> users)
    {
        this.users = users;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    public boolean isRead()
    {
        return read;
    }

    public String getTag()
    {
        return tag;
    }

    public void setReplyCount(int replyCount)
    {
        this.replyCount = replyCount;
    }

    /**
     * Empty or null input is ignored, so the previous date stays.
     */
    public void setDate(String date)
    {
        if (!TextUtils.isEmpty(date))
            this.date = date;
    }

    // Disabling forces the send state to 3.
    public void setEnabled(boolean enabled)
    {
        // Enabling does not bring back an earlier send state. It stays 3 until setSendState is
        // called again.
        this.enabled = enabled;
        if (!enabled)
            sendState = 3;
    }

    @Override
    public Object clone()
    {
        // Returns copy() instead of calling super.clone, so no Cloneable check applies and the
        // result leaves out the same fields copy does.
        return copy();
    }

    public int getUnreadCount()
    {
        return unreadCount;
    }

    // The given send state only applies while enabled; otherwise it is 3.
    public void setSendState(int sendState)
    {
        if (enabled)
            this.sendState = sendState;
        else
            this.sendState = 3;
    }

    public void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    /**
     * An unreadCount of 0 or below, including the initial -1, gives the all-read text. A count of
     * 3 gives "3人未读".
     */
    public String getReadText()
    {
        if (unreadCount <= 0)
            return "全部已读";
        else
            return unreadCount + "人未读";
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setFileSuffix(String fileSuffix)
    {
        this.fileSuffix = fileSuffix;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public String getSender()
    {
        return sender;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
    }

    public List<UserInfo> getUsers()
    {
        return users;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getDate()
    {
        return date;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public int getType()
    {
        return type;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public String getFileSuffix()
    {
        return fileSuffix;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getContent()
    {
        return content;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    public String getTime()
    {
        return time;
    }

    // Splits the path into its extension (stored via setOwner) and its base name (stored via setOwnerId).
    public void setFilePath(String filePath)
    {
        try
        {
            // The suffix is taken after the last dot anywhere in the path. For
            // "/sdcard/docs/report.final.pdf" it is "pdf"; with no dot it is empty.
            String fileSuffix = filePath.lastIndexOf(".") != -1 ? filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()) : "";

            // Takes the text after the last slash, or the whole path when there is none, here
            // "report.final.pdf".
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

            // Only the last extension is dropped, giving "report.final". A null path throws on the
            // first step, is caught, and neither field changes.
            fileName = fileName.lastIndexOf(".") != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

            // containsKeyword also searches owner and ownerId, so after this call the file's base
            // name and extension can be found by keyword.
            setOwner(fileSuffix);
            setOwnerId(fileName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getExtra()
    {
        return extra;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getReplyCount()
    {
        return replyCount;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getCity()
    {
        return city;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getProvince()
    {
        return province;
    }

    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public String getCountry()
    {
        return country;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
