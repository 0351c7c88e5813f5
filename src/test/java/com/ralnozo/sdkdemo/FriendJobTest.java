package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdkdemo.friend.FriendAddSearch;
import com.ralnozo.sdkdemo.friend.FriendNewActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.http.HttpClientHelper;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    private FriendAddSearch search(String account) {
        FriendAddSearch search = AppDriver.launch(FriendAddSearch.class);
        ((EditText) search.findViewById(R.id.friend_add_search_edittext)).setText(account);
        search.findViewById(R.id.friend_add_search_confirm_linearlayout).performClick();
        return search;
    }

    @Test
    public void aFoundUserIsAskedAndOnceHeAcceptsBothListsHoldTheOther() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        MainActivity main = AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());

        search("13800000002");
        AppDriver.awaitStarted(FriendPersinalInformation.class);
        assertEquals(bob, FriendPersinalInformation.currentFriend.getUserId());
        FriendPersinalInformation profile = AppDriver.launch(FriendPersinalInformation.class);
        profile.findViewById(R.id.friend_info_add_textview).performClick();
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1110"), 4, 20));

        // Bob accepts on his phone: the same request from his side, then the accepted push
        ServerRule.befriend(bob, alice);
        bobsPhone.send("0111" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(alice, 20));
        ListView friends = (ListView) main.findViewById(R.id.contact_list);
        ServerRule.await(() -> rowOf(friends, bob) >= 0);
        bobsPhone.close();
    }

    @Test
    public void aFriendDeletedFromHisProfileLeavesTheListAndIsTold() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        MainActivity main = AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        ListView friends = (ListView) main.findViewById(R.id.contact_list);
        ServerRule.await(() -> rowOf(friends, bob) > 0);
        friends.performItemClick(null, rowOf(friends, bob), 0);

        FriendPersinalInformation profile = AppDriver.launch(FriendPersinalInformation.class, AppDriver.awaitStarted(FriendPersinalInformation.class));
        profile.findViewById(R.id.friend_info_delete_textview).performClick();
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1112"), 4, 20));
        ServerRule.await(profile::isFinishing);
        assertFalse(ChatHelper.isFriend(bob));
        bobsPhone.close();
    }

    private static int rowOf(ListView friends, String id) {
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            Object row = friends.getAdapter().getItem(i);
            if (row instanceof UserInfo && id.equals(((UserInfo) row).getUserId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anUnknownAccountIsNotFoundAndOneselfIsNotAsked() {
        server.registerUser("13800000001");
        AppDriver.logIn(server, "13800000001");
        search("13900000000");
        ServerRule.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

        search("13800000001");
        FriendPersinalInformation profile = AppDriver.launch(FriendPersinalInformation.class, AppDriver.awaitStarted(FriendPersinalInformation.class));
        profile.findViewById(R.id.friend_info_add_textview).performClick();
        assertEquals("不能添加自己为同事", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void underNewFriendsOneRequestIsAcceptedAndAnotherTakenAway() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        String carol = server.registerUser("13800000003");
        String admin = System.getProperty("im.server") + "/im-sdk/admin/";
        HttpClientHelper.get(admin + "ApplyFriend?userid=" + bob + "&friendid=" + alice);
        HttpClientHelper.get(admin + "ApplyFriend?userid=" + carol + "&friendid=" + alice);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        ListView requests = (ListView) AppDriver.launch(FriendNewActivity.class).findViewById(R.id.friend_new_list);
        ServerRule.await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 2);

        TextView add = (TextView) requests.getAdapter().getView(0, null, requests).findViewById(R.id.confirm_textview);
        add.performClick();
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1111"), 4, 20));
        ServerRule.await(() -> "已添加".equals(add.getText().toString()));
        assertTrue(HttpClientHelper.get(admin + "IsFriends?userid=" + bob + "&friendid=" + alice).contains("true"));

        requests.getOnItemLongClickListener().onItemLongClick(requests, null, 1, 1);
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        ServerRule.await(() -> requests.getAdapter().getCount() == 1);
        assertFalse(HttpClientHelper.get(admin + "GetFriendsList?userid=" + alice).contains(carol));
        bobsPhone.close();
    }
}
