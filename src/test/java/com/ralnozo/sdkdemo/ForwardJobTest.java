package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.forward.ForwardItem;
import com.ralnozo.sdkdemo.customserver.forward.ForwardMessageActivity;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.SocketStore;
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

    private String alice;
    private String bob;

    private ForwardMessageActivity forwardScreen(Intent intent) throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        ServerRule.await(() -> ChatHelper.getFriends().size() >= 2);
        return AppDriver.launch(ForwardMessageActivity.class, intent);
    }

    private static void choose(ForwardMessageActivity forward, String id) {
        ListView targets = (ListView) forward.findViewById(R.id.contact_list);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            if (((ForwardItem) targets.getAdapter().getItem(i)).getId().equals(id)) {
                targets.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void aFileSharedFromAnotherAppIsUploadedAndSentToTheChosenFriend() throws Exception {
        File photo = File.createTempFile("trip", ".txt");
        photo.deleteOnExit();
        Files.write(photo.toPath(), "postcard".getBytes(StandardCharsets.UTF_8));
        ForwardMessageActivity forward = forwardScreen(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(ServerRule.app(), ForwardMessageActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        choose(forward, bob);
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0104", message.getString("Type"));
        File received = FileUtil.downloadToCache(message.getString("StrText"));
        assertEquals("postcard", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        ServerRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        bobsPhone.close();
    }

    @Test
    public void confirmingWithNobodyChosenSendsNothing() throws Exception {
        MessageInfo text = new MessageInfo();
        text.setType(1);
        text.setSourceId("to nobody");
        ForwardMessageActivity.sharedMessage = text;
        ForwardMessageActivity forward = forwardScreen(new Intent(ServerRule.app(), ForwardMessageActivity.class));
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        forward.findViewById(R.id.group_select_confirm_textview).performClick();
        ServerRule.await(forward::isFinishing);
        assertEquals(0, bobsPhone.fetch().length());
        bobsPhone.close();
    }

    @Test
    public void aTextForwardedToAFriendAndAGroupArrivesInBoth() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        String group = ServerRule.createGroup(alice, bob + "," + carol);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        ServerRule.await(() -> ChatHelper.getFriends().size() >= 3 && GroupCache.findGroup(group) != null);

        MessageInfo text = new MessageInfo();
        text.setType(1);
        text.setSourceId("worth reading");
        ForwardMessageActivity.sharedMessage = text;
        ForwardMessageActivity forward = AppDriver.launch(ForwardMessageActivity.class, new Intent(ServerRule.app(), ForwardMessageActivity.class)
                .putExtra("toUserID", carol).putExtra("isGroupChat", false));
        ListView targets = (ListView) forward.findViewById(R.id.contact_list);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            ForwardItem item = (ForwardItem) targets.getAdapter().getItem(i);
            if (item.getId().equals(bob) && !item.isGroup() || item.getId().equals(group) && item.isGroup()) {
                targets.performItemClick(null, i, i);
            }
        }
        forward.findViewById(R.id.group_select_confirm_textview).performClick();

        bobsPhone.awaitFrame("1100");
        bobsPhone.awaitFrame("1200");
        JSONArray single = bobsPhone.fetch();
        assertEquals("worth reading", single.getJSONObject(0).getString("StrText"));
        JSONArray inGroup = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetChatGroupLyOffLineMessage?userid=" + bob)).getJSONArray("result");
        assertEquals("worth reading", inGroup.getJSONObject(0).getString("StrText"));
        assertEquals(group, inGroup.getJSONObject(0).getString("FriendID"));
        bobsPhone.close();
    }
}
