/*
 * Tests WorkMainDetail, the WebView screen for work pages. A link tapped in a chat opens it with
 * the account appended only to the app's own URLs. It passes GPS fixes to the page through
 * javascript URLs and asks the page to reload after a move. Its file chooser answers the page with
 * a picked file, a camera photo or nothing. aliceTapsALinkFromBobTo sets up both accounts and the
 * chat, and stores Alice's id in the field that the assertions read.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.work.WorkMainDetail;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class WorkJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by aliceTapsALinkFromBobTo; null in the test that does not call it.
     */
    private String alice;

    /** Bob sends the logged-in Alice a link to page, which she taps in their chat; returns what it starts. */
    private Intent aliceTapsALinkFromBobTo(String page) throws Exception {
        alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        // Device logs Bob's own push socket in, so the message arrives as one from a second phone.
        Device bobsPhone = new Device(server, bob);
        // The page goes in sendMessage's length argument with type "0150". The chat row is then
        // expected to hold it as a clickable span.
        bobsPhone.sendMessage("0150", alice, "a page", page);
        CustomServiceListDetail chat = AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(bob, "13800000002", false));
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // The adapter is set and filled asynchronously, so both the null check and the count are
        // polled.
        ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // The row is inflated from the adapter with no convert view, and the span's onClick is
        // called directly instead of touching the screen.
        TextView link = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_left_content);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Bob's socket can close before the wait, because the click has already started the work
        // screen.
        bobsPhone.close();
        return AppDriver.awaitStarted(WorkMainDetail.class);
    }

    @Test
    public void aLinkInAChatOpensItsWorkPageWhichIsHandedThePositionAndReloadedOnAMove() throws Exception {
        String page = System.getProperty("im.server") + "/work/Daka";
        Intent opened = aliceTapsALinkFromBobTo(page);
        // The app's own host gets loginUserID and loginUserName as a query. startsWith allows
        // further parameters after them.
        assertTrue(opened.getStringExtra("loadUrl").startsWith(page + "?loginUserID=" + alice + "&loginUserName=13800000001"));
        WorkMainDetail work = AppDriver.launch(WorkMainDetail.class, opened);
        WebView web = (WebView) work.findViewById(R.id.webView1);
        // The screen must load exactly the URL it was handed, account parameters included.
        assertEquals(opened.getStringExtra("loadUrl"), shadowOf(web).getLastLoadedUrl());
        AppDriver.gpsFix(31.25, 121.5);
        // The position arrives asynchronously after the fix. GetLocation then writes it into the
        // page as SetLocation(lat,lng,...).
        ServerRule.await(() -> work.currentLatLng != null);
        work.GetLocation();
        ServerRule.await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript: SetLocation(31.25,121.5,"));
        // The main looper is advanced four seconds before the second fix. That fix, 0.01 degrees
        // of latitude away, must lead to a reloadpage call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppDriver.gpsFix(31.26, 121.5);
        ServerRule.await(() -> "javascript: reloadpage()".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void theWorkPagesFileChooserHandsThePageAPickedFileOrAPhotoTaken() throws Exception {
        server.registerUser("13800000001");
        AppDriver.logIn(server, "13800000001");
        WorkMainDetail work = AppDriver.launch(WorkMainDetail.class, new Intent(ServerRule.app(), WorkMainDetail.class)
                .putExtra("loadUrl", System.getProperty("im.server") + "/work/leave"));
        WebView web = (WebView) work.findViewById(R.id.webView1);
        // A one-slot array lets the callback lambda store the Uris it is handed, so the test can
        // read them.
        Uri[][] handed = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handed[0] = uris, null);
        // Item 1 of the chooser dialog leads to a GET_CONTENT pick and item 0 to the camera, as
        // the started intents below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(ServerRule.app().getCacheDir(), "sick-note.jpg");
        // The picked file only has to exist; its three bytes are not an image.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        // receiveResult delivers the result to the screen as if the picker had returned it.
        shadowOf(work).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), handed[0][0]);

        // or a photo that the camera hands back
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handed[0] = uris, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(work).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns an 8 by 8 bitmap in the "data" extra. The page must then get a file
        // URI whose content decodes as an image.
        shadowOf(work).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(BitmapFactory.decodeFile(handed[0][0].getPath()) != null);

        // a pick that hands back no file still answers the page, with nothing
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handed[0] = uris, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Preset to an empty array, so that null proves the callback was called with null rather
        // than not at all.
        handed[0] = new Uri[0];
        shadowOf(work).receiveResult(shadowOf(work).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(handed[0]);
    }

    @Test
    public void aLinkToAnotherHostOpensWithoutTheAccountWhichOnlyTheAppsOwnPagesAreHanded() throws Exception {
        Intent opened = aliceTapsALinkFromBobTo("http://elsewhere.example/page");
        // A foreign URL is passed on unchanged, with no account query added.
        assertEquals("http://elsewhere.example/page", opened.getStringExtra("loadUrl"));
        WorkMainDetail work = AppDriver.launch(WorkMainDetail.class, opened);
        WebView web = (WebView) work.findViewById(R.id.webView1);
        work.GetUserInfo();
        // Running the main looper lets any loadUrl that GetUserInfo posts happen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript: SetUser("));

        WorkMainDetail own = AppDriver.launch(WorkMainDetail.class, new Intent(ServerRule.app(), WorkMainDetail.class)
                .putExtra("loadUrl", System.getProperty("im.server") + "/work/Daka"));
        own.GetUserInfo();
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own page must get SetUser with the login name as its first argument.
        assertTrue(shadowOf((WebView) own.findViewById(R.id.webView1)).getLastLoadedUrl().startsWith("javascript: SetUser('13800000001',"));
    }
}
