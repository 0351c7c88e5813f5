/*
 * Exercises the group features: opening and chatting in a group, creating one from chosen friends,
 * quitting, dissolving, renaming, removing and adding members, do-not-disturb, unread counts, and
 * the group assistant's stored records. Most tests call aliceOpensTheInfoOfAGroupWithBob, which
 * fills the shared fields alice, bob, carol, group, main, bobsPhone and chat and then opens the
 * group info screen. bobSaysInTheGroup reads bob, group and bobsPhone, so it works only after
 * those fields are set. Results are checked through frames reaching Bob's Device, the server's
 * HTTP endpoints, Alice's GroupCache and the screens.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.model.GroupInfo;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.unreadcount.ChatUnreadMemberListActivity;
import com.ralnozo.sdkdemo.group.GroupDeleteListActivity;
import com.ralnozo.sdkdemo.group.GroupInformationActivity;
import com.ralnozo.sdkdemo.group.GroupMainActivity;
import com.ralnozo.sdkdemo.group.GroupSelectListActivity;
import com.ralnozo.sdkdemo.group.assistant.GroupAssistantListActivity;
import com.ralnozo.sdkdemo.personal.PersonalInformationChange;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.HttpClientHelper;
import com.ralnozo.sdkjar.http.ImMessageApi;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alice uses the app; Bob and Carol are other phones. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theGroupListOpensTheGroupChatWhoseTextsReachTheMembersAndWhoseRepliesAllShow() throws Exception {
        // This test sets the shared fields itself, including bobsPhone, which bobSaysInTheGroup
        // relies on below.
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        // createGroup takes the owner first and the members after it.
        group = ServerRule.createGroup(alice, bob);
        AppDriver.logIn(server, "13800000001");
        bobsPhone = new Device(server, bob);

        GroupMainActivity groups = AppDriver.launch(GroupMainActivity.class);
        ListView list = (ListView) groups.findViewById(R.id.group_main_list);
        ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent chat = AppDriver.awaitStarted(CustomServiceListDetail.class);
        // The chat intent carries the group's numeric id as the int userid extra.
        assertEquals(Integer.parseInt(group), chat.getIntExtra("userid", 0));

        CustomServiceListDetail screen = AppDriver.launch(CustomServiceListDetail.class, chat);
        ((EditText) screen.findViewById(R.id.custom_service_detail_bottom_edit)).setText("hello team");
        screen.findViewById(R.id.custom_service_detail_bottom_select).performClick();
        // The "1200" frame must carry the group id in its second 20-character field, which starts
        // at offset 24, after the 4-character type and the first field.
        assertEquals(group, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1200"), 24, 20));
        JSONArray received = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetChatGroupLyOffLineMessage?userid=" + bob)).getJSONArray("result");
        // The text itself is read from the server's group offline messages for Bob.
        assertEquals("hello team", received.getJSONObject(0).getString("StrText"));

        // with the main screen up, the notifier only looks at a reply and the conversation list takes it
        ListView rows = (ListView) screen.findViewById(R.id.custom_service_detail_listView);
        // Alice's sent text must be the only row before Bob replies, so the later count of 4 means
        // exactly three replies were added.
        ServerRule.await(() -> rows.getAdapter().getCount() == 1);
        String[] replies = {bobSaysInTheGroup("one"), bobSaysInTheGroup("two"), bobSaysInTheGroup("three")};
        ServerRule.await(() -> rows.getAdapter().getCount() == 4);
        for (String token : replies) {
            // Each reply's token must also end up in the local record table.
            ServerRule.await(() -> new RecordDao(ServerRule.app()).exists(token));
        }
        bobsPhone.close();
    }

    @Test
    public void aGroupMadeOfChosenFriendsIsThereForEveryMemberWhileNoChoiceCantBeConfirmed() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob);
        // At least three cached friends are awaited before the selection screen is launched.
        ServerRule.await(() -> ChatHelper.getFriends().size() >= 3);

        GroupSelectListActivity select = AppDriver.launch(GroupSelectListActivity.class);
        ListView contacts = (ListView) select.findViewById(R.id.contact_list);
        TextView confirm = (TextView) select.findViewById(R.id.group_select_confirm_textview);
        // Confirm stays disabled until a friend is chosen.
        assertFalse(confirm.isEnabled());
        AppDriver.choose(contacts, bob);
        AppDriver.choose(contacts, carol);
        // The label counts the chosen friends, so two picks give 确定(2).
        assertEquals("确定(2)", confirm.getText().toString());
        confirm.performClick();
        Intent chat = AppDriver.awaitStarted(CustomServiceListDetail.class);
        assertTrue(chat.getBooleanExtra("isGroupChat", false));

        // Bob receives a "1210" frame. The server must then list exactly one group for him, with
        // three members (Alice, Bob and Carol), whose id matches the new chat's userid extra.
        bobsPhone.awaitFrame("1210");
        JSONArray bobsGroups = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetGroupMemberList?userid=" + bob + "&groupid=")).getJSONObject("result").getJSONArray("options");
        assertEquals(1, bobsGroups.length());
        assertEquals(3, bobsGroups.getJSONObject(0).getJSONArray("loguserList").length());
        assertEquals(String.valueOf(chat.getIntExtra("userid", 0)), bobsGroups.getJSONObject(0).getJSONObject("_groupinfo").getString("id"));
        bobsPhone.close();
    }

    @Test
    public void aMemberWhoQuitsFromTheGroupInfoLeavesTheGroupAndTheOwnerIsTold() throws Exception {
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(false);
        TextView quit = (TextView) info.findViewById(R.id.group_info_delete_textview);
        // Bob created this group, so Alice is only a member, and the delete view offers quitting.
        assertEquals("退出群组", quit.getText().toString());
        quit.performClick();

        // Bob, who created the group, gets a "1210" frame naming Alice in the field at offset 4.
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1210"), 4, 20));
        ServerRule.await(info::isFinishing);
        assertNull(GroupCache.findGroup(group));
        JSONArray members = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetGroupMemberList?userid=" + bob + "&groupid=")).getJSONObject("result").getJSONArray("options")
                .getJSONObject(0).getJSONArray("loguserList");
        // Only Bob is left among the group's members on the server.
        assertEquals(1, members.length());
        bobsPhone.close();
    }

    @Test
    public void theOwnerDissolvesTheGroupFromItsInfoAndTheMembersAreTold() throws Exception {
        // With Alice as owner, the same delete view dissolves the group.
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(true);
        info.findViewById(R.id.group_info_delete_textview).performClick();

        // Members get a "1211" frame carrying the group id at offset 24, and Bob's group list on
        // the server becomes empty.
        assertEquals(group, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1211"), 24, 20));
        ServerRule.await(info::isFinishing);
        assertNull(GroupCache.findGroup(group));
        assertEquals(0, new JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/GetGroupMemberList?userid="
                + bob + "&groupid=")).getJSONObject("result").getJSONArray("options").length());
        bobsPhone.close();
    }

    @Test
    public void aGroupDissolvedByItsOwnerClosesTheMembersOpenChat() throws Exception {
        // The info screen the helper opens is not used here; what is checked is chat, the group
        // chat opened before it, and the main list.
        aliceOpensTheInfoOfAGroupWithBob(false);
        // Bob's message gives Alice a session row in the main list, which is awaited before the
        // group is dissolved.
        bobSaysInTheGroup("we are done here");
        ListView sessions = (ListView) main.findViewById(R.id.custom_service_listView);
        ServerRule.await(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
        // Bob dissolves the group on the server first. His phone then pushes a "0211" frame: his
        // id and the group id, each padded to 20, then a comma and Alice's id.
        HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/DeleGroupInfo?userid=" + bob + "&groupid=" + group);
        bobsPhone.send("0211" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(group, 20) + "," + alice);
        // The open group chat must close itself, and the cache must drop the group.
        ServerRule.await(chat::isFinishing);
        assertNull(GroupCache.findGroup(group));
        bobsPhone.close();
    }

    @Test
    public void theOwnerRenamesTheGroupFromItsInfoAndTheMembersAreTold() throws Exception {
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(true);
        info.findViewById(R.id.group_info_nickname_relativelayout).performClick();
        // Under Robolectric the rename screen is not started by itself, so its intent is taken
        // from the info screen's pending startActivityForResult and launched by hand.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        PersonalInformationChange change = AppDriver.launch(PersonalInformationChange.class, edit);
        // The rename page is reached by position: child 1 of its root is the text field and child
        // 2 the view that confirms.
        ViewGroup page = (ViewGroup) ((ViewGroup) change.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) page.getChildAt(1)).setText("night shift");
        page.getChildAt(2).performClick();
        // The rename screen's result code and intent are handed back to the info screen
        // explicitly.
        shadowOf(info).receiveResult(edit, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        // The rename must reach Bob as a "1210" frame, and the new name must then show on screen,
        // in GroupCache and on the server.
        bobsPhone.awaitFrame("1210");
        TextView name = (TextView) info.findViewById(R.id.group_info_nickname_textview);
        ServerRule.await(() -> "night shift".equals(name.getText().toString()));
        assertEquals("night shift", GroupCache.findGroup(group).getName());
        JSONObject onServer = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetGroupMemberList?userid=" + bob + "&groupid=")).getJSONObject("result").getJSONArray("options").getJSONObject(0);
        assertEquals("night shift", onServer.getJSONObject("_groupinfo").getString("nickname"));
        bobsPhone.close();
    }

    @Test
    public void theOwnerRemovesAChosenMemberFromTheGroupInfoAndTheRemovedIsTold() throws Exception {
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(true);
        GridView grid = (GridView) info.findViewById(R.id.group_gridview);
        // The last grid cell opens GroupDeleteListActivity for a result, and its intent is
        // launched by hand.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Intent remove = shadowOf(info).getNextStartedActivityForResult().intent;
        GroupDeleteListActivity delete = AppDriver.launch(GroupDeleteListActivity.class, remove);
        AppDriver.pick(delete, bob);

        // The tail of the "1212" frame after 4 + 20 + 20 = 44 characters must be a comma followed
        // by Bob's id, the removed member.
        assertEquals("," + bob, bobsPhone.awaitFrame("1212").substring(44));
        ServerRule.await(delete::isFinishing);
        // The delete screen's result goes back to the info screen, whose member count must then
        // read 1.
        shadowOf(info).receiveResult(remove, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        TextView count = (TextView) info.findViewById(R.id.group_info_members_count_text);
        ServerRule.await(() -> "1".equals(count.getText().toString()));
        bobsPhone.close();
    }

    @Test
    public void aFriendAddedFromTheGroupInfoJoinsTheGroupAndItsMembersAreTold() throws Exception {
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(true);
        GridView grid = (GridView) info.findViewById(R.id.group_gridview);
        // The cell before the last opens GroupSelectListActivity to add friends; Carol, a friend
        // outside the group, is picked.
        grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
        GroupSelectListActivity select = AppDriver.launch(GroupSelectListActivity.class, AppDriver.awaitStarted(GroupSelectListActivity.class));
        AppDriver.pick(select, carol);

        // Bob, an existing member, gets a "1210" frame with the group id at offset 24. Carol's
        // server group list and Alice's cache, now with three members, confirm the join.
        assertEquals(group, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1210"), 24, 20));
        ServerRule.await(select::isFinishing);
        JSONArray carols = new JSONObject(HttpClientHelper.get(System.getProperty("im.server")
                + "/im-sdk/talk/GetGroupMemberList?userid=" + carol + "&groupid=")).getJSONObject("result").getJSONArray("options");
        assertEquals(group, carols.getJSONObject(0).getJSONObject("_groupinfo").getString("id"));
        assertEquals(3, GroupCache.findGroup(group).getMembers().size());
        bobsPhone.close();
    }

    @Test
    public void doNotDisturbSetInTheGroupInfoIsKeptByTheServerAndComesBackWithTheGroupsSoItsMessagesRaiseNoNotification() throws Exception {
        // Alice is a member, not the owner, when she sets do-not-disturb.
        GroupInformationActivity info = aliceOpensTheInfoOfAGroupWithBob(false);
        GroupInfo before = GroupCache.findGroup(group);
        info.findViewById(R.id.group_info_not_disturb).performClick();
        // The server's member list for Alice is polled until its JSON contains gState true.
        ServerRule.await(() -> HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/GetGroupMemberList?userid="
                + alice + "&groupid=").contains("\"gState\":true"));
        // A one-slot array lets the callback lambda set a flag that the wait can read; the sync
        // must report success, not merely finish.
        boolean[] synced = new boolean[1];
        GroupCache.syncGroups(ServerRule.app(), success -> synced[0] = success);
        ServerRule.await(() -> synced[0]);
        // Syncing replaces the cached GroupInfo object, so the flag is read from a fresh copy
        // built from server data, not from the one changed locally.
        assertTrue(GroupCache.findGroup(group) != before);
        assertTrue(GroupCache.findGroup(group).isNotDisturb());

        // All activities are closed so that the incoming message is handled with no screen up.
        AppDriver.closeAll();
        String token = bobSaysInTheGroup("quiet please");
        ServerRule.await(() -> new RecordDao(ServerRule.app()).exists(token));
        // After the record exists, a second of real time passes and the main looper is drained.
        // This lets delayed notification work run before the check that notification 1001 is
        // absent.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) ServerRule.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1001));
        bobsPhone.close();
    }

    @Test
    public void aGroupMessageShowsHowManyHaveNotReadItAndListsThem() throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        group = ServerRule.createGroup(alice, bob + "," + carol);
        AppDriver.logIn(server, "13800000001");
        ServerRule.await(() -> GroupCache.findGroup(group) != null);
        // The chat intent is built for the group, titled team, as a group chat.
        Intent chat = AppDriver.chat(group, "team", true);
        CustomServiceListDetail screen = AppDriver.launch(CustomServiceListDetail.class, chat);
        ((EditText) screen.findViewById(R.id.custom_service_detail_bottom_edit)).setText("lunch?");
        screen.findViewById(R.id.custom_service_detail_bottom_select).performClick();
        ListView sent = (ListView) screen.findViewById(R.id.custom_service_detail_listView);
        // The wait ends once the only row carries a token.
        ServerRule.await(() -> sent.getAdapter().getCount() == 1 && !((MessageInfo) sent.getAdapter().getItem(0)).getToken().isEmpty());
        // Bob's read time for the group is moved forward on the server, leaving Carol as the only
        // member who has not read it.
        HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/updateUserReadTime?userid=" + bob + "&groupid=" + group);

        // A second chat screen is launched on the same intent, and its row must report an unread
        // count of 1.
        ListView rows = (ListView) AppDriver.launch(CustomServiceListDetail.class, chat).findViewById(R.id.custom_service_detail_listView);
        ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1
                && ((MessageInfo) rows.getAdapter().getItem(0)).getUnreadCount() == 1);
        TextView unread = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_right_unread_count);
        // One unread member gives the label 1人未读.
        assertEquals("1人未读", unread.getText().toString());
        unread.performClick();
        ChatUnreadMemberListActivity members = AppDriver.launch(ChatUnreadMemberListActivity.class, AppDriver.awaitStarted(ChatUnreadMemberListActivity.class));
        ListView notRead = (ListView) members.findViewById(R.id.chat_unread_listView);
        ServerRule.await(() -> notRead.getAdapter() != null && notRead.getAdapter().getCount() == 1);
        assertEquals(carol, ((UserInfo) notRead.getAdapter().getItem(0)).getUserId());
        // Bob, who read it, is the single row of the read list.
        assertEquals(1, ((ListView) members.findViewById(R.id.chat_read_listView)).getAdapter().getCount());
    }

    @Test
    public void theGroupAssistantsKeptRecordsShowAsAConversationThatOpensTheirList() throws Exception {
        alice = server.registerUser("13800000001");
        // The record's count 2 and nicknames produce the expected 2位收信人: Bob、Carol line, and its
        // content is the preview shown in the conversation list.
        JSONObject record = new JSONObject().put("id", "1").put("count", 2).put("content", "office closed friday")
                .put("userids", "1002,1003").put("nicknames", "Bob、Carol").put("date", "2026-12-15 09:00:00").put("serverImageUrl", "")
                .put("localImageUIrl", "").put("serverVoiceUrl", "").put("localVoiceUrl", "").put("seconds", 0);
        // The preferences file name ends with Alice's id, so it is written after registration and
        // before login. commit writes it synchronously, so the app finds it when it loads.
        ServerRule.app().getSharedPreferences("group_assistant" + alice, Context.MODE_PRIVATE).edit()
                .putString("group_assistant", new JSONArray().put(record).toString()).commit();
        MainActivity main = AppDriver.logIn(server, "13800000001");
        ListView list = (ListView) main.findViewById(R.id.custom_service_listView);
        // With no real chats, the assistant's record alone makes up the one conversation row.
        ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View entry = list.getAdapter().getView(0, null, list);
        assertEquals("群发助手", ((TextView) entry.findViewById(R.id.custom_service_item_name)).getText().toString());
        assertEquals("office closed friday", ((TextView) entry.findViewById(R.id.custom_service_item_content)).getText().toString());

        // Tapping that row opens GroupAssistantListActivity, whose list is the first child of the
        // content view.
        list.performItemClick(null, 0, 0);
        GroupAssistantListActivity assistant = AppDriver.launch(GroupAssistantListActivity.class, AppDriver.awaitStarted(GroupAssistantListActivity.class));
        ListView records = (ListView) ((ViewGroup) assistant.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, records.getAdapter().getCount());
        assertTrue(records.getAdapter().getItem(0).toString().contains("2位收信人: Bob、Carol"));
    }

    /**
     * Shared by the tests through aliceOpensTheInfoOfAGroupWithBob and bobSaysInTheGroup; JUnit
     * makes a new instance for each test, so they start as null each time.
     */
    private String alice;
    private String bob;
    private String carol;
    private String group;
    private Device bobsPhone;
    private MainActivity main;
    private CustomServiceListDetail chat;

    /** Carol is a friend of Alice's outside the group. */
    private GroupInformationActivity aliceOpensTheInfoOfAGroupWithBob(boolean aliceOwnsIt) throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, bob);
        ServerRule.befriend(alice, carol);
        // aliceOwnsIt picks who creates the group: Alice with Bob as member, or Bob with Alice as
        // member.
        group = aliceOwnsIt ? ServerRule.createGroup(alice, bob) : ServerRule.createGroup(bob, alice);
        main = AppDriver.logIn(server, "13800000001");
        bobsPhone = new Device(server, bob);
        // The group must be in Alice's cache before its chat opens.
        ServerRule.await(() -> GroupCache.findGroup(group) != null);
        chat = AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(group, "team", true));
        // The chat's right button starts the info screen, whose intent is awaited and launched.
        chat.findViewById(R.id.btn_right).performClick();
        return AppDriver.launch(GroupInformationActivity.class, AppDriver.awaitStarted(GroupInformationActivity.class));
    }

    /** Bob's phone sends a text to the group as the app does; returns its token. */
    private String bobSaysInTheGroup(String text) throws Exception {
        // The message is first stored through the HTTP API, which returns its token. The packet
        // built with that token is then pushed from Bob's phone, so the token must exist before
        // the send.
        String token = new JSONObject(ImMessageApi.sendGroupMessage("0100", bob, group, text, "", "", ServerRule.APP_ID))
                .getJSONObject("result").getString("token");
        bobsPhone.send(TextWidthUtils.buildPacket0200(bob, group, token, ""));
        return token;
    }
}
