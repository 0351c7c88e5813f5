package com.ralnozo.sdkjar.push.model;

/**
 * A multi-party call event from the push socket: type 1 invitation (1510/1514), 2 refusal (1512),
 * 3 hang-up (1513).
 */
public class PushEvent {
    private int type;
    private String sender;
    private String target;
    private String content;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setSender(String sender) { this.sender = sender; }
    public void setTarget(String target) { this.target = target; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
