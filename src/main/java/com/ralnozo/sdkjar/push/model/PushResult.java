package com.ralnozo.sdkjar.push.model;

import com.ralnozo.sdkjar.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a send through PushService: the server's token, date and time stamp for the
 * message, the uploaded file, "DELETE" when the server refused it, and the caller's local id.
 * Each field is read under the names its callers use.
 */
public class PushResult {
    private boolean success;
    private String token = "";
    private String serDate = "";
    private long timeStamp;
    private String path = "";
    private String fileDate = "";
    private String deleted = "";
    private String localId = "";
    private List<UserInfo> users = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public void setToken(String token) { this.token = token; }
    public String getServerId() { return token; }
    public String getMessageText() { return token; }
    public String getMessageId() { return token; }

    public void setSerDate(String serDate) { this.serDate = serDate; }
    public String getTime() { return serDate; }
    public String getSummary() { return serDate; }
    public String getDate() { return serDate; }

    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public long getTimestamp() { return timeStamp; }

    public void setPath(String path) { this.path = path; }
    public String getExtra() { return path; }
    public String getFileUrl() { return path; }

    public void setFileDate(String fileDate) { this.fileDate = fileDate; }
    public String getSecondary() { return fileDate; }

    public void setDeleted(String deleted) { this.deleted = deleted; }
    public String getCommand() { return deleted; }
    public String getAction() { return deleted; }
    public String getStatus() { return deleted; }

    public void setMessageId(String localId) { this.localId = localId; }
    public String getLocalId() { return localId; }
    public String getErrorMessage() { return localId; }
    public String getFailedId() { return localId; }

    public List<UserInfo> getUsers() { return users; }
}
