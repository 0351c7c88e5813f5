/*
 * Tests messaging between the logged-in app user and a second user whose device is a raw socket to
 * ServerRule's push server. Setup registers both users, logs Alice in, records every push text
 * from PushFacade and makes the two friends. Messages are stored over HTTP and announced on the
 * socket with a 0100 frame. Receivers get 1100 frames, which are checked by fixed-width fields.
 */
package com.ralnozo.sdkjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.push.PushListener;
import com.ralnozo.sdkjar.push.TextWidthUtils;
import com.ralnozo.sdkjar.push.model.PushEvent;
import com.ralnozo.sdkjar.push.model.PushMessage;
import com.ralnozo.sdkjar.push.model.PushResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/** Alice uses the app; Bob is another device on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {
    /**
     * Written before every frame, and stripped again from received frames.
     */
    private static final String SEPARATOR = "\u307c\u2228";

    @Rule
    public ServerRule server = new ServerRule();

    private String alice;
    private String bob;
    /**
     * Filled from the listener callback while the test thread polls it, hence the concurrent list.
     */
    private final CopyOnWriteArrayList<String> pushed = new CopyOnWriteArrayList<>();

    @Before
    public void aliceAndBobAreFriendsAndAliceIsLoggedIn() {
        alice = server.registerUser("alice");
        bob = server.registerUser("bob");
        server.logIn("alice");
        PushFacade.registerListener(new PushListener() {
            @Override
            public void onPushMessage(PushMessage message) {
            }

            @Override
            public void onPushEvent(PushEvent event) {
            }

            @Override
            public void onPushText(String text) {
                pushed.add(text);
            }
        });
        ServerRule.befriend(alice, bob);
    }

    private Socket bobsDevice() throws Exception {
        // A socket login token for Bob is fetched over HTTP.
        String token = new JSONObject(ApiRequest.getFromServer("/im-sdk/Home/GetUserLoginToken?userid=" + bob)).getString("token");
        // The port comes from the socket config saved by Alice's login, so Bob reaches the same
        // push server.
        Socket socket = new Socket("127.0.0.1", SocketStore.loadSocketConfig(ServerRule.app()).getPort());
        // The login frame is code 0000, then the user id padded to 20 characters, then the token.
        send(socket, "0000" + TextWidthUtils.padToWidth(bob, 20) + token);
        ServerRule.await(() -> server.server.isOnline(bob));
        return socket;
    }

    private static void send(Socket socket, String frame) throws Exception {
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        // Each frame is flushed at once, so a new writer per call leaves nothing buffered.
        out.write(SEPARATOR + frame);
        out.flush();
    }

    @Test
    public void textFromBobReachesAlicesListenerAndIsFetchedOverHttp() throws Exception {
        Socket device = bobsDevice();
        JSONObject sent = new JSONObject(ImMessageApi.sendFriendMessage("0100", bob, alice, "hi alice", "", ServerRule.APP_ID));
        String token = sent.getJSONObject("result").getString("token");
        // As the app does, the message is stored over HTTP first and its token is then announced
        // on the socket.
        send(device, TextWidthUtils.buildPacket0100(bob, alice, token));

        ServerRule.await(() -> pushed.stream().anyMatch(text -> text.contains("1100")));
        // Fields as read here: a 4-character code, the sender id in 20 characters at offset 4, and
        // the token in 32 characters at offset 44. replaceFirst drops the leading separator.
        String push = pushed.stream().filter(text -> text.contains("1100")).findFirst().get().replaceFirst(SEPARATOR, "");
        assertEquals(bob, TextWidthUtils.substringTrimmed(push, 4, 20));
        assertEquals(token, TextWidthUtils.substringTrimmed(push, 44, 32));

        // the app fetched it over HTTP and keeps it
        RecordDao records = new RecordDao(ServerRule.app());
        ServerRule.await(() -> records.exists(token));
        // The first stored record's source id must hold the sent text.
        assertEquals("hi alice", records.queryAll().get(0).getCurrent().getSourceId());
        device.close();
    }

    @Test
    public void textFromAliceReachesBobsDevice() throws Exception {
        Socket device = bobsDevice();
        PushResult[] result = new PushResult[1];
        Thread sender = new Thread(() -> result[0] = PushFacade.sendMessage("0100", alice, bob, "hello bob", ""));
        sender.start();
        // The ten-second limit bounds the wait. If sending is slower, result[0] is still null and
        // the next line throws.
        sender.join(10000);
        assertTrue(result[0].isSuccess());

        Reader in = new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8);
        char[] buffer = new char[1024];
        // A single read is expected to hold the whole 1100 frame.
        String frame = new String(buffer, 0, in.read(buffer)).replaceFirst(SEPARATOR, "");
        assertTrue(frame.startsWith("1100"));
        assertEquals(alice, TextWidthUtils.substringTrimmed(frame, 4, 20));
        assertEquals(result[0].getToken(), TextWidthUtils.substringTrimmed(frame, 44, 32));
        device.close();
    }

    @Test
    public void textToSomeoneWhoIsNoFriendIsRefused() throws Exception {
        String carol = server.registerUser("carol");
        PushResult[] result = new PushResult[1];
        Thread sender = new Thread(() -> result[0] = PushFacade.sendMessage("0100", alice, carol, "hi", ""));
        sender.start();
        sender.join(10000);
        // A message to someone who is not a friend comes back with the action "DELETE".
        assertEquals("DELETE", result[0].getAction());
    }
}
