/*
 * One Robolectric scenario for collected messages. Bob's device sends Alice a text, an uploaded
 * image and a work-page message, and Alice collects each one from the chat's long-press menu while
 * the server's collection list is polled for it. The collection screen then opens the image in
 * GalleryActivity and the work page in WorkMainDetail. The search screen filters the list by
 * keyword, and a long-press delete removes the text from the server's list. clickText finds the
 * delete entry by its shown text.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkdemo.personal.collection.CollectionActivity;
import com.ralnozo.sdkdemo.personal.collection.CollectionSearchActivity;
import com.ralnozo.sdkdemo.work.WorkMainDetail;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.HttpClientHelper;
import com.ralnozo.sdkjar.http.ImMessageApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobTest {
    /**
     * Each test instance gets its own rule, so users and records start empty.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aCollectedMessageIsListedFoundAndDeleted() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob);
        bobsPhone.sendText(alice, "the meeting is at ten");
        // An 8x8 PNG is written to the cache directory and uploaded, and the upload result is sent
        // as the body of the 0103 message.
        File photo = new File(ServerRule.app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bobsPhone.sendMessage("0103", alice, ImMessageApi.uploadFile(photo.getPath()), "");
        String workPage = System.getProperty("im.server") + "/work/Daka";
        // Only the last message's token is awaited, so all three are stored before Bob's device
        // closes and the chat opens.
        String token = bobsPhone.sendMessage("0150", alice, "clock in", workPage);
        ServerRule.await(() -> new RecordDao(ServerRule.app()).exists(token));
        bobsPhone.close();

        CustomServiceListDetail chat = AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(bob, "13800000002", false));
        ListView messages = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // Exactly three rows are expected, in send order: text, image, work message.
        ServerRule.await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);
        String favourites = System.getProperty("im.server") + "/im-sdk/talk/CollectionByItem?userid=" + alice;
        // For each row, the view to long-press and the substring the server's collection response
        // must then contain; the image and work rows are matched by their quoted codes.
        int[] held = {R.id.custom_service_item_left_content, R.id.custom_service_item_left_image, R.id.custom_service_item_left_content};
        String[] collected = {"the meeting is at ten", "\"0103\"", "\"0150\""};
        for (int row = 0; row < 3; row++) {
            messages.getAdapter().getView(row, null, messages).findViewById(held[row]).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.long_click_collection).performClick();
            String favourite = collected[row];
            // favourite is a separate local because the lambda cannot capture row, which changes
            // on every pass.
            ServerRule.await(() -> HttpClientHelper.get(favourites).contains(favourite));
        }

        CollectionActivity collection = AppDriver.launch(CollectionActivity.class);
        ListView kept = (ListView) collection.findViewById(R.id.collection_listView);
        ServerRule.await(() -> kept.getAdapter() != null && kept.getAdapter().getCount() == 3);
        // Item 1 is the image and item 2 the work message, whose page must open with loginUserID
        // set to Alice added to the URL.
        kept.performItemClick(null, 1, 1);
        GalleryActivity gallery = AppDriver.launch(GalleryActivity.class, AppDriver.awaitStarted(GalleryActivity.class));
        ImageView full = (ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ServerRule.await(() -> full.getDrawable() != null);
        kept.performItemClick(null, 2, 2);
        assertTrue(AppDriver.awaitStarted(WorkMainDetail.class).getStringExtra("loadUrl").startsWith(workPage + "?loginUserID=" + alice));

        collection.findViewById(R.id.btn_search).performClick();
        CollectionSearchActivity search = AppDriver.launch(CollectionSearchActivity.class, AppDriver.awaitStarted(CollectionSearchActivity.class));
        // The search page's first child is the input and its second the results list; typing
        // "meeting" must leave one match.
        LinearLayout page = (LinearLayout) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) page.getChildAt(0)).setText("meeting");
        assertEquals(1, ((ListView) page.getChildAt(1)).getAdapter().getCount());

        // Item 0 is the collected text; its menu's delete entry is found by its text, and the
        // server must then drop that text.
        kept.getOnItemLongClickListener().onItemLongClick(kept, null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        clickText((ViewGroup) menu.getWindow().getDecorView(), "删除");
        ServerRule.await(() -> !HttpClientHelper.get(favourites).contains("the meeting is at ten"));
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given string. It
     * clicks the first match and returns performClick's result, or false when nothing matches. If
     * a nested click reports false, the search goes on to later siblings.
     */
    private static boolean clickText(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && clickText((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }
}
