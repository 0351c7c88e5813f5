/*
 * A mutable holder with plain getters and setters and no checks. The text fields start empty
 * rather than null, the port starts at 0 and message sync at false, so a config read before any
 * setter gives empty strings, not nulls.
 */
package com.ralnozo.sdkjar.push.model;

/**
 * The push socket settings: saved by SocketStore in the "socket" preferences and handed to
 * PushService.
 */
public class PushConfig {
    private int port;
    /**
     * The setters accept null, so these empty defaults hold only until a setter is given null.
     */
    private String host = "";
    private String userId = "";
    private String token = "";
    private String apiUrl = "";
    private String appItemId = "";
    private String loginUrl = "";
    private boolean messageSyncEnabled;

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }

    public String getAppItemId() { return appItemId; }
    public void setAppItemId(String appItemId) { this.appItemId = appItemId; }

    public String getLoginUrl() { return loginUrl; }
    public void setLoginUrl(String loginUrl) { this.loginUrl = loginUrl; }

    public boolean isMessageSyncEnabled() { return messageSyncEnabled; }
    public void setMessageSyncEnabled(boolean messageSyncEnabled) { this.messageSyncEnabled = messageSyncEnabled; }
}
