/*
 * Checks that the forward screen sends what it is given to chosen friends and groups, by reading
 * what arrives on Bob's side through a Device connection and the server's HTTP endpoints. Each
 * test first builds users, friendships and groups on the server through ServerRule, logs Alice in,
 * and waits until her friend or group cache holds them before launching ForwardMessageActivity.
 * Content reaches the screen in one of three ways: a share intent, the static sharedMessage field,
 * or a chat's long-press menu. The choose helper then ticks targets in the screen's list, and the
 * confirm view sends.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannedString;
import android.widget.ListView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.forward.ForwardItem;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.http.HttpClientHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Alice uses the app; Bob is another phone, in a group with her and Carol. */
@RunWith(RobolectricTestRunner.class)
public class ForwardJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by the setup helpers and read later by the tests; JUnit makes a new instance for each
     * test, so no value carries over between tests.
     */
    private String alice;
    private String bob;
    private String carol;

    /**
     * Makes Alice and Bob friends on the server, logs Alice in and launches the forward screen
     * with the given intent. The wait asks for at least two cached friends, so Bob is expected
     * among the targets before the screen is built.
     */
    private ForwardMessageActivity forwardScreen(Intent intent) throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        ServerRule.await(() -> ChatHelper.getFriends().size() >= 2);
        return AppDriver.launch(ForwardMessageActivity.class, intent);
    }

    /** Returns the group that Alice owns with her friends Bob and Carol. */
    private String aliceIsLoggedInWithBobAndCarolInHerGroup() throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        // The member list goes to the server as one comma-joined string of ids.
        String group = ServerRule.createGroup(alice, bob + "," + carol);
        AppDriver.logIn(server, "13800000001");
        // Both friends and the group must reach the local caches, because the tests choose both
        // kinds of target.
        ServerRule.await(() -> ChatHelper.getFriends().size() >= 3 && GroupCache.findGroup(group) != null);
        return group;
    }

    /**
     * Clicks every row of the target list whose id and group flag both match; the flag keeps a
     * user and a group with the same id apart. When nothing matches, nothing is clicked, and the
     * failure only shows later as an unsent message or a confirm that is still disabled.
     */
    private static void choose(ForwardMessageActivity forward, String id, boolean group) {
        ListView targets = (ListView) forward.findViewById(R.id.contact_list);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            ForwardItem item = (ForwardItem) targets.getAdapter().getItem(i);
            if (item.getId().equals(id) && item.isGroup() == group) {
                targets.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void aLinkSharedFromAnotherAppAsStyledTextIsSentToTheChosenFriend() throws Exception {
        // A SpannedString rather than a plain String is put as EXTRA_TEXT, so the screen has to
        // take the shared text from any CharSequence.
        ForwardMessageActivity forward = forwardScreen(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(ServerRule.app(), ForwardMessageActivity.class)
                .putExtra(Intent.EXTRA_TEXT, new SpannedString("the plan http://example.org/plan")));
        Device bobsPhone = new Device(server, bob);
        choose(forward, bob, false);
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        // Blocks until Bob's connection receives the "1100" frame; only then are his offline
        // messages fetched.
        bobsPhone.awaitFrame("1100");
        // The message is compared as JSON text, where slashes may be written as \/, so they are
        // turned back into plain slashes before looking for the link.
        assertTrue(bobsPhone.fetch().getJSONObject(0).toString().replace("\\/", "/").contains("http://example.org/plan"));
        bobsPhone.close();
    }

    @Test
    public void aFileSharedFromAnotherAppIsUploadedAndSentToTheChosenFriendWhoMustBeChosen() throws Exception {
        // The shared file holds a short known text so that the downloaded copy can be compared
        // exactly; deleteOnExit removes it when the JVM stops.
        File photo = File.createTempFile("trip", ".txt");
        photo.deleteOnExit();
        Files.write(photo.toPath(), "postcard".getBytes(StandardCharsets.UTF_8));
        ForwardMessageActivity forward = forwardScreen(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(ServerRule.app(), ForwardMessageActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        Device bobsPhone = new Device(server, bob);
        // Nothing is chosen yet, so the confirm view must start disabled.
        assertFalse(forward.findViewById(R.id.group_select_confirm_textview).isEnabled());
        choose(forward, bob, false);
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        // The shared stream is expected to arrive as a "0104" message whose StrText is a location
        // ending in the temp file's name, from which the content is downloaded again.
        assertEquals("0104", message.getString("Type"));
        assertTrue(message.getString("StrText").endsWith(photo.getName()));
        File received = FileUtil.downloadToCache(message.getString("StrText"));
        assertEquals("postcard", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        // The test also requires the activity to end up showing a dialog after sending.
        ServerRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        bobsPhone.close();
    }

    @Test
    public void aTextForwardedToAFriendAndAGroupArrivesInBoth() throws Exception {
        String group = aliceIsLoggedInWithBobAndCarolInHerGroup();
        Device bobsPhone = new Device(server, bob);

        // The message is handed over through the static sharedMessage field before launch, not
        // through the intent; its text goes in through setSourceId and is expected back as StrText
        // in both copies.
        MessageInfo text = new MessageInfo();
        text.setType(1);
        text.setSourceId("worth reading");
        ForwardMessageActivity.sharedMessage = text;
        // The intent carries Carol's id as toUserID with isGroupChat false, while the targets
        // chosen are Bob and the group.
        ForwardMessageActivity forward = AppDriver.launch(ForwardMessageActivity.class, new Intent(ServerRule.app(), ForwardMessageActivity.class)
                .putExtra("toUserID", carol).putExtra("isGroupChat", false));
        choose(forward, bob, false);
        choose(forward, group, true);
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        // Both frames must reach Bob before either copy is read.
        bobsPhone.awaitFrame("1100");
        bobsPhone.awaitFrame("1200");
        // fetch is expected to return the direct copy; the group copy is read from the group
        // offline endpoint, where FriendID must equal the group id.
        JSONArray single = bobsPhone.fetch();
        assertEquals("worth reading", single.getJSONObject(0).getString("StrText"));
        JSONArray inGroup = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetChatGroupLyOffLineMessage?userid=" + bob)).getJSONArray("result");
        assertEquals("worth reading", inGroup.getJSONObject(0).getString("StrText"));
        assertEquals(group, inGroup.getJSONObject(0).getString("FriendID"));
        bobsPhone.close();
    }

    @Test
    public void aPictureForwardedFromTheChatsLongPressMenuToAFriendAndAGroupArrivesInBoth() throws Exception {
        String group = aliceIsLoggedInWithBobAndCarolInHerGroup();
        Device bobsPhone = new Device(server, bob);
        Device carolsPhone = new Device(server, carol);
        // Alice first sends a photo to Bob in their chat, so there is a picture row to long-press.
        CustomServiceListDetail chat = AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(bob, "13800000002", false));
        AppDriver.sendPhoto(chat);
        bobsPhone.awaitFrame("1100");
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // The long-press waits until the only row carries a non-empty token.
        ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1 && !((MessageInfo) rows.getAdapter().getItem(0)).getToken().isEmpty());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_right_image).performLongClick();
        // The forward entry of the long-press dialog starts ForwardMessageActivity; its intent is
        // taken from the started activities and launched by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_forward).performClick();

        ForwardMessageActivity forward = AppDriver.launch(ForwardMessageActivity.class, AppDriver.awaitStarted(ForwardMessageActivity.class));
        choose(forward, carol, false);
        choose(forward, group, true);
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        bobsPhone.awaitFrame("1200");
        JSONObject inGroup = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetChatGroupLyOffLineMessage?userid=" + bob)).getJSONArray("result").getJSONObject(0);
        assertEquals("0103", inGroup.getString("Type"));
        // The group copy must be a "0103" message whose downloaded file decodes as a bitmap 8
        // pixels wide, the width this test expects from the photo that AppDriver.sendPhoto sends.
        assertEquals(8, BitmapFactory.decodeFile(FileUtil.downloadToCache(inGroup.getString("StrText")).getPath()).getWidth());
        // Carol, chosen as a friend, gets her copy through her own connection as a "1100" frame.
        carolsPhone.awaitFrame("1100");
        assertEquals("0103", carolsPhone.fetch().getJSONObject(0).getString("Type"));
        bobsPhone.close();
        carolsPhone.close();
    }
}
