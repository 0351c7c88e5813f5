/*
 * Exercises RecordDao on the app's database under Robolectric. Each test stores one-message
 * conversations through save, then checks unread counts, history paging, the swap of a local token
 * for the server's, and removal of messages by token, date and chat.
 */
package com.ralnozo.sdkjar.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.sdkjar.data.Conversation;
import com.ralnozo.sdkjar.data.Label;
import com.ralnozo.sdkjar.data.MessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordDaoTest {
    private final RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());

    /**
     * Stores one conversation whose current message has the given token and time stamp. mine marks
     * the message as sent by this user. The date's day digit is ts % 9 + 1, so ts 1 gives day 2
     * and ts 5 gives day 6.
     */
    private void save(int chat, boolean group, String token, long ts, boolean mine) {
        MessageInfo message = new MessageInfo();
        message.setToken(token);
        message.setTimestamp(ts);
        message.setEnabled(mine);
        message.setSourceId("text " + token);
        message.setDate("2026-01-0" + (ts % 9 + 1) + " 10:00:00");
        Conversation conversation = new Conversation(group);
        conversation.setTargetId(chat);
        conversation.setCurrent(message);
        assertTrue(dao.saveConversation(conversation));
    }

    @Test
    public void incomingMessagesStayUnreadUntilTheirChatIsOpened() {
        save(1001, false, "a", 1, false);
        save(1001, false, "b", 2, true);
        save(1001, true, "c", 3, false);
        save(1002, false, "d", 4, false);

        // Only the three messages not marked as mine count as unread. Deleting chat 1001 removes
        // both its private and its group message, which leaves just d.
        assertEquals(3, dao.count());
        assertEquals(1, dao.countWhere("1001", false));
        assertEquals(1, dao.countWhere("1001", true));

        dao.delete("1001");
        assertEquals(1, dao.count());
        assertEquals(0, dao.countWhere("1001", false));
    }

    @Test
    public void historyPagesGoBackFifteenAtATimeOldestFirst() {
        for (int i = 1; i <= 20; i++) {
            save(1001, false, "t" + i, i, false);
        }
        save(1002, false, "other", 5, false);

        // The page holds the fifteen messages of private chat 1001 older than ts 18, oldest first,
        // so t3 to t17. Before ts 3 only t1 and t2 remain, and the chat 1002 message never
        // appears.
        List<MessageInfo> page = dao.queryByTime("1001", 18, false).get(0).getMessages();
        assertEquals(15, page.size());
        assertEquals("t3", page.get(0).getToken());
        assertEquals("t17", page.get(14).getToken());
        assertEquals("text t17", page.get(14).getSourceId());
        assertEquals(2, dao.queryByTime("1001", 3, false).get(0).getMessages().size());
        assertEquals("t1", dao.queryValue("1001", false));
    }

    @Test
    public void aSentMessageTakesItsServerTokenAndARecallRemovesIt() {
        save(1001, false, "local", 1, true);
        // Swapping the local token for the server's also sets send state 3 and the server's time
        // stamp 5.
        dao.saveRecord("local", "server", "", "2026-01-01 10:00:00", 5);
        assertFalse(dao.exists("local"));
        assertTrue(dao.exists("server"));
        MessageInfo sent = dao.queryAll().get(0).getCurrent();
        assertEquals(3, sent.getSendState());
        assertEquals(5, sent.getTimestamp());

        Label label = new Label();
        label.setText("server");
        label.setCount(2);
        dao.saveAll(Collections.singletonList(label));
        assertEquals(2, dao.queryAll().get(0).getCurrent().getUnreadCount());

        dao.purge("server");
        assertTrue(dao.queryAll().isEmpty());
    }

    @Test
    public void resetDropsMessagesUpToItsDateAndArchiveDropsAChat() {
        save(1001, false, "old", 1, false);
        save(1001, false, "new", 5, false);
        save(1002, true, "group", 6, false);

        // ts 1 falls on day 2, before the reset's day 3, so old is dropped. new falls on day 6, so
        // it stays.
        dao.reset("2026-01-03 00:00:00");
        assertFalse(dao.exists("old"));
        assertTrue(dao.exists("new"));

        dao.archive("1002", true);
        assertEquals(1, dao.queryAll().size());
        dao.reset("");
        assertTrue(dao.queryAll().isEmpty());
    }
}
