package com.ralnozo.sdkjar.push.model;

/**
 * The push socket settings: saved by SocketStore in the "socket" preferences and handed to
 * PushService. Each field is read and written under the names its callers use.
 */
public class PushConfig {
    private int port;
    private String host = "";
    private String userId = "";
    private String token = "";
    private String apiUrl = "";
    private String appItemId = "";
    private String defaultText = "";
    private boolean enabled;

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getPost() { return port; }
    public void setPost(int port) { this.port = port; }
    public int getServerPort() { return port; }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public void setSocketHost(String host) { this.host = host; }
    public String getServerHost() { return host; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getId() { return userId; }
    public void setId(String userId) { this.userId = userId; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getSessionKey() { return token; }

    public String getUrl() { return apiUrl; }
    public void setUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getPushToken() { return apiUrl; }

    public String getCompanyId() { return appItemId; }
    public void setCompanyId(String appItemId) { this.appItemId = appItemId; }
    public void setAppItemId(String appItemId) { this.appItemId = appItemId; }
    public String getDeviceToken() { return appItemId; }

    public String getDefaultText() { return defaultText; }
    public void setDefaultText(String defaultText) { this.defaultText = defaultText; }
    public String getLoginUrl() { return defaultText; }
    public void setLoginUrl(String defaultText) { this.defaultText = defaultText; }

    public boolean isNeedParse() { return enabled; }
    public void setNeedParse(boolean enabled) { this.enabled = enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isMessageSyncEnabled() { return enabled; }
}
