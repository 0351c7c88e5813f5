package com.ralnozo.sdkdemo.customserver.forward;

/**
 * A friend or group that a message can be forwarded to.
 */
public class ForwardItem {
    private String id;
    private boolean group;
    private String headPhotoUrl = "";
    private String headPhotoId = "";
    private String name = "";
    private String pinyin = "";
    private String pushExtra = "";
    private boolean marked;
    private boolean selected;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public boolean isGroup() { return group; }
    public void setGroup(boolean group) { this.group = group; }
    /** The local copy of the head photo. */
    public String getHeadPhotoUrl() { return headPhotoUrl; }
    public void setHeadPhotoUrl(String headPhotoUrl) { this.headPhotoUrl = headPhotoUrl; }
    /** The server's head photo. */
    public String getHeadPhotoId() { return headPhotoId; }
    public void setHeadPhotoId(String headPhotoId) { this.headPhotoId = headPhotoId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setPinyin(String pinyin) { this.pinyin = pinyin; }
    /** What a group send carries after its fixed fields. */
    public String getPushExtra() { return pushExtra; }
    public void setGroupExtra(String pushExtra) { this.pushExtra = pushExtra; }
    /** The chat the message comes from, or the last one shared to. */
    public void setMarked(boolean marked) { this.marked = marked; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /** The name or its pinyin holds the text. */
    public boolean matches(String text) {
        String key = text.trim().toLowerCase();
        return name.toLowerCase().contains(key) || pinyin.toLowerCase().contains(key);
    }

    /** Sending here changes the open chat, which is then reloaded. */
    public boolean needsRefresh() {
        return marked;
    }
}
