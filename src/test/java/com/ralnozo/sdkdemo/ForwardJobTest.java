package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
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

/** Alice uses the app; Bob is another phone, in a group with her and Carol. */
@RunWith(RobolectricTestRunner.class)
public class ForwardJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aTextForwardedToAFriendAndAGroupArrivesInBoth() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        String group = new JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/CreateGroup?userid="
                + alice + "&memberIds=" + bob + "," + carol)).getJSONObject("result").getJSONObject("options").getString("id");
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
