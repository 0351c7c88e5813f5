package com.ralnozo.sdkjar.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.data.AuthStore;
import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.model.PushConfig;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;
import com.ralnozo.sdkjar.push.model.PushResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method except the service callbacks is static, so callers use the class without a
 * reference to the running service. The instance only ties the connection to the service lifecycle
 * through onCreate, onStartCommand and onDestroy, and owns the network monitor.
 */
public class PushService extends Service {
    /**
     * Application context used for AuthStore lookups, the PowerManager and starting the service.
     * start, onCreate and onStartCommand all overwrite it, and acquireWakeLock needs it set before
     * it runs.
     */
    private static Context appContext;
    /**
     * Id of the logged-in user. It is compared with sender fields to mark own messages, sent in
     * the 0000 packet after each connect, and used as userid in group offline fetches. stop resets
     * it to empty.
     */
    private static String userId = "";
    /**
     * Token from the PushConfig, appended after the padded user id in the 0000 packet that
     * sendPlainMessage builds.
     */
    private static String sessionKey = "";
    /**
     * API URL and app item id from the config. stop clears both but leaves their copies in server
     * and entId below untouched.
     */
    public static String apiUrl = "";
    public static String appItemId = "";
    // The base URL of the HTTP API and the app item sent as entid, both from the login's config
    public static String server = "";
    public static String entId = "";
    /**
     * Where connectSocket opens the socket. A change here takes effect only at the next reconnect,
     * because connectSocket reads these fields when it runs.
     */
    private static String serverHost = "";
    private static int serverPort = 0;

    /**
     * When false, 1100 and 1200 notices in dispatchIncoming are ignored and no offline records are
     * fetched over HTTP.
     */
    private static boolean messageSyncEnabled = false;
    /**
     * The current connection and its UTF-8 reader and writer. connectSocket replaces all three,
     * and closeConnection clears them only while they still belong to the socket it closed.
     */
    private static Socket socket;
    private static BufferedReader socketReader = null;
    private static PrintWriter socketWriter = null;
    private static NotificationManager notificationManager;
    /**
     * Partial wake lock held while the network is up. acquireWakeLock always releases the previous
     * lock first, so this class holds at most one.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Built once by createReaderTask and started on a new thread for every connection. It reads
     * the static socket fields, so each run works on whichever connection is current at the moment
     * it reads.
     */
    private static Runnable readerTask;

    //定时任务
    private static Timer heartbeatTimer;
    public static String channelKey = "";

    /**
     * Receivers of raw text, parsed messages and events, called in the order they were added.
     */
    private static List<PushListener> listeners = new ArrayList<>();
    /**
     * Heartbeats sent since the last 1999 reply. The timer thread increments it and the reader
     * thread resets it, so it is volatile and each thread sees the other's writes.
     */
    private static volatile int missedHeartbeats = 0; // 心跳未接收次数
    /**
     * With these values and no replies, the counter reads 1, 2 and 3 after the ticks at 3, 6 and 9
     * seconds. The tick at 12 seconds finds 3 >= 3 and reconnects.
     */
    private static int heartbeatInterval = 3000; // 心跳间隔时间（毫秒）
    private static int maxMissedHeartbeats = 3; // 最大心跳未接收次数

    /**
     * Id of the notification channel that onCreate uses for its foreground notification;
     * createNotificationChannel registers it under notificationName.
     */
    private static String channelId = "channel_01"; // 通道ID

    /**
     * Owned by the service instance: registered in onCreate and unregistered in onDestroy.
     */
    private NetworkMonitor networkReceiver;

    /**
     * Called by the network callback in onCreate when the network comes back, so the CPU stays
     * awake while the reconnect that follows runs.
     */
    static void handleNetworkAvailable() {
        acquireWakeLock();
    }

    /**
     * Logs out. It clears the user and server config, removes the config saved for start(Context),
     * then stops the service; if the service is running, its onDestroy sends 0900 and closes the
     * socket. appContext, server, entId and the listeners are left as they were.
     */
    public static void stop(Context context) {
        userId = "";
        sessionKey = "";
        apiUrl = "";
        appItemId = "";
        serverPort = 0;
        serverHost = "";
        messageSyncEnabled = false;
        SocketStore.clearSocketConfig(context);
        Intent serviceIntent = new Intent(context, PushService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Copies the config into the static fields and starts the service, which connects in
     * onStartCommand. A config with an empty user id changes only appContext and starts nothing; a
     * null config throws from getUserId.
     */
    public static void start(Context context, PushConfig pushConfig) {
        appContext = context;
        if (!TextUtils.isEmpty(pushConfig.getUserId())) {
            userId = pushConfig.getUserId();
            sessionKey = pushConfig.getToken();
            apiUrl = pushConfig.getApiUrl();
            appItemId = pushConfig.getAppItemId();
            server = apiUrl;
            entId = appItemId;
            serverPort = pushConfig.getPort();
            serverHost = pushConfig.getHost();
            messageSyncEnabled = pushConfig.isMessageSyncEnabled();
            Intent intent = new Intent(context, PushService.class);
            // This condition must match the one in onCreate. A service started with
            // startForegroundService has to call startForeground soon afterwards, and onCreate
            // does so only under the same API level and manufacturer test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        }
    }

    /**
     * Starts the service with the config that the last login saved.
     */
    public static void start(Context context) {
        // Delegates to start(Context, PushConfig), so a saved config with an empty user id starts
        // nothing.
        start(context, SocketStore.loadSocketConfig(context));
    }

    /**
     * Updates the config fields without the empty-user-id check, without touching appContext and
     * without starting the service. A new host or port is used only when reconnect next opens a
     * socket.
     */
    public static void applyConfig(PushConfig pushConfig) {
        userId = pushConfig.getUserId();
        sessionKey = pushConfig.getToken();
        apiUrl = pushConfig.getApiUrl();
        appItemId = pushConfig.getAppItemId();
        server = apiUrl;
        entId = appItemId;
        serverPort = pushConfig.getPort();
        serverHost = pushConfig.getHost();
        messageSyncEnabled = pushConfig.isMessageSyncEnabled();
    }

    /**
     * Adding the same listener twice leaves one entry, because contains compares with equals; any
     * exception is printed and swallowed.
     */
    public static void addListener(PushListener pushListener) {
        try {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            if (!listeners.contains(pushListener)) {
                listeners.add(pushListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes one matching entry; a listener that was never added is ignored.
     */
    public static void removeListener(PushListener pushListener) {
        try {
            if (listeners != null) {
                listeners.remove(pushListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns one JSON record from the offline HTTP reply into a PushMessage and hands it to every
     * listener. UserID, Type, StrText, Length, ServerDate, FriendID, TimeStmp and Token are read
     * with getString or getLong, so a record missing any of them throws, the catch prints it and
     * no listener is called. Remark uses optString and becomes an empty string when absent.
     */
    private static void dispatchMessage(JSONObject jsonObject, boolean isGroup, boolean offline) {
        try {
            String currentUserId = PushService.userId;
            String sender = jsonObject.getString("UserID");
            String messageType = jsonObject.getString("Type");
            String messageText = jsonObject.getString("StrText");
            String messageLength = jsonObject.getString("Length");
            String serverDate = jsonObject.getString("ServerDate");
            String friendId = jsonObject.getString("FriendID");
            if (jsonObject.has("yuantu")) {
                jsonObject.getString("yuantu");
            }
            long timeStamp = jsonObject.getLong("TimeStmp");
            String remark = jsonObject.optString("Remark");
            boolean isSelf = false;
            PushMessage pushMessage = new PushMessage();
            // In a group record the message is own when UserID is the current user. In a
            // one-to-one record whose FriendID is the current user, the flag is set and FriendID
            // is replaced by UserID, so from holds the peer. Example: with current user u1, UserID
            // u2 and FriendID u1 the result is self true and from u2, while FriendID u3 gives self
            // false and from u3.
            if (isGroup) {
                isSelf = sender.equals(currentUserId);
                pushMessage.setGroup(true);
            } else {
                if (friendId.equals(currentUserId)) {
                    isSelf = true;
                    friendId = sender;
                }
                pushMessage.setGroup(false);
            }
            // Maps the wire Type string to the numeric type that listeners see, and picks which
            // setter receives StrText; what Length means depends on the branch. A Type not listed
            // leaves type and content unset, yet the message is still delivered.
            if (messageType.equals("5000")) {
                pushMessage.setType(9);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("5001")) {
                pushMessage.setType(10);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("5002")) {
                pushMessage.setType(11);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0105")) {
                pushMessage.setType(6);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0100")) {
                pushMessage.setType(1);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0315")) {
                pushMessage.setType(100);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0316")) {
                pushMessage.setType(101);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0355")) {
                pushMessage.setType(102);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0356")) {
                pushMessage.setType(103);
                pushMessage.setContent(messageText);
            } else if (messageType.equals("0103")) {
                pushMessage.setType(2);
                pushMessage.setPicUrl(messageText);
            } else if (messageType.equals("0101")) {
                pushMessage.setType(3);
                pushMessage.setVoiceUrl(messageText);
                // Length must be a decimal integer here. Anything else throws
                // NumberFormatException, and the outer catch drops the whole record.
                pushMessage.setDuration(Integer.parseInt(messageLength));
            } else if (messageType.equals("0104")) {
                pushMessage.setType(4);
                pushMessage.setImgPath(messageText);
                pushMessage.setImgSize(messageLength);
                // Extension and base name come from StrText: for a/b/photo.v1.jpg the extension is
                // jpg and the base name photo.v1. Without any dot the extension is empty and the
                // base name is the last path segment. A failure here is caught locally, so the
                // message is still sent.
                try {
                    String extension = "";
                    if (messageText.lastIndexOf(".") != -1) {
                        extension = messageText.substring(messageText.lastIndexOf(".") + 1, messageText.length());
                    }
                    String baseName = messageText.substring(messageText.lastIndexOf("/") + 1, messageText.length());
                    if (baseName.lastIndexOf(".") != -1) {
                        baseName = baseName.substring(0, baseName.lastIndexOf("."));
                    }
                    pushMessage.setExt(extension);
                    pushMessage.setBaseName(baseName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (messageType.equals("0102")) {
                pushMessage.setType(5);
                pushMessage.setFileUrl(messageText);
            } else if (messageType.equals("0106")) {
                pushMessage.setType(7);
                pushMessage.setJsonUrl(messageText);
                // Length holds latitude,longitude,address with an optional fourth poi name. With
                // fewer than three comma parts the array index throws and the record is dropped; a
                // non-numeric coordinate does the same through parseDouble.
                String[] parts = messageLength.split(",");
                pushMessage.setLatitude(Double.parseDouble(parts[0]));
                pushMessage.setLongitude(Double.parseDouble(parts[1]));
                pushMessage.setAddress(parts[2]);
                if (parts.length > 3) {
                    pushMessage.setPoiName(parts[3]);
                }
            } else if (messageType.equals("0107")) {
                pushMessage.setType(8);
                pushMessage.setContent(messageText);
                pushMessage.setFileSize(messageLength);
            } else if (messageType.equals("0150")) {
                pushMessage.setType(12);
                pushMessage.setContent(messageText);
                pushMessage.setExtra(messageLength);
            }
            // For group records, to is the FriendID value and from is the sender. One-to-one
            // records set only from, which already holds the peer chosen above.
            if (isGroup) {
                pushMessage.setTo(friendId);
                pushMessage.setFrom(sender);
            } else {
                pushMessage.setFrom(friendId);
            }
            pushMessage.setServerDate(serverDate);
            pushMessage.setTimeStamp(timeStamp);
            pushMessage.setSelf(isSelf);
            // Token is read with getString, so a record without it is dropped at this point, after
            // all the parsing above.
            pushMessage.setToken(jsonObject.getString("Token"));
            pushMessage.setRemark(remark);
            // Listeners run on whatever thread called this method; for offline records that is the
            // worker thread started by fetchOfflineMessages.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPushMessage(pushMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint({"SimpleDateFormat"})
    private static void fetchOfflineMessages(final String message, final String type) {
        try {
            // Each start offset is the previous start plus its width, 4 + 20 = 24 and 24 + 20 =
            // 44, so the three fields lie back to back.
            final String fromId = TextWidthUtils.substringTrimmed(message, 4, 20); // 发送者
            final String groupId = TextWidthUtils.substringTrimmed(message, 24, 20); // 群聊ID
            final String token = TextWidthUtils.substringTrimmed(message, 44, 32); // 消息唯一标识
            if (!TextUtils.isEmpty(token)) {
                // The timestamp and the sign are taken once on the calling thread and reused in
                // the query. The sign is the MD5 of the app id followed by the millisecond time,
                // so app id abc at time 123 signs the text abc123.
                final long timestamp = System.currentTimeMillis();
                final String sign = SdkUtils.md5(AuthStore.getAppId(appContext) + timestamp);
                // The HTTP request runs on its own thread, so the reader thread that called
                // dispatchIncoming goes back to reading at once; one thread is started per notice.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The command passed in picks the endpoint: 1200 asks for a group's
                            // records by group and user id, 1100 for one-to-one records by token.
                            // isour tells the server whether the notice's sender is the current
                            // user.
                            boolean isGroup = type.equals("1200");
                            boolean isSelf = fromId.equals(userId);
                            String urlString = "";
                            if (isGroup) {
                                urlString = "im-sdk/talk/GetGroupLyByUidAndGid?groupid=" + groupId + "&userid=" + userId
                                        + "&isUp=true&isour=" + isSelf + "&appid=" + AuthStore.getAppId(appContext) + "&timestamp=" + timestamp + "&sign=" + sign;
                            } else {
                                urlString = "im-sdk/talk/GetLeaveMessageListByToken?token=" + token
                                        + "&isUp=true&isour=" + isSelf + "&appid=" + AuthStore.getAppId(appContext) + "&timestamp=" + timestamp + "&sign=" + sign;
                            }
                            String response = ApiRequest.getFromServer(urlString);
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    // Records come from the options array and are passed to
                                    // dispatchMessage one by one, in array order, with the group
                                    // flag from the notice.
                                    JSONArray optionsArray = responseJson.getJSONArray("options");
                                    for (int i = 0; i < optionsArray.length(); i++) {
                                        // getString throws JSONException when an element has no
                                        // Token. The catch below then ends the loop, so no later
                                        // element of this reply is dispatched.
                                        optionsArray.getJSONObject(i).getString("Token");
                                        dispatchMessage(optionsArray.getJSONObject(i), isGroup, false); // 分发消息
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the current connection on a background thread, writing a 0900 packet first when
     * logout is true. Afterwards the static fields are cleared only if no other connection has
     * replaced them in the meantime.
     */
    private static void closeConnection(final boolean logout) {
        // the connection open now is closed, not one that a reconnect opens meanwhile
        final Socket closing = socket;
        final BufferedReader closingReader = socketReader;
        final PrintWriter closingWriter = socketWriter;
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (logout) {
                        // 0900 goes through isConnectionAvailable, which only tests the socket in
                        // the static field and never reconnects, so a logout cannot open a new
                        // connection.
                        sendMessage("0900", "", "", "", "");
                    }
                    // Closing the socket first makes a read blocked on the reader thread throw,
                    // which ends that run of the reader task.
                    if (closing != null)
                        closing.close();
                    if (closingReader != null)
                        closingReader.close();
                    if (closingWriter != null)
                        closingWriter.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A reconnect may have stored a new socket while this thread ran; comparing
                // references keeps that new connection's fields from being wiped.
                if (socket == closing) {
                    socket = null;
                    socketReader = null;
                    socketWriter = null;
                }
            }
        }).start();
    }

    /**
     * Decides whether a packet may be written. 0999, 0900 and 0000 come from the heartbeat, from
     * closeConnection and from connectSocket right after opening, so for them only the current
     * socket is tested and connection handling never starts a reconnect from inside itself. Every
     * other command goes through ensureConnected, and any Throwable gives false.
     */
    private static synchronized boolean isConnectionAvailable(String cmd) {
        boolean b = false;
        try {
            if ("0999".equals(cmd) || "0900".equals(cmd) || "0000".equals(cmd)) {
                if (socket != null && socket.isConnected() && !socket.isOutputShutdown() && !socket.isClosed()) {
                    b = true;
                }
            } else {
                b = ensureConnected();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Returns true only for a socket that is present, connected, open and not shut down for
     * output. Otherwise it calls reconnect and still returns false, because the new socket opens
     * on another thread: the packet in hand is not written, and a later call finds the connection
     * up. Example: the first send after start, with socket still null, returns false and writes
     * nothing.
     */
    private static synchronized boolean ensureConnected() {
        boolean b = false;
        try {
            if (socket == null || !socket.isConnected() || socket.isOutputShutdown() || socket.isClosed()) {
                reconnect();
            } else {
                b = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * 发送信息-指定字段
     */
    public static PushResult sendBasicMessage(String cmd, String fromId, String toId, String content) {
        PushResult pushResult = new PushResult();
        try {
            if (ensureConnected()) {
                String sendMessage = "";
                if ("0310".equals(cmd) || "0311".equals(cmd) || "0312".equals(cmd) || "0313".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                } else if ("0300".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                } else if ("0301".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    // Every outgoing packet starts with the separator that the reader task and
                    // dispatchIncoming split incoming text on.
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(false);
        return pushResult;
    }

    /**
     * 发送信息
     */
    public static PushResult sendMessage(String cmd, String fromId, String toId, String content, String extra) {
        return sendPlainMessage(cmd, fromId, toId, content, extra, "");
    }

    /**
     * 发送信息-文件已上传，直接使用文件路径
     */
    public static PushResult sendMessageWithParam(String cmd, String fromId, String toId, String content, String path, String extra) {
        boolean sendResult = false;
        PushResult pushResult;
        if (TextUtils.isEmpty(path)) {
            pushResult = sendPlainMessage(cmd, fromId, toId, content, extra, "");
        } else {
            pushResult = new PushResult();
            try {
                // fileUrl is filled before the connection check, so even a failed result carries
                // the path.
                pushResult.setFileUrl(path);
                if (ensureConnected()) {
                    String sendMessage = "";
                    if ("0103".equals(cmd)) {
                        // For 0103, path holds a key and a date separated by a comma: k1,d1 yields
                        // key k1 and date d1, while k1 alone yields an empty date.
                        String[] parts = path.split(",");
                        String fileKey = parts[0];
                        String fileDate = "";
                        if (parts.length > 1) {
                            fileDate = parts[1];
                        }
                        String urlResponse0225 = ImMessageApi.sendFriendMessageFull(cmd, fromId, toId, fileKey, extra, fileDate, AuthStore.getAppId(appContext));
                        if (TextUtils.isEmpty(urlResponse0225)) {
                            sendMessage = "";
                            sendResult = false;
                        } else {
                            JSONObject apiResponse = new JSONObject(urlResponse0225);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            // Only result_code 0000 counts as accepted; any other code leaves the
                            // packet empty and success false.
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                // success is the server's flag. It is set before the token check
                                // and does not depend on whether the socket write below happens.
                                sendResult = resultJson.getBoolean("flag");
                                // A token of DELETE is passed back as the action and no packet is
                                // written, while success still reflects the flag.
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                    sendMessage = "";
                                } else {
                                    // The packet holds only the ids and the token the HTTP call
                                    // returned; the message body itself travelled through
                                    // ImMessageApi.
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            } else {
                                sendMessage = "";
                                sendResult = false;
                            }
                        }
                    } else if ("0101".equals(cmd) || "0108".equals(cmd)) {
                        // The remaining branches repeat the reply handling above, passing the
                        // whole path as the file argument with no key and date split.
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, path, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0102".equals(cmd)) {
                        String urlResponse0202 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, path, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0202)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0202);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0104".equals(cmd)) {
                        String urlResponse0224 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, path, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0224)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0224);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0106".equals(cmd)) {
                        // 位置处理
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, path, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    }
                    // A write happens only when some branch built a packet. An empty HTTP reply, a
                    // failing code or DELETE all leave it empty.
                    if (!TextUtils.isEmpty(sendMessage)) {
                        socketWriter.print("\u307c\u2228" + sendMessage);
                        socketWriter.flush();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Parsing errors are caught above, so a malformed reply leaves success false unless
            // the flag had already been read.
            pushResult.setSuccess(sendResult);
        }
        return pushResult;
    }

    /**
     * 发送信息
     */
    public static PushResult sendMessageWithAttachment(String cmd, String fromId, String toId, String content, String extra, String extParam, String apiParam) {
        return sendRequestWithExtra(cmd, fromId, toId, content, extra, extParam, "", apiParam);
    }

    /**
     * 发送信息-文件已上传，直接使用文件路径
     */
    public static PushResult sendMessageWithParamAttachment(String cmd, String fromId, String toId, String content, String path, String extra, String extParam, String apiParam) {
        PushResult pushResult;
        if (TextUtils.isEmpty(path)) {
            pushResult = sendRequestWithExtra(cmd, fromId, toId, content, extra, extParam, "", apiParam);
        } else {
            pushResult = new PushResult();
            boolean sendResult = false;
            try {
                pushResult.setFileUrl(path);
                if (ensureConnected()) {
                    String sendMessage = "";
                    if ("0103".equals(cmd)) {
                        String[] parts = path.split(",");
                        String fileKey = parts[0];
                        String fileDate = "";
                        if (parts.length > 1) {
                            fileDate = parts[1];
                        }
                        String urlResponse0225 = ImMessageApi.sendGroupMessageFull(cmd, fromId, toId, fileKey, extra, fileDate, "", AuthStore.getAppId(appContext));
                        if (TextUtils.isEmpty(urlResponse0225)) {
                            sendMessage = "";
                            sendResult = false;
                        } else {
                            JSONObject apiResponse = new JSONObject(urlResponse0225);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                    sendMessage = "";
                                } else {
                                    // extParam travels in the socket packet next to the token,
                                    // unlike the one-to-one packet built by buildPacket0100.
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            } else {
                                sendMessage = "";
                                sendResult = false;
                            }
                        }
                    } else if ("0101".equals(cmd) || "0108".equals(cmd)) {
                        String urlResponse0226 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, path, extra, apiParam, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0102".equals(cmd)) {
                        String urlResponse0202 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, path, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0202)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0202);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0104".equals(cmd)) {
                        String urlResponse0224 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, path, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0224)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0224);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    } else if ("0106".equals(cmd)) {
                        // 位置处理
                        String urlResponse0226 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, path, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(sendMessage)) {
                        socketWriter.print("\u307c\u2228" + sendMessage);
                        socketWriter.flush();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            pushResult.setSuccess(sendResult);
        }
        return pushResult;
    }

    /**
     * 发送实时信息
     */
    public static PushResult sendRealtimeMessage(String cmd, String fromId, String toId, String groupId, String extra, String memberIds, String content, boolean toMessageServer) {
        try {
            if (toMessageServer && socket != null && socket.isConnected() && !socket.isOutputShutdown()) {
                String sendMessage = "";
                // The packet is built with the same layouts as in sendRequest, and here it serves
                // only as the remark of the HTTP call.
                if ("0410".equals(cmd) || "0411".equals(cmd) || "0412".equals(cmd) || "0413".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(groupId, 20) + content + memberIds;
                } else if ("0510".equals(cmd) || "0511".equals(cmd) || "0512".equals(cmd) || "0513".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + content + memberIds;
                } else if ("0414".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(groupId, 20) + content + "," + memberIds;
                } else if ("0514".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + content + "," + memberIds;
                }
                long timestamp = System.currentTimeMillis();
                String md5 = SdkUtils.md5(AuthStore.getAppId(appContext) + timestamp);
                // 0410, 0510, 0414 and 0514 are posted with type 0315; 0412, 0413, 0512 and 0513
                // with type 0316; 0411 and 0511 are not posted at all. The remark is the packet
                // with its first 0 changed to 1, so a packet starting 0410 goes out URL-encoded as
                // one starting 1410.
                if ("0410".equals(cmd) || "0510".equals(cmd) || "0414".equals(cmd) || "0514".equals(cmd)) {
                    ApiRequest.getFromServer("im-sdk/talk/SendGroupVideoMessage?userid=" + fromId + "&memberIds=" + memberIds + "&type=0315&remark=" + Uri.encode(sendMessage.replaceFirst("0", "1")) + "&appid=" + AuthStore.getAppId(appContext) + "&timestamp=" + timestamp + "&sign=" + md5);
                } else if ("0412".equals(cmd) || "0413".equals(cmd) || "0512".equals(cmd) || "0513".equals(cmd)) {
                    ApiRequest.getFromServer("im-sdk/talk/SendGroupVideoMessage?userid=" + fromId + "&memberIds=" + memberIds + "&type=0316&remark=" + Uri.encode(sendMessage.replaceFirst("0", "1")) + "&appid=" + AuthStore.getAppId(appContext) + "&timestamp=" + timestamp + "&sign=" + md5);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Runs even when toMessageServer is false or the socket is down; in that second case
        // sendRequest writes nothing.
        return sendRequest(cmd, fromId, toId, groupId, extra, memberIds, content);
    }

    /**
     * After ensureConnected, writes cmd, the two ids padded to width 20 and content for 0350 to
     * 0353, 0302 and 0303. success is false on every path, and any Throwable is printed and
     * swallowed.
     */
    public static PushResult sendSimpleMessage(String cmd, String fromId, String toId, String content) {
        PushResult pushResult = new PushResult();
        try {
            if (ensureConnected()) {
                String sendMessage = "";
                if ("0350".equals(cmd) || "0351".equals(cmd) || "0352".equals(cmd) || "0353".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                } else if ("0302".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                } else if ("0303".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(false);
        return pushResult;
    }

    /**
     * Writes a group or member packet only if a socket already exists and is open; it never
     * triggers a reconnect. 0410 to 0413 carry the from and group ids padded to width 20, then
     * content and memberIds with nothing between them. 0414 puts a comma before memberIds, and the
     * 05xx forms omit the group id. Example: 0414 with from u1, group g1, content c and members
     * m1,m2 gives 0414, padded u1, padded g1, then c,m1,m2.
     */
    public static PushResult sendRequest(String cmd, String fromId, String toId, String groupId, String extra, String memberIds, String content) {
        PushResult pushResult = new PushResult();
        try {
            if (socket != null && socket.isConnected() && !socket.isOutputShutdown()) {
                String sendMessage = "";
                if ("0410".equals(cmd) || "0411".equals(cmd) || "0412".equals(cmd) || "0413".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(groupId, 20) + content + memberIds;
                } else if ("0510".equals(cmd) || "0511".equals(cmd) || "0512".equals(cmd) || "0513".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + content + memberIds;
                } else if ("0414".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(groupId, 20) + content + "," + memberIds;
                } else if ("0514".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + content + "," + memberIds;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    // socket发消息
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(false);
        return pushResult;
    }

    /**
     * 发送信息-指定字段
     */
    public static PushResult sendSequencedMessage(String cmd, String fromId, String toId, String content, String extra) {
        boolean sendResult = false;
        PushResult pushResult = new PushResult();
        try {
            // For the commands handled here, isConnectionAvailable falls through to
            // ensureConnected, so a missing socket starts a reconnect and this message is not
            // sent.
            if (isConnectionAvailable(cmd)) {
                String sendMessage = "";
                if ("0100".equals(cmd) || "0107".equals(cmd) || "0356".equals(cmd) || "0355".equals(cmd) || "0316".equals(cmd) || "0315".equals(cmd) || "0150".equals(cmd)) {
                    // Text-like commands post content as given; nothing is uploaded.
                    String urlResponse0200 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, content, extra, AuthStore.getAppId(appContext));
                    if (!TextUtils.isEmpty(urlResponse0200)) {
                        JSONObject apiResponse = new JSONObject(urlResponse0200);
                        JSONObject codeJson = apiResponse.getJSONObject("code");
                        String resultCode = codeJson.getString("result_code");
                        if (TextUtils.equals(resultCode, "0000")) {
                            JSONObject resultJson = apiResponse.getJSONObject("result");
                            String token = resultJson.getString("token");
                            String serDate = resultJson.getString("serDate");
                            long timeStamp = resultJson.getLong("TimeStmp");
                            sendResult = resultJson.getBoolean("flag");
                            if ("DELETE".equals(token)) {
                                pushResult.setAction(token);
                            } else {
                                sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                pushResult.setToken(token);
                                pushResult.setDate(serDate);
                                pushResult.setTimestamp(timeStamp);
                            }
                        }
                    }
                } else if ("0103".equals(cmd)) {
                    // content is a local file, optionally followed by a comma and a second file.
                    // Both are uploaded on the calling thread, with the second result going into
                    // fileDate. The post is made only if the first upload returned something and,
                    // when a second file was given, so did the second. Example: a.jpg,b.jpg with
                    // an empty result for b.jpg sends nothing and reports false, while a.jpg alone
                    // uploads once with an empty fileDate.
                    String[] parts = content.split(",");
                    String locKey = parts[0];
                    String fileKey = "";
                    if (parts.length > 1) {
                        fileKey = parts[1];
                    }
                    String locPath = ImMessageApi.uploadFile(locKey);
                    String fileDate = "";
                    if (!TextUtils.isEmpty(fileKey)) {
                        fileDate = ImMessageApi.uploadFile(fileKey);
                    }
                    boolean needV = true;
                    if (!TextUtils.isEmpty(fileKey)) {
                        if (TextUtils.isEmpty(fileDate)) {
                            needV = false;
                        }
                    }
                    boolean ok = !TextUtils.isEmpty(locPath) && needV;
                    if (ok) {
                        String urlResponse0225 = ImMessageApi.sendFriendMessageFull(cmd, fromId, toId, locPath, extra, fileDate, AuthStore.getAppId(appContext));
                        if (TextUtils.isEmpty(urlResponse0225)) {
                            sendMessage = "";
                            sendResult = false;
                        } else {
                            JSONObject apiResponse = new JSONObject(urlResponse0225);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                    sendMessage = "";
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(token);
                                    pushResult.setFileDate(serDate);
                                }
                            } else {
                                sendMessage = "";
                                sendResult = false;
                            }
                        }
                    }
                } else if ("0101".equals(cmd) || "0108".equals(cmd)) {
                    // An empty key from the upload skips the post and leaves success false.
                    String fileKey = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(fileKey)) {
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, fileKey, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(fileKey);
                                }
                            }
                        }
                    }
                } else if ("0102".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0202 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0202)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0202);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0104".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0224 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0224)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0224);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0106".equals(cmd)) {
                    // 位置处理
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(sendResult);
        return pushResult;
    }

    /**
     * 发送信息-先上传文件
     */
    public static PushResult sendPlainMessage(String cmd, String fromId, String toId, String content, String extra, String reserved) {
        boolean sendResult = false;
        PushResult pushResult = new PushResult();
        String sendMessage;
        try {
            // 0000, 0999 and 0900 use only an existing socket. Any other command may start a
            // reconnect and is dropped this time if the socket was down.
            if (isConnectionAvailable(cmd)) {
                sendMessage = "";
                if ("0000".equals(cmd)) {
                    // Login packet sent by connectSocket: the command, fromId padded to width 20,
                    // then sessionKey. Example: 0000, then u1 padded to 20 characters, then the
                    // token.
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + PushService.sessionKey;
                } else if ("0999".equals(cmd)) {
                    // Heartbeat sent by the timer every interval; the server's 1999 reply resets
                    // the miss counter.
                    sendMessage = cmd;
                } else if ("0100".equals(cmd) || "0107".equals(cmd) || "0356".equals(cmd) || "0355".equals(cmd) || "0316".equals(cmd) || "0315".equals(cmd) || "0150".equals(cmd)) {
                    // Text-like commands post content as given, and the returned token is what
                    // goes on the socket.
                    String urlResponse0200 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, content, extra, AuthStore.getAppId(appContext));
                    if (!TextUtils.isEmpty(urlResponse0200)) {
                        JSONObject apiResponse = new JSONObject(urlResponse0200);
                        JSONObject codeJson = apiResponse.getJSONObject("code");
                        String resultCode = codeJson.getString("result_code");
                        if (TextUtils.equals(resultCode, "0000")) {
                            JSONObject resultJson = apiResponse.getJSONObject("result");
                            String token = resultJson.getString("token");
                            String serDate = resultJson.getString("serDate");
                            long timeStamp = resultJson.getLong("TimeStmp");
                            sendResult = resultJson.getBoolean("flag");
                            if ("DELETE".equals(token)) {
                                pushResult.setAction(token);
                            } else {
                                sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                pushResult.setToken(token);
                                pushResult.setDate(serDate);
                                pushResult.setTimestamp(timeStamp);
                            }
                        }
                    }
                } else if ("0103".equals(cmd)) {
                    // Same two-file rule as in sendSequencedMessage, but the result reports the
                    // uploaded path and fileDate.
                    String[] parts = content.split(",");
                    String locKey = parts[0];
                    String fileKey = "";
                    if (parts.length > 1) {
                        fileKey = parts[1];
                    }
                    String locPath = ImMessageApi.uploadFile(locKey);
                    String fileDate = "";
                    if (!TextUtils.isEmpty(fileKey)) {
                        fileDate = ImMessageApi.uploadFile(fileKey);
                    }
                    boolean needV = true;
                    if (!TextUtils.isEmpty(fileKey)) {
                        if (TextUtils.isEmpty(fileDate)) {
                            needV = false;
                        }
                    }
                    boolean ok = !TextUtils.isEmpty(locPath) && needV;
                    if (ok) {
                        String urlResponse0225 = ImMessageApi.sendFriendMessageFull(cmd, fromId, toId, locPath, extra, fileDate, AuthStore.getAppId(appContext));
                        if (TextUtils.isEmpty(urlResponse0225)) {
                            sendMessage = "";
                            sendResult = false;
                        } else {
                            JSONObject apiResponse = new JSONObject(urlResponse0225);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                    sendMessage = "";
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                    pushResult.setFileDate(fileDate);
                                }
                            } else {
                                sendMessage = "";
                                sendResult = false;
                            }
                        }
                    }
                } else if ("0101".equals(cmd) || "0108".equals(cmd)) {
                    // The uploaded path, not the local one, is posted and returned as fileUrl.
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0102".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0202 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0202)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0202);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0104".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0224 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0224)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0224);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0106".equals(cmd)) {
                    // 位置处理
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0226 = ImMessageApi.sendFriendMessage(cmd, fromId, toId, locPath, extra, AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0100(fromId, toId, token);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0900".equals(cmd)) {
                    sendResult = true;
                    sendMessage = cmd;
                } else if ("0110".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20);
                    sendResult = true;
                } else if ("0111".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20);
                    sendResult = true;
                } else if ("0112".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20);
                    sendResult = true;
                } else if ("0199".equals(cmd)) {
                    // 0199 and 0120 append content after the two padded ids; 0110 to 0112 carry
                    // the ids alone.
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                    sendResult = true;
                } else if ("0120".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                    sendResult = true;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(sendResult);
        return pushResult;
    }

    /**
     * Group counterpart of sendPlainMessage. It posts through sendGroupMessage or
     * sendGroupMessageFull, uploads local files first for the file commands, and writes packets
     * from buildPacket0200 with extParam. Its text-like set takes 0105 and 5000 to 5002 but not
     * 0355, 0356, 0315 or 0316, and apiParam reaches the HTTP call only for that set.
     */
    public static PushResult sendRequestWithExtra(String cmd, String fromId, String toId, String content, String extra, String extParam, String reserved, String apiParam) {
        boolean sendResult = false;
        PushResult pushResult = new PushResult();
        try {
            if (ensureConnected()) {
                String sendMessage = "";
                if ("0100".equals(cmd) || "0105".equals(cmd) || "0107".equals(cmd) || "5000".equals(cmd) || "5001".equals(cmd) || "5002".equals(cmd) || "0150".equals(cmd)) {
                    String urlResponse0200 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, content, extra, apiParam, AuthStore.getAppId(appContext));
                    if (!TextUtils.isEmpty(urlResponse0200)) {
                        JSONObject apiResponse = new JSONObject(urlResponse0200);
                        JSONObject codeJson = apiResponse.getJSONObject("code");
                        String resultCode = codeJson.getString("result_code");
                        if (TextUtils.equals(resultCode, "0000")) {
                            JSONObject resultJson = apiResponse.getJSONObject("result");
                            String token = resultJson.getString("token");
                            String serDate = resultJson.getString("serDate");
                            long timeStamp = resultJson.getLong("TimeStmp");
                            sendResult = resultJson.getBoolean("flag");
                            if ("DELETE".equals(token)) {
                                pushResult.setAction(token);
                            } else {
                                sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                pushResult.setToken(token);
                                pushResult.setDate(serDate);
                                pushResult.setTimestamp(timeStamp);
                            }
                        }
                    }
                } else if ("0103".equals(cmd)) {
                    // Same two-file rule as sendPlainMessage: a second file named after the comma
                    // must upload too, or nothing is posted.
                    String[] parts = content.split(",");
                    String locKey = parts[0];
                    String fileKey = "";
                    if (parts.length > 1) {
                        fileKey = parts[1];
                    }
                    String locPath = ImMessageApi.uploadFile(locKey);
                    String fileDate = "";
                    if (!TextUtils.isEmpty(fileKey)) {
                        fileDate = ImMessageApi.uploadFile(fileKey);
                    }
                    boolean needV = true;
                    if (!TextUtils.isEmpty(fileKey)) {
                        if (TextUtils.isEmpty(fileDate)) {
                            needV = false;
                        }
                    }
                    boolean ok = !TextUtils.isEmpty(locPath) && needV;
                    if (ok) {
                        String urlResponse0225 = ImMessageApi.sendGroupMessageFull(cmd, fromId, toId, locPath, extra, fileDate, "", AuthStore.getAppId(appContext));
                        if (TextUtils.isEmpty(urlResponse0225)) {
                            sendMessage = "";
                            sendResult = false;
                        } else {
                            JSONObject apiResponse = new JSONObject(urlResponse0225);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                    sendMessage = "";
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                    pushResult.setFileDate(fileDate);
                                }
                            } else {
                                sendMessage = "";
                                sendResult = false;
                            }
                        }
                    }
                } else if ("0101".equals(cmd) || "0108".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0226 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, locPath, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0102".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0202 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, locPath, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0202)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0202);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0104".equals(cmd)) {
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0224 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, locPath, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0224)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0224);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0106".equals(cmd)) {
                    // 位置处理
                    String locPath = ImMessageApi.uploadFile(content);
                    if (!TextUtils.isEmpty(locPath)) {
                        String urlResponse0226 = ImMessageApi.sendGroupMessage(cmd, fromId, toId, locPath, extra, "", AuthStore.getAppId(appContext));
                        if (!TextUtils.isEmpty(urlResponse0226)) {
                            JSONObject apiResponse = new JSONObject(urlResponse0226);
                            JSONObject codeJson = apiResponse.getJSONObject("code");
                            String resultCode = codeJson.getString("result_code");
                            if (TextUtils.equals(resultCode, "0000")) {
                                JSONObject resultJson = apiResponse.getJSONObject("result");
                                String token = resultJson.getString("token");
                                String serDate = resultJson.getString("serDate");
                                long timeStamp = resultJson.getLong("TimeStmp");
                                sendResult = resultJson.getBoolean("flag");
                                if ("DELETE".equals(token)) {
                                    pushResult.setAction(token);
                                } else {
                                    sendMessage = TextWidthUtils.buildPacket0200(fromId, toId, token, extParam);
                                    pushResult.setToken(token);
                                    pushResult.setDate(serDate);
                                    pushResult.setTimestamp(timeStamp);
                                    pushResult.setFileUrl(locPath);
                                }
                            }
                        }
                    }
                } else if ("0210".equals(cmd)) {
                    // 0210 to 0212 write the padded ids, a comma and extParam; 0201 puts content
                    // before the comma. None of these sets success, so it stays false even after
                    // the write.
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + "," + extParam;
                } else if ("0211".equals(cmd) || "0212".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + "," + extParam;
                } else if ("0201".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content + "," + extParam;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(sendResult);
        return pushResult;
    }

    /**
     * For 0202 or 0203, writes the group id in the second 20-wide field and toId after a comma at
     * the end. For 0191 or 0192, writes toId in that field followed by content. Other commands
     * write nothing, and success is false on every path. Example: 0202 with from u1, group g1,
     * content c and to u2 gives 0202, padded u1, padded g1, then c,u2.
     */
    public static PushResult sendRelayMessage(String cmd, String fromId, String toId, String groupId, String content) {
        PushResult pushResult = new PushResult();
        try {
            if (ensureConnected()) {
                String sendMessage = "";
                if ("0202".equals(cmd) || "0203".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(groupId, 20) + content + "," + toId;
                }
                if ("0191".equals(cmd) || "0192".equals(cmd)) {
                    sendMessage = cmd + TextWidthUtils.padToWidth(fromId, 20) + TextWidthUtils.padToWidth(toId, 20) + content;
                }
                if (!TextUtils.isEmpty(sendMessage)) {
                    socketWriter.print("\u307c\u2228" + sendMessage);
                    socketWriter.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pushResult.setSuccess(false);
        return pushResult;
    }

    /**
     * Holds the CPU awake with no timeout until releaseWakeLock runs: on network loss, in
     * onDestroy, or at the start of the next acquire. appContext must already be set.
     */
    private static void acquireWakeLock() {
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock is held. Clearing the field lets acquireWakeLock and onDestroy
     * call this repeatedly without releasing the same lock twice.
     */
    private static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 创建读取通道
     */
    private static void createReaderTask() {
        try {
            if (readerTask == null) {
                readerTask = new Runnable() {
                    public void run() {
                        try {
                            String textString;
                            char[] charBuffer = new char[20480];
                            while (true) {
                                // Reads only while the current socket is open. A read that fails
                                // once the socket is closed throws, and the catch below ends this
                                // run.
                                if (!socket.isClosed() && socket.isConnected() && !socket.isInputShutdown()) {
                                    int readCount = socketReader.read(charBuffer, 0, charBuffer.length);
                                    if (readCount != -1) {
                                        // Only the first readCount characters come from this read;
                                        // the rest of the buffer may still hold text from an
                                        // earlier read, hence the cut.
                                        textString = new String(charBuffer).substring(0, readCount);
                                        // The leading separator is stripped before splitting so
                                        // the array does not start with an empty element:
                                        // separator a separator b gives [a, b].
                                        String[] messages = textString.replaceFirst("^\u307c\u2228", "").split("\u307c\u2228");
                                        for (int j = 0; j < messages.length; j++) {
                                            String item = messages[j];
                                            // 1999 answers a heartbeat and resets the miss count.
                                            // 9999 forces a reconnect, and break leaves only this
                                            // for loop, so the chunk is still passed on below.
                                            if (item.startsWith("1999")) {
                                                missedHeartbeats = 0;
                                            } else if (item.startsWith("9999")) {
                                                reconnect();
                                                break;
                                            }
                                        }
                                        // Listeners receive the unsplit chunk first;
                                        // dispatchIncoming then parses the same chunk into offline
                                        // fetches and events.
                                        if (listeners != null) {
                                            for (int i = 0; i < listeners.size(); i++) {
                                                listeners.get(i).onPushText(textString);
                                            }
                                            dispatchIncoming(textString);
                                        }
                                    } else {
                                        // the server closed the connection: the heartbeat reconnects
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 心跳处理： 3秒一次，3次未响应则触发断开重连
     */
    private static void startHeartbeat() {
        try {
            if (heartbeatTimer != null) {
                stopHeartbeat();
            }
            heartbeatTimer = new Timer();
            heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // Reaching the limit reconnects; reconnect resets the counter through
                    // stopHeartbeat and starts a fresh timer. Cancelling a Timer from its own task
                    // lets the current tick finish.
                    if (missedHeartbeats >= maxMissedHeartbeats) {
                        reconnect();
                    } else {
                        missedHeartbeats++;
                        // When the socket is down, 0999 is not written but the miss is still
                        // counted, so once the limit is reached the next tick reconnects. This is
                        // also how a failed connect gets retried.
                        sendMessage("0999", "", "", "", "");
                    }
                }
            }, (long) heartbeatInterval, (long) heartbeatInterval);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 移除心跳
     */
    private static void stopHeartbeat() {
        try {
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }
            heartbeatTimer = null;
            missedHeartbeats = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order matters. The old connection is closed first; the reader task must exist before
     * connectSocket starts a thread with it; the heartbeat restarts last so its limit counts from
     * the new attempt. Opening runs on another thread, so this returns before the socket is up,
     * and the heartbeat retries a failed connect. synchronized shares the class lock with
     * ensureConnected and isConnectionAvailable, which call it.
     */
    private static synchronized void reconnect() {
        try {
            closeConnection(false);
            createReaderTask();
            connectSocket();
            stopHeartbeat();
            startHeartbeat();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the socket on a new thread, because Android does not allow network I/O on the main
     * thread. The streams are created and the reader task is started on its own thread. The 0000
     * login packet goes out last because it needs the writer. A failure at any step is printed and
     * left to the heartbeat to retry.
     */
    private static void connectSocket() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket = new Socket(serverHost, serverPort);
                    // Keep-alive lets TCP probe an idle connection, in addition to the 0999
                    // heartbeat.
                    socket.setKeepAlive(true);
                    // 读取socket中的数据
                    socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
                    // 向socket发送数据
                    socketWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
                    // 启动socket读取线程
                    new Thread(readerTask).start();
                    sendMessage("0000", userId, "", "", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
            createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this, channelId).build();
            // Foreground id 1, with a notification that has only its channel set.
            startForeground(1, notification);
        }
        appContext = getApplicationContext();
        networkReceiver = new NetworkMonitor(this);
        networkReceiver.register(new NetworkMonitor.NetworkListener() {
            public void onNetworkAvailable() {
                PushService.handleNetworkAvailable();
                try {
                    // isConnected stays true after a socket is closed, so this test relies on
                    // closeConnection having set the field back to null.
                    if (socket == null || !socket.isConnected()) {
                        PushService.reconnect();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            public void onNetworkLost() {
                PushService.releaseWakeLock();
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            networkReceiver.unregister();
            releaseWakeLock();
            closeConnection(true);
            stopHeartbeat();
            if (notificationManager != null) {
                notificationManager.cancel(1001);
                stopForeground(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand是每次有请求时都会调用一次。
     * 创建了一次service，如果再次调用startService则会调用onStartCommand方法，
     * 每startService调用一次，onStartCommand就会执行一次
     */
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Runs for every startService call. A null intent, which the platform passes when it
        // restarts a sticky service, skips the connect attempt. Otherwise a missing or unconnected
        // socket triggers reconnect.
        try {
            if (intent != null) {
                if (socket == null || !socket.isConnected()) {
                    reconnect();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // appContext is refreshed after the reconnect call; the path reconnect starts, including
        // the 0000 login packet, does not read it.
        appContext = getApplicationContext();
        return super.onStartCommand(intent, Service.START_STICKY, j);
    }

    // 通知渠道的名字
    private String notificationName = "channel";

    /**
     * 8.0以上用到了前台服务
     */
    private void createNotificationChannel() {
        // Creating a channel whose id already exists updates it instead of adding another, so
        // repeated onCreate calls leave one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, notificationName, NotificationManager.IMPORTANCE_DEFAULT);
            // 在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Parses each packet of a chunk by its four-character prefix. 1100 and 1200 start an offline
     * fetch only when messageSyncEnabled is set. 1510 and 1514 become events of type 1, 1512 of
     * type 2 and 1513 of type 3. Other prefixes get no further handling here, though listeners
     * already saw them in onPushText.
     */
    private static void dispatchIncoming(String rawText) {
        String[] parts = rawText.replaceFirst("^\u307c\u2228", "").split("\u307c\u2228");
        for (int i = 0; i < parts.length; i++) {
            String message = parts[i];
            if (message.startsWith("1100") && messageSyncEnabled) { // 同步个人离线消息
                fetchOfflineMessages(message, "1100");
            } else if (message.startsWith("1200") && messageSyncEnabled) { // 同步群聊离线消息
                fetchOfflineMessages(message, "1200");
            } else if (message.startsWith("1510") || message.startsWith("1514")) {
                try {
                    // The member id sits at offset 4 with width 20 and the group id at offset 24
                    // with width 32. Everything from offset 56 to the end is the content, to which
                    // a comma and the member id are appended, so content x from member u1 becomes
                    // x,u1.
                    String member = TextWidthUtils.substringTrimmed(message, 4, 20);
                    String group = TextWidthUtils.substringTrimmed(message, 24, 32);
                    String content = TextWidthUtils.substringTrimmed(message, 56, message.length() - 56) + "," + member;
                    PushEvent event = new PushEvent();
                    event.setType(1);
                    event.setSender(member);
                    event.setTarget(group);
                    event.setContent(content);
                    // Each event goes to every listener on the reader thread, which does not read
                    // again until they return.
                    for (int j = 0; j < listeners.size(); j++) {
                        listeners.get(j).onPushEvent(event);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (message.startsWith("1512")) {
                try {
                    String member = TextWidthUtils.substringTrimmed(message, 4, 20);
                    String group = TextWidthUtils.substringTrimmed(message, 24, 32);
                    String content = TextWidthUtils.substringTrimmed(message, 56, message.length() - 56) + "," + member;
                    PushEvent event = new PushEvent();
                    event.setType(2);
                    event.setTarget(group);
                    event.setContent(content);
                    event.setSender(member);
                    for (int j = 0; j < listeners.size(); j++) {
                        listeners.get(j).onPushEvent(event);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (message.startsWith("1513")) {
                try {
                    String member = TextWidthUtils.substringTrimmed(message, 4, 20);
                    String group = TextWidthUtils.substringTrimmed(message, 24, 32);
                    String content = TextWidthUtils.substringTrimmed(message, 56, message.length() - 56) + "," + member;
                    PushEvent event = new PushEvent();
                    event.setType(3);
                    event.setSender(member);
                    event.setTarget(group);
                    event.setContent(content);
                    for (int j = 0; j < listeners.size(); j++) {
                        listeners.get(j).onPushEvent(event);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
