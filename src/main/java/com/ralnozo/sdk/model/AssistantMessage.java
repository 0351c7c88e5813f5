/*
 * Plain data holder for one broadcast from the group assistant. Every string field starts as ""
 * and every number as 0, so a getter returns null only after a setter has stored null. Images keep
 * a server and a local path, plus a server and local pair for the original size; voice keeps a
 * server and a local path with its seconds.
 */
package com.ralnozo.sdk.model;

/**
 * One message that the group assistant sent to several users at once.
 */
public class AssistantMessage {
    private String id = "";
    private int count;
    private String content = "";
    /**
     * The recipients' ids and nicknames are each held as one string; this class neither splits
     * them nor checks them against count.
     */
    private String userIds = "";
    private String nicknames = "";
    private String date = "";
    /**
     * timeStamp and date are set separately, and nothing here keeps them consistent.
     */
    private long timeStamp;
    private String serverImageUrl = "";
    private String localImageUrl = "";
    private String serverVoiceUrl = "";
    private String localVoiceUrl = "";
    private String serviceImageOriginalUrl = "";
    private String localImageOriginalUrl = "";
    private int seconds;

    /**
     * Each setter stores its value as given, with no checks.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserIds() { return userIds; }
    public void setUserIds(String userIds) { this.userIds = userIds; }
    public String getNicknames() { return nicknames; }
    public void setNicknames(String nicknames) { this.nicknames = nicknames; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public String getServerImageUrl() { return serverImageUrl; }
    public void setServerImageUrl(String serverImageUrl) { this.serverImageUrl = serverImageUrl; }
    public String getLocalImageUrl() { return localImageUrl; }
    public void setLocalImageUrl(String localImageUrl) { this.localImageUrl = localImageUrl; }
    public String getServerVoiceUrl() { return serverVoiceUrl; }
    public void setServerVoiceUrl(String serverVoiceUrl) { this.serverVoiceUrl = serverVoiceUrl; }
    public String getLocalVoiceUrl() { return localVoiceUrl; }
    public void setLocalVoiceUrl(String localVoiceUrl) { this.localVoiceUrl = localVoiceUrl; }
    public String getServiceImageOriginalUrl() { return serviceImageOriginalUrl; }
    public void setServiceImageOriginalUrl(String serviceImageOriginalUrl) { this.serviceImageOriginalUrl = serviceImageOriginalUrl; }
    public String getLocalImageOriginalUrl() { return localImageOriginalUrl; }
    public void setLocalImageOriginalUrl(String localImageOriginalUrl) { this.localImageOriginalUrl = localImageOriginalUrl; }
    public int getSeconds() { return seconds; }
    public void setSeconds(int seconds) { this.seconds = seconds; }
}
