/*
 * Robolectric tests of messaging, with Alice logged into the app and a Device connected as Bob,
 * plus Carol where a second sender is needed. They cover pushed messages in the conversation list,
 * pinning and deleting conversations, sending with input limits, notifications, drafts, the
 * message long-press menu, and the chat-info actions on local and server history. Pushed messages
 * and server replies arrive asynchronously, so most checks wait with ServerRule.await. List rows
 * are read back by asking the adapter for a fresh view through the text helper.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.SpeakerUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetailInfo;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.HttpClientHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    /**
     * A new rule per test instance keeps each test's users and records separate.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private String alice;
    private String bob;
    private MainActivity main;
    private Device bobsPhone;

    /**
     * Runs before every test: Alice ends up on MainActivity, befriended with Bob, whose device is
     * connected.
     */
    @Before
    public void aliceIsOnTheMainScreen() throws Exception {
        alice = server.registerUser("13800000001");
        bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        main = AppDriver.logIn(server, "13800000001");
        bobsPhone = new Device(server, bob);
    }

    /**
     * Closes Bob's device after every test, even after a failure.
     */
    @After
    public void bobHangsUp() throws Exception {
        bobsPhone.close();
    }

    @Test
    public void aPushedMessageShowsInTheConversationListWithItsUnreadCount() throws Exception {
        // Bob's text must become row 0's content, with his registered number as the row name and
        // an unread count of "1".
        bobsPhone.sendText(alice, "hi alice");
        ListView list = (ListView) main.findViewById(R.id.custom_service_listView);
        // The adapter is checked for null first because polling can begin before the list has one.
        ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && "hi alice".equals(text(list, 0, R.id.custom_service_item_content)));
        ServerRule.await(() -> "13800000002".equals(text(list, 0, R.id.custom_service_item_name)));
        assertEquals("1", text(list, 0, R.id.custom_service_item_hint));
    }

    /** Bob, then Carol, write to Alice, whose conversation list shows Carol's first; returns Carol's message. */
    private String carolWritesAfterBob(Device carolsPhone, ListView list) throws Exception {
        // Waits for Bob's row before Carol writes, which fixes the order: the newest conversation
        // is at index 0.
        bobsPhone.sendText(alice, "from bob");
        ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // sendText returns the message token, which callers use to find the stored record in
        // RecordDao.
        String token = carolsPhone.sendText(alice, "from carol");
        ServerRule.await(() -> list.getAdapter().getCount() == 2 && "from carol".equals(text(list, 0, R.id.custom_service_item_content)));
        return token;
    }

    /**
     * Registers a third user who is Alice's friend and connects her device; callers must close it
     * because teardown closes only Bob's.
     */
    private Device carolsPhone() throws Exception {
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, carol);
        return new Device(server, carol);
    }

    @Test
    public void aConversationLongPressedInTheListIsPinnedFirstOrDeletedWithItsRecords() throws Exception {
        Device carolsPhone = carolsPhone();
        ListView list = (ListView) main.findViewById(R.id.custom_service_listView);
        String token = carolWritesAfterBob(carolsPhone, list);
        RecordDao records = new RecordDao(ServerRule.app());
        // Waits until Carol's message is stored, so the final assertFalse proves a deletion rather
        // than a record never written.
        ServerRule.await(() -> records.exists(token));

        // Index 1 is Bob's row under Carol's, and pinning it moves "from bob" to index 0. The
        // second long-press at index 1 then hits Carol's row, and deleting it leaves one row and
        // removes her stored message.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_top).performClick();
        ServerRule.await(() -> "from bob".equals(text(list, 0, R.id.custom_service_item_content)));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_delete).performClick();
        ServerRule.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("from bob", text(list, 0, R.id.custom_service_item_content));
        assertFalse(records.exists(token));
        carolsPhone.close();
    }

    @Test
    public void theConversationLongPressedIsTheOneDeletedThoughAMessageMovedItMeanwhile() throws Exception {
        Device carolsPhone = carolsPhone();
        ListView list = (ListView) main.findViewById(R.id.custom_service_listView);
        carolWritesAfterBob(carolsPhone, list);

        // The menu is opened on row 0, Carol's conversation, before Bob's new message moves his
        // row to the top. The delete must still remove Carol's conversation, the one pressed, and
        // leave Bob's.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        bobsPhone.sendText(alice, "bob again");
        ServerRule.await(() -> "bob again".equals(text(list, 0, R.id.custom_service_item_content)));
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_delete).performClick();
        ServerRule.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("bob again", text(list, 0, R.id.custom_service_item_content));
        carolsPhone.close();
    }

    @Test
    public void aTextWithAnEmojiSentFromTheChatReachesBobAndEmptyOrTooLongInputIsNot() throws Exception {
        Intent chat = AppDriver.chat(bob, "13800000002", false);
        CustomServiceListDetail screen = AppDriver.launch(CustomServiceListDetail.class, chat);
        EditText input = (EditText) screen.findViewById(R.id.custom_service_detail_bottom_edit);
        View send = screen.findViewById(R.id.custom_service_detail_bottom_select);
        // Taps send with an empty box. Bob later receives exactly one message, so this tap must
        // send nothing.
        send.performClick();

        // typing with the speaker off leaves the media volume where the user set it
        SpeakerUtil.saveSpeakerState(false, screen);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The voice-call stream is set to 4 and music to 6; after the key press, music must still
        // be at 6.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the 2000th character is a space, which the cut text loses
        input.setText(new String(new char[1999]).replace('\0', 'x') + " xx");
        // The text is 1999 + 3 = 2002 characters. The app must toast the limit and keep 1999
        // characters with the cursor at the end.
        assertEquals("超过输入上限", ShadowToast.getTextOfLatestToast());
        assertEquals(1999, input.getText().length());
        assertEquals(1999, input.getSelectionEnd());

        // The bracketed tag must reach Bob unchanged as StrText, and the box must be empty after
        // sending.
        input.setText("hello [微笑]");
        send.performClick();
        // Waits for the frame with code 1100 before fetching Bob's messages, so the fetch runs
        // after the send has been relayed.
        bobsPhone.awaitFrame("1100");
        JSONArray received = bobsPhone.fetch();
        assertEquals(1, received.length());
        assertEquals("hello [微笑]", received.getJSONObject(0).getString("StrText"));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aMessageWhileTheAppIsClosedRaisesANotificationThatOpensTheChat() throws Exception {
        // Closes every activity first, so the push arrives with no screen open.
        AppDriver.closeAll();
        bobsPhone.sendText(alice, "are you there");
        NotificationManager manager = (NotificationManager) ServerRule.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 1001, then replays its content intent into MainActivity. That
        // must start Bob's chat with his id parsed as the int userid.
        ServerRule.await(() -> shadowOf(manager).getNotification(1001) != null);
        Intent opens = shadowOf(shadowOf(manager).getNotification(1001).contentIntent).getSavedIntent();
        AppDriver.launch(MainActivity.class, opens);
        Intent chat = AppDriver.awaitStarted(CustomServiceListDetail.class);
        assertEquals(Integer.parseInt(bob), chat.getIntExtra("userid", 0));
        AppDriver.launch(CustomServiceListDetail.class, chat);

        // with Bob's chat open, a message from another chat raises one too
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, carol);
        Device carolsPhone = new Device(server, carol);
        carolsPhone.sendText(alice, "hello from carol");
        // Carol's first message only serves to wait until the app knows her as a friend.
        // Cancelling all notifications afterwards means the next check can only pass on the
        // notification for "still there?".
        ServerRule.await(() -> ChatHelper.isFriend(carol));
        manager.cancelAll();
        carolsPhone.sendText(alice, "still there?");
        ServerRule.await(() -> shadowOf(manager).getNotification(1001) != null
                && "still there?".equals(shadowOf(shadowOf(manager).getNotification(1001)).getContentText().toString()));
        carolsPhone.close();
    }

    @Test
    public void aDraftLeftInAChatIsThereWhenItOpensAgain() {
        Intent chat = AppDriver.chat(bob, "13800000002", false);
        CustomServiceListDetail first = AppDriver.launch(CustomServiceListDetail.class, chat);
        ((EditText) first.findViewById(R.id.custom_service_detail_bottom_edit)).setText(" half a thought ");
        // Leaving through the back button is what saves the draft here.
        first.findViewById(R.id.btn_left).performClick();

        // Reopens the chat with the same Intent; the screen must stay open and show the trimmed
        // draft.
        CustomServiceListDetail again = AppDriver.launch(CustomServiceListDetail.class, chat);
        assertFalse(again.isFinishing());
        assertEquals("half a thought", ((EditText) again.findViewById(R.id.custom_service_detail_bottom_edit)).getText().toString());

        // another account signed in on this phone has none of Alice's drafts
        server.registerUser("13800000003");
        // Reuses the same chat Intent after switching accounts, so only the signed-in user
        // differs.
        BaseActivity.logout(again);
        AppDriver.logIn(server, "13800000003");
        CustomServiceListDetail carols = AppDriver.launch(CustomServiceListDetail.class, chat);
        assertEquals("", ((EditText) carols.findViewById(R.id.custom_service_detail_bottom_edit)).getText().toString());
    }

    @Test
    public void aTextRecalledFromTheLongPressMenuLeavesTheChatAndBobIsTold() throws Exception {
        // Recalling sends Bob a frame with code 1199 and empties the chat. Bob's fetch then
        // returns no messages.
        ListView rows = longPressOwnText("oops");
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_back).performClick();
        bobsPhone.awaitFrame("1199");
        ServerRule.await(() -> rows.getAdapter().getCount() == 0);
        assertEquals(0, bobsPhone.fetch().length());
    }

    @Test
    public void aTextDeletedFromTheLongPressMenuLeavesTheChatAndTheRecordsButNotBob() throws Exception {
        ListView rows = longPressOwnText("note to self");
        // The token is read from the sent row before deletion. Local delete clears the row and the
        // record at once, but Bob still fetches his one message.
        String token = ((MessageInfo) rows.getAdapter().getItem(0)).getToken();
        RecordDao records = new RecordDao(ServerRule.app());
        ServerRule.await(() -> records.exists(token));
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_delete).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(records.exists(token));
        assertEquals(1, bobsPhone.fetch().length());
    }

    @Test
    public void aTextCopiedFromTheLongPressMenuIsOnTheClipboard() throws Exception {
        longPressOwnText("copy me");
        // Copy must put the exact text on the clipboard and show the success toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.long_click_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) ServerRule.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChatInfoDeletesTheServerHistoryOnlyWithTheRightPassword() throws Exception {
        bobsPhone.sendText(alice, "old news");
        // Server history of the Alice–Bob chat. The lyLst array inside result is counted before
        // and after each password attempt.
        String history = System.getProperty("im.server") + "/im-sdk/talk/GetChatRecord?userid=" + alice + "&friendid=" + bob + "&token=";
        CustomServiceListDetailInfo info = openChatInfo();
        info.findViewById(R.id.detail_info_delete_message_text).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.dialog_content)).setText("wrong");
        // A wrong password must raise the error toast and leave Bob's message on the server. The
        // same dialog is then reused with the right password, after which the info screen finishes
        // and the history is empty.
        confirm.findViewById(R.id.dialog_left_btn).performClick();
        ServerRule.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new org.json.JSONObject(HttpClientHelper.get(history)).getJSONObject("result").getJSONArray("lyLst").length());

        ((EditText) confirm.findViewById(R.id.dialog_content)).setText("secret");
        confirm.findViewById(R.id.dialog_left_btn).performClick();
        ServerRule.await(info::isFinishing);
        assertEquals(0, new org.json.JSONObject(HttpClientHelper.get(history)).getJSONObject("result").getJSONArray("lyLst").length());
    }

    @Test
    public void theChatInfoDropsTheLocalRecordsAndFetchesThemBackFromTheServerWithThePassword() throws Exception {
        String token = bobsPhone.sendText(alice, "keep a copy");
        RecordDao records = new RecordDao(ServerRule.app());
        ServerRule.await(() -> records.exists(token));
        // Dropping local records needs no password, and the record is gone at once.
        openChatInfo().findViewById(R.id.detail_info_delete_local_message_text).performClick();
        assertFalse(records.exists(token));

        CustomServiceListDetailInfo info = openChatInfo();
        info.findViewById(R.id.detail_info_get_message_text).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.dialog_content)).setText("secret");
        // Fetching history back goes through the password dialog. The wait needs the record
        // restored and the info screen finishing.
        confirm.findViewById(R.id.dialog_left_btn).performClick();
        ServerRule.await(() -> records.exists(token) && info.isFinishing());
    }

    /**
     * Opens Bob's chat and taps its right title button, which must start
     * CustomServiceListDetailInfo; that started Intent is launched and returned.
     */
    private CustomServiceListDetailInfo openChatInfo() {
        Intent chat = AppDriver.chat(bob, "13800000002", false);
        AppDriver.launch(CustomServiceListDetail.class, chat).findViewById(R.id.btn_right).performClick();
        return AppDriver.launch(CustomServiceListDetailInfo.class, AppDriver.awaitStarted(CustomServiceListDetailInfo.class));
    }

    /** Sends a text from the chat and long-presses it once the server has taken it. */
    private ListView longPressOwnText(String text) throws Exception {
        Intent chat = AppDriver.chat(bob, "13800000002", false);
        CustomServiceListDetail screen = AppDriver.launch(CustomServiceListDetail.class, chat);
        ((EditText) screen.findViewById(R.id.custom_service_detail_bottom_edit)).setText(text);
        screen.findViewById(R.id.custom_service_detail_bottom_select).performClick();
        // The send must first reach Bob as a 1100 frame.
        bobsPhone.awaitFrame("1100");
        ListView rows = (ListView) screen.findViewById(R.id.custom_service_detail_listView);
        // The long-press waits until the row holds a token, the same token the delete test later
        // looks up in RecordDao.
        ServerRule.await(() -> rows.getAdapter().getCount() == 1 && !((MessageInfo) rows.getAdapter().getItem(0)).getToken().isEmpty());
        // Long-presses the right-hand content view in a freshly built view of row 0, which opens
        // the menu the callers read from ShadowDialog.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_right_content).performLongClick();
        return rows;
    }

    /**
     * Builds a new view for the row from the adapter and reads one TextView in it, so the row need
     * not be laid out on screen.
     */
    private static String text(ListView list, int row, int view) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText().toString();
    }
}
