/*
 * Drives the search screen end to end under Robolectric against the ServerRule server. Two
 * registered users are made friends and share a renamed group, and the first user logs in through
 * AppDriver. Text typed into the search field filters the group and friend lists. A tapped row
 * must start CustomServiceListDetail with the matching id and chat flag, and text that matches
 * nothing must raise a toast.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.search.SearchMainActivity;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.http.HttpClientHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Alice uses the app. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aGroupFoundByThePinyinOfItsNameAndAFriendFoundByNameOpenTheirChatsWhileNoMatchSaysSo() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        String group = ServerRule.createGroup(alice, bob);
        // The rename goes straight to the server over HTTP before login, so the search below has a
        // name to match by its pinyin.
        HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/talk/EditGroupNameByid?groupid=" + group + "&nickname=销售部");
        MainActivity main = AppDriver.logIn(server, "13800000001");
        // The search below expects the group to be known locally, so the test waits until
        // GroupCache holds it after login.
        ServerRule.await(() -> GroupCache.findGroup(group) != null);

        main.findViewById(R.id.main_search).performClick();
        // The click only requests the activity, since Robolectric does not start activities by
        // itself. awaitStarted catches the intent and launch builds the screen from it.
        SearchMainActivity search = AppDriver.launch(SearchMainActivity.class, AppDriver.awaitStarted(SearchMainActivity.class));
        EditText input = (EditText) search.findViewById(R.id.search_main_edittext);
        input.setText("xiaoshou");
        ListView groups = (ListView) search.findViewById(R.id.serach_group_list);
        assertEquals(1, groups.getAdapter().getCount());
        // With only the group matching, the friend section must stay GONE, not just empty.
        assertEquals(View.GONE, search.findViewById(R.id.serach_friend_list_linearLayout).getVisibility());
        // A null view at position 0 taps the first and only row.
        groups.performItemClick(null, 0, 0);
        Intent chat = AppDriver.awaitStarted(CustomServiceListDetail.class);
        // The chat gets the group id as an int "userid" extra, so the string id from createGroup
        // is parsed to compare. The defaults 0 and false make a missing extra fail.
        assertEquals(Integer.parseInt(group), chat.getIntExtra("userid", 0));
        assertTrue(chat.getBooleanExtra("isGroupChat", false));

        // The friend is matched by the number they registered with, which replaces the previous
        // query.
        input.setText("13800000002");
        ListView friends = (ListView) search.findViewById(R.id.serach_friend_list);
        assertEquals(1, friends.getAdapter().getCount());
        friends.performItemClick(null, 0, 0);
        chat = AppDriver.awaitStarted(CustomServiceListDetail.class);
        assertEquals(Integer.parseInt(bob), chat.getIntExtra("userid", 0));
        // The default here is true, so a missing extra fails this false assertion.
        assertFalse(chat.getBooleanExtra("isGroupChat", true));

        input.setText("nobody");
        assertEquals("没有搜索结果", ShadowToast.getTextOfLatestToast());
    }
}
