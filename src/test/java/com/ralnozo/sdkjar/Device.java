package com.ralnozo.sdkjar;

import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user's phone, talking to the server replacement as the app does: it logs its push
 * socket in, sends messages over HTTP and announces them on the socket, and keeps the frames it
 * receives.
 */
public class Device implements AutoCloseable {
    public static final String SEPARATOR = "\u307c\u2228";

    public final String userId;
    public final CopyOnWriteArrayList<String> frames = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final Writer out;

    /** The phone of the user, on the push socket that the app was given at its login. */
    public Device(ServerRule server, String userId) throws Exception {
        this.userId = userId;
        String token = new JSONObject(ApiRequest.getFromServer("/im-sdk/Home/GetUserLoginToken?userid=" + userId)).getString("token");
        socket = new Socket("127.0.0.1", SocketStore.loadSocketConfig(ServerRule.app()).getPort());
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    for (String frame : new String(buffer, 0, n).split(SEPARATOR)) {
                        if (!frame.isEmpty()) {
                            frames.add(frame);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("0000" + TextWidthUtils.padToWidth(userId, 20) + token);
        ServerRule.await(() -> server.server.isOnline(userId));
    }

    public void send(String frame) throws Exception {
        out.write(SEPARATOR + frame);
        out.flush();
    }

    /** Sends a text to a friend as the app does; returns its token. */
    public String sendText(String friendId, String text) throws Exception {
        return sendMessage("0100", friendId, text, "");
    }

    /** Sends a message of the type to a friend as the app does; returns its token. */
    public String sendMessage(String type, String friendId, String text, String length) throws Exception {
        String token = new JSONObject(ImMessageApi.sendFriendMessage(type, userId, friendId, text, length, ServerRule.APP_ID))
                .getJSONObject("result").getString("token");
        send(TextWidthUtils.buildPacket0100(userId, friendId, token));
        return token;
    }

    /** The messages kept for this user until now, as the app fetches them. */
    public org.json.JSONArray fetch() throws Exception {
        return new JSONObject(ApiRequest.getFromServer("/im-sdk/talk/GetLeaveMessageByUserid?userid=" + userId)).getJSONArray("result");
    }

    /** Waits for a frame with the code and returns it. */
    public String awaitFrame(String code) {
        ServerRule.await(() -> frames.stream().anyMatch(f -> f.startsWith(code)));
        return frames.stream().filter(f -> f.startsWith(code)).findFirst().get();
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
