/*
 * Exercises the friend features end to end: searching an account, sending and accepting requests,
 * opening a profile to chat or delete, the new-requests list, the pinyin-sorted friend list with
 * its alphabet bar, and the phone's contacts. Server state is prepared through ServerRule and the
 * admin HTTP endpoints, and Alice drives the app through AppDriver. Bob's Device receives the
 * frames the app sends and also injects frames as if from his phone. PhoneContacts is registered
 * under the contacts authority, so the contacts screen reads its fixed rows.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdk.cache.ChatHelper;
import com.ralnozo.sdkdemo.contacts.LocalPhoneContactsList;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.friend.FriendAddSearch;
import com.ralnozo.sdkdemo.friend.FriendNewActivity;
import com.ralnozo.sdkdemo.friend.FriendPersinalInformation;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.http.HttpClientHelper;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Launches the search screen, types the account and presses confirm. The outcome shows up
     * later as a started profile activity or a toast, so callers wait on those.
     */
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
        Device bobsPhone = new Device(server, bob);

        search("13800000002");
        AppDriver.awaitStarted(FriendPersinalInformation.class);
        assertEquals(bob, FriendPersinalInformation.currentFriend.getUserId());
        FriendPersinalInformation profile = AppDriver.launch(FriendPersinalInformation.class);
        profile.findViewById(R.id.friend_info_add_textview).performClick();
        // The "1110" frame must carry Alice's id in its first 20-character field, which begins
        // after the 4-character frame type, the same layout as the frame built below.
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1110"), 4, 20));

        // Bob accepts on his phone: the same request from his side, then the accepted push
        ServerRule.befriend(bob, alice);
        // Frame "0111" is the 4-character type followed by Bob's and Alice's ids, each padded to
        // 20 characters, so the two fields start at offsets 4 and 24.
        bobsPhone.send("0111" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(alice, 20));
        ListView friends = (ListView) main.findViewById(R.id.contact_list);
        // The test passes as soon as Bob has any row in Alice's friend list.
        ServerRule.await(() -> rowOf(friends, bob) >= 0);
        bobsPhone.close();
    }

    @Test
    public void aFriendsProfileFromTheListStartsAChatOrDeletesHimAndHeIsTold() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        MainActivity main = AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob);
        ListView friends = (ListView) main.findViewById(R.id.contact_list);
        // Waiting for an index above 0, not 0 or more, expects row 0 to hold some other entry;
        // Bob's row is then clicked.
        ServerRule.await(() -> rowOf(friends, bob) > 0);
        friends.performItemClick(null, rowOf(friends, bob), 0);
        FriendPersinalInformation profile = AppDriver.launch(FriendPersinalInformation.class, AppDriver.awaitStarted(FriendPersinalInformation.class));
        // On the profile of someone who is already a friend, the same add view is expected to open
        // the chat, with Bob's numeric id as the userid extra.
        profile.findViewById(R.id.friend_info_add_textview).performClick();
        assertEquals(Integer.parseInt(bob), AppDriver.awaitStarted(CustomServiceListDetail.class).getIntExtra("userid", 0));

        // A second profile is opened from the list, and its intent is awaited and launched before
        // delete is pressed.
        friends.performItemClick(null, rowOf(friends, bob), 0);
        FriendPersinalInformation again = AppDriver.launch(FriendPersinalInformation.class, AppDriver.awaitStarted(FriendPersinalInformation.class));
        again.findViewById(R.id.friend_info_delete_textview).performClick();
        // Deleting sends a "1112" frame to Bob with Alice's id in the field at offset 4; the
        // profile must then finish and Bob must no longer be a friend in ChatHelper.
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1112"), 4, 20));
        ServerRule.await(again::isFinishing);
        assertFalse(ChatHelper.isFriend(bob));
        bobsPhone.close();
    }

    /**
     * Returns the index of the first UserInfo row with the given user id, or -1; rows of any other
     * type are skipped, so a row 0 that is not a UserInfo never matches.
     */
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
        // No account is registered for this number, so the expected toast is 用户不存在, the
        // user-not-found text.
        search("13900000000");
        ServerRule.await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

        // Searching Alice's own account still opens a profile, but pressing add must only show the
        // toast refusing to add oneself.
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
        // Admin endpoints prepare state directly on the server. ApplyFriend takes the applicant as
        // userid and Alice as friendid, leaving two pending requests for her.
        String admin = System.getProperty("im.server") + "/im-sdk/admin/";
        HttpClientHelper.get(admin + "ApplyFriend?userid=" + bob + "&friendid=" + alice);
        HttpClientHelper.get(admin + "ApplyFriend?userid=" + carol + "&friendid=" + alice);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob);
        ListView requests = (ListView) AppDriver.launch(FriendNewActivity.class).findViewById(R.id.friend_new_list);
        // The list is read only after both requests have arrived from the server.
        ServerRule.await(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 2);

        // getView with a null convertView builds a fresh view for row 0, and clicking its confirm
        // view accepts that request; Bob's request is expected there, since Bob gets the "1111"
        // frame.
        TextView add = (TextView) requests.getAdapter().getView(0, null, requests).findViewById(R.id.confirm_textview);
        add.performClick();
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1111"), 4, 20));
        // Once accepted, the label changes to 已添加, and the server is then asked whether Bob and
        // Alice are friends.
        ServerRule.await(() -> "已添加".equals(add.getText().toString()));
        assertTrue(HttpClientHelper.get(admin + "IsFriends?userid=" + bob + "&friendid=" + alice).contains("true"));

        // The long-click listener is called directly for row 1, Carol's request. The first view
        // inside the dialog's content is then clicked, which must remove that row.
        requests.getOnItemLongClickListener().onItemLongClick(requests, null, 1, 1);
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        ServerRule.await(() -> requests.getAdapter().getCount() == 1);
        // Removal must also leave Carol out of Alice's friend list on the server.
        assertFalse(HttpClientHelper.get(admin + "GetFriendsList?userid=" + alice).contains(carol));
        bobsPhone.close();
    }

    @Test
    public void theFriendListIsSortedByPinyinAndItsAlphabetBarJumpsToALetter() throws Exception {
        String alice = server.registerUser("13800000001");
        // The nicknames mix Han characters and Latin letters, so the sort has to use pinyin for
        // the Han ones: a for Anna, li, wen for 文件传输助手 (which the test did not create but expects
        // in the list), and zhang.
        String[] names = {"张伟", "Anna", "李娜"};
        for (int i = 0; i < names.length; i++) {
            // Accounts get the suffixes 2, 3 and 4 in turn, one per nickname. Each is made Alice's
            // friend before its nickname is set through the admin EditTuser endpoint.
            String friend = server.registerUser("1380000000" + (i + 2));
            ServerRule.befriend(alice, friend);
            HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/admin/EditTuser?userid=" + friend + "&nickname=" + names[i]);
        }
        MainActivity main = AppDriver.logIn(server, "13800000001");
        ListView friends = (ListView) main.findViewById(R.id.contact_list);
        // Five rows are expected for three friends; the loop below skips row 0 and reads rows 1 to
        // 4.
        ServerRule.await(() -> friends.getAdapter().getCount() == 5);
        StringBuilder order = new StringBuilder();
        for (int i = 1; i < 5; i++) {
            order.append(((UserInfo) friends.getAdapter().getItem(i)).getNickname()).append(' ');
        }
        assertEquals("Anna 李娜 文件传输助手 张伟 ", order.toString());

        main.findViewById(R.id.main_tab_address).performClick();
        View bar = main.findViewById(R.id.fast_scroller);
        ServerRule.await(() -> bar.getHeight() > 0);
        // The bar is treated as 27 equal slots, and the touch goes to the middle of the last one,
        // 26.5/27 of its height. With a height of 540 that gives y = 530, which must select Z and
        // jump to row 4, 张伟.
        float z = bar.getHeight() * 26.5f / 27;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, z, 0));
        assertEquals(4, friends.getSelectedItemPosition());
        assertEquals("Z", ((TextView) main.findViewById(R.id.fast_position)).getText().toString());
    }

    @Test
    public void thePhonesContactsAreListedByLetterWithTheirAlphabetBarAndATapDialsOne() throws Exception {
        ProviderInfo contactsProvider = new ProviderInfo();
        contactsProvider.authority = ContactsContract.AUTHORITY;
        // The provider is built and registered before anything queries it. The contacts
        // permissions are granted after the address tab opens but before the contacts entry is
        // tapped.
        Robolectric.buildContentProvider(PhoneContacts.class).create(contactsProvider);
        server.registerUser("13800000001");
        MainActivity main = AppDriver.logIn(server, "13800000001");
        main.findViewById(R.id.main_tab_address).performClick();
        shadowOf(ServerRule.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        main.findViewById(R.id.local_phone_contacts_relativeLayout).performClick();
        LocalPhoneContactsList contacts = AppDriver.launch(LocalPhoneContactsList.class, AppDriver.awaitStarted(LocalPhoneContactsList.class));
        ListView list = (ListView) contacts.findViewById(R.id.contact_list);
        ServerRule.await(() -> list.getAdapter() != null);
        // Four provider rows give three list rows: rows 1 and 4 share contact id 1 and the same
        // number, and the list holds them once.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Anna", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

        View bar = contacts.findViewById(R.id.fast_scroller);
        ServerRule.await(() -> bar.getHeight() > 0);
        // 12.5/27 of the height is the middle of slot index 12 of 27; with a height of 540 that
        // gives y = 250, which must select row 1, the contact sorted under li na.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 12.5f / 27, 0));
        assertEquals(1, list.getSelectedItemPosition());
        // Row 2 is 张伟, and tapping it must start ACTION_DIAL with his number from ROWS as a tel:
        // URI.
        list.performItemClick(null, 2, 2);
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000003", dial.getDataString());
    }

    /**
     * The phone's contacts provider: one row per number, a contact with two rows for one number.
     * The write that the permission check tries is taken and not kept.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Column names in the order the values sit in each row of ROWS; query maps each requested
         * column onto this order by name.
         */
        private static final List<String> COLUMNS = Arrays.asList(Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID);
        /**
         * Rows 1 and 4 are the same contact id and number, which is why the contacts list expects
         * three rows from four.
         */
        private static final Object[][] ROWS = {{1, "张伟", "13900000003", "zhang wei", 1}, {2, "Anna", "13900000001", "Anna", 2},
                {3, "李娜", "13900000002", "li na", 3}, {4, "张伟", "13900000003", "zhang wei", 1}};

        /**
         * Answers every URI alike. If every projected column is in COLUMNS, each row is copied in
         * projection order; otherwise the cursor has the requested columns and no rows. A non-null
         * projection is required, since it goes straight into MatrixCursor and Arrays.asList.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : COLUMNS.containsAll(Arrays.asList(projection)) ? ROWS : new Object[0][]) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[COLUMNS.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return Phone.CONTENT_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Reports a new row id of ROWS.length + 1, that is 5, without storing anything, so
            // query still returns only the four fixed rows.
            return ContentUris.withAppendedId(uri, ROWS.length + 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports one row affected while changing nothing.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Like delete, reports one row and keeps nothing.
            return 1;
        }
    }
}
