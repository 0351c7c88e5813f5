/*
 * A plain holder filled through one setter per field. Only type, content, from and self have
 * getters here; the other fields can be set but have no accessor in this class. Unset fields keep
 * the Java defaults: null texts, 0 numbers, false flags.
 */
package com.ralnozo.sdkjar.push.model;

/**
 * A chat message that PushService parsed from the server's message JSON, with its type mapped
 * (1 text, 2 image, 3 voice, 4 file, 5 video, 6 notice, 7 location, ...).
 */
public class PushMessage {
    /**
     * Starts false, so a message counts as a single chat unless setGroup(true) is called.
     */
    private boolean group;
    private int type;
    private String content;
    private String picUrl;
    private String voiceUrl;
    /**
     * An int that stays 0 when never set.
     */
    private int duration;
    private String imgPath;
    /**
     * The image size and, further down, the file size are kept as text, not as numbers.
     */
    private String imgSize;
    private String ext;
    private String baseName;
    private String fileUrl;
    private String jsonUrl;
    /**
     * The latitude and longitude are doubles that start at 0.0, so an unset position reads as 0, 0
     * and cannot be told apart from a real one at that point.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String poiName;
    private String fileSize;
    private String extra;
    private String to;
    private String from;
    /**
     * serverDate is text and timeStamp is a separate long; the two are set independently and are
     * never checked against each other.
     */
    private String serverDate;
    private long timeStamp;
    /**
     * Starts false; only setSelf changes it, and isSelf reads it back.
     */
    private boolean self;
    private String token;
    private String remark;

    public void setGroup(boolean group) { this.group = group; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
    public void setVoiceUrl(String voiceUrl) { this.voiceUrl = voiceUrl; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setImgPath(String imgPath) { this.imgPath = imgPath; }
    public void setImgSize(String imgSize) { this.imgSize = imgSize; }
    public void setExt(String ext) { this.ext = ext; }
    public void setBaseName(String baseName) { this.baseName = baseName; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public void setJsonUrl(String jsonUrl) { this.jsonUrl = jsonUrl; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setAddress(String address) { this.address = address; }
    public void setPoiName(String poiName) { this.poiName = poiName; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public void setExtra(String extra) { this.extra = extra; }
    public void setTo(String to) { this.to = to; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public void setServerDate(String serverDate) { this.serverDate = serverDate; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public boolean isSelf() { return self; }
    public void setSelf(boolean self) { this.self = self; }
    public void setToken(String token) { this.token = token; }
    public void setRemark(String remark) { this.remark = remark; }
}
