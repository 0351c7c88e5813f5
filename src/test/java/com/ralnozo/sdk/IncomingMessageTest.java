/*
 * Robolectric tests that run against the test server of ServerRule. Before each test, alice and
 * bob are registered and made friends, alice is logged in and the account manager starts. Each
 * test has bob send a real message through the HTTP API to get its server token, builds a push
 * packet for that token, passes it to NotificationHelper.handlePushMessage, and polls with
 * ServerRule.await for the stored record, the session or the notification, since handling runs
 * asynchronously.
 */
package com.ralnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.ChatSessionStore;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdk.utils.ChatUtil;
import com.ralnozo.sdk.utils.NotificationHelper;
import com.ralnozo.sdk.utils.PushUtil;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat push for the logged-in Alice, as the UI layer handles it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
    /**
     * The rule provides the server, the application and the await helper, and is set up around
     * each test.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private String alice;
    private String bob;

    @Before
    public void aliceIsLoggedInAndStarted() {
        alice = server.registerUser("alice");
        bob = server.registerUser("bob");
        server.logIn("alice");
        ServerRule.befriend(alice, bob);
        AccountManager.init(ServerRule.app());
        // The notification's intent is checked against this class in the first test.
        NotificationHelper.chatActivity = Activity.class;
    }

    private String bobSends(String text) throws Exception {
        // The token comes from result.token in the server's JSON reply, so later pushes refer to a
        // message the server really holds.
        return new JSONObject(ImMessageApi.sendFriendMessage("0100", bob, alice, text, "", ServerRule.APP_ID))
                .getJSONObject("result").getString("token");
    }

    @Test
    public void chatPushBecomesAnUnreadMessageInBobsSessionAndANotificationThatOpensIt() throws Exception {
        String token = bobSends("hi alice");
        // The packet's first character is replaced by the fixed prefix, and the server token ties
        // the push to bob's stored message.
        NotificationHelper.handlePushMessage("\u307c\u22281" + TextWidthUtils.buildPacket0100(bob, alice, token).substring(1));

        RecordDao dao = new RecordDao(ServerRule.app());
        // Both the stored record and the in-memory session are awaited, since they are written
        // separately.
        ServerRule.await(() -> dao.countWhere(bob, false) == 1 && ChatSessionStore.getSession(bob, false) != null);
        Conversation session = ChatSessionStore.getSession(bob, false);
        assertEquals("hi alice", session.getCurrent().getSourceId());
        assertEquals(token, session.getCurrent().getToken());
        assertEquals(1, session.getUnreadCount());

        NotificationManager manager = (NotificationManager) ServerRule.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // 1001 is the notification id the chat push is expected under.
        ServerRule.await(() -> shadowOf(manager).getNotification(1001) != null);
        Notification notification = shadowOf(manager).getNotification(1001);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), opens.getComponent().getClassName());
        // The chat screen receives bob's id as an int extra, matching how the app opens chats.
        assertEquals(Integer.parseInt(bob), opens.getIntExtra("userid", 0));
        assertTrue(opens.getBooleanExtra("isFromNotify", false));
        assertEquals("hi alice", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void theSameMessagePushedTwiceIsKeptOnce() throws Exception {
        String token = bobSends("once");
        String push = "\u307c\u22281" + TextWidthUtils.buildPacket0100(bob, alice, token).substring(1);
        NotificationHelper.handlePushMessage(push);
        RecordDao dao = new RecordDao(ServerRule.app());
        ServerRule.await(() -> dao.exists(token));
        // The second push reuses the same token, so the unique token column allows only one row.
        NotificationHelper.handlePushMessage(push);
        // The sleep and the empty await let the second push's asynchronous work finish before
        // counting.
        Thread.sleep(500);
        ServerRule.await(() -> true);
        assertEquals(1, dao.countWhere(bob, false));
    }

    @Test
    public void withTheMainScreenUpAMessageThatTheConversationListStoredFirstStillRaisesANotification() throws Exception {
        String token = bobSends("stored first");
        String push = "\u307c\u22281" + TextWidthUtils.buildPacket0100(bob, alice, token).substring(1);
        NotificationHelper.handlePushMessage(push);
        // Waiting for isFriend as well makes sure the friend list has loaded before the next step.
        ServerRule.await(() -> new RecordDao(ServerRule.app()).exists(token) && ChatHelper.isFriend(bob));
        NotificationManager manager = (NotificationManager) ServerRule.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the first push's notification means the await below can only be satisfied by
        // the second push.
        manager.cancelAll();
        // the main screen is up, with its groups synced, and its conversation list has stored the
        // message before the notifier looks
        boolean[] synced = new boolean[1];
        GroupCache.syncGroups(ServerRule.app(), success -> synced[0] = success);
        ServerRule.await(() -> synced[0]);
        // A static flag, reset in finally so that later tests do not see the main screen as up.
        PushUtil.conversationListShown = true;
        try {
            NotificationHelper.handlePushMessage(push);
            ServerRule.await(() -> shadowOf(manager).getNotification(1001) != null);
        } finally {
            PushUtil.conversationListShown = false;
        }
        assertEquals("stored first", shadowOf(shadowOf(manager).getNotification(1001)).getContentText().toString());
    }

    @Test
    public void aPushWhosePiecesDoNotStartWithTheSeparatorHasEachPieceHandled() throws Exception {
        String token = bobSends("second piece");
        // A leading "0000" piece comes before the prefixed packet; the test passes when the later
        // piece is still stored.
        NotificationHelper.handlePushMessage("0000\u307c\u22281" + TextWidthUtils.buildPacket0100(bob, alice, token).substring(1));

        RecordDao dao = new RecordDao(ServerRule.app());
        ServerRule.await(() -> dao.exists(token));
    }

    @Test
    public void savedGroupsWhoseMembersLackARemarkOrSignatureComeBack() {
        // The member has only a user id, with no remark or signature.
        UserInfo member = new UserInfo();
        member.setUserId(bob);
        GroupInfo group = new GroupInfo();
        group.setGroupId("77");
        group.setName("team");
        group.setMembers(new ArrayList<>(Collections.singletonList(member)));
        GroupCache.getGroups().clear();
        GroupCache.getGroups().add(group);
        GroupCache.saveGroups(ServerRule.app());
        // Clearing the in-memory groups before loading proves the data below came from storage.
        GroupCache.getGroups().clear();

        GroupCache.loadGroups(ServerRule.app());
        assertEquals("team", GroupCache.findGroup("77").getName());
        assertEquals(bob, GroupCache.findGroup("77").getMembers().get(0).getUserId());
    }

    @Test
    public void aMessageFetchThatGetsNoAnswerStillEnds() {
        // With the server stopped, the fetch gets no answer, and the test waits only for its
        // completion callback.
        server.server.stop();
        AtomicBoolean done = new AtomicBoolean();
        ChatUtil.getInstance(ServerRule.app()).fetchMessages(bob, "t", true, item -> { }, () -> done.set(true));
        ServerRule.await(done::get);
    }
}
