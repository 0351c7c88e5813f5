package com.ralnozo.sdkjar.push.model;

import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a send through PushService: the server's token, date and time stamp for the
 * message, the uploaded file, "DELETE" when the server refused it, and the caller's local id.
 */
public class PushResult {
    private boolean success;
    private String token = "";
    private String date = "";
    private long timestamp;
    private String fileUrl = "";
    private String fileDate = "";
    private String action = "";
    private String localId = "";
    private List<UserInfo> users = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getFileDate() { return fileDate; }
    public void setFileDate(String fileDate) { this.fileDate = fileDate; }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }

    public List<UserInfo> getUsers() { return users; }
}
