/*
 * Drives the chat screen end to end against a test server for each kind of media message, from two
 * sides: Alice acts through the app's real activities and views under Robolectric, while Bob is a
 * Device that talks to the same server directly. Each test either triggers a send in the UI and
 * then reads what reached Bob through awaitFrame and fetch, downloading the stored file to compare
 * its content, or has Bob upload and send a message and then checks the row it makes in Alice's
 * list and the screen a tap on it opens. Users, friendship, login and the open chat all exist
 * before any test body runs, and Bob's connection is closed after each test.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.net.Uri;

import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetailInfo;
import com.ralnozo.sdkdemo.customserver.filerecord.FileRecordActivity;
import com.ralnozo.sdkdemo.customserver.location.SendLocation;
import com.ralnozo.sdkdemo.customserver.location.ShowLocation;
import com.ralnozo.sdkdemo.video.VideoPlayActivity;
import com.ralnozo.sdkdemo.customserver.photo.GalleryActivity;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.MessageInfo;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.http.ImMessageApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {
    /**
     * Gives each test its own server; the setup uses it to register both users before the app logs
     * in.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Bob's connection, opened in setup after the friendship exists; tests read his received
     * frames and messages from it, and it is closed after each test.
     */
    private Device bobsPhone;
    /**
     * The chat activity with Bob, launched last in setup so that login and friendship are already
     * in place when it opens.
     */
    private CustomServiceListDetail chat;

    /**
     * Alice's user id as the server returned it, used as the recipient whenever Bob sends.
     */
    private String alice;

    /**
     * Order matters: both users are registered and befriended before Alice logs in, and the chat
     * is launched only after Bob's device is connected, so messages sent in either direction have
     * a live peer.
     */
    @Before
    public void aliceIsInHerChatWithBob() throws Exception {
        alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        bobsPhone = new Device(server, bob);
        chat = AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(bob, "13800000002", false));
    }

    /**
     * Closes Bob's device so its connection does not outlive the test.
     */
    @After
    public void bobHangsUp() throws Exception {
        bobsPhone.close();
    }

    @Test
    public void aFileSentFromTheChatIsUploadedAndBobDownloadsIt() throws Exception {
        // The file is written to the app's cache so the picker result can point to it by a file
        // URI.
        File report = new File(ServerRule.app().getCacheDir(), "report.txt");
        Files.write(report.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.custom_service_detail_bottom_file_image).performClick();
        // Tapping the file icon must start a picker for a result; the test answers that request
        // itself with the report's URI, as the user's choice would.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

        // Waits for a frame starting with 1100 to reach Bob before fetching, so that fetch finds
        // the message just sent at index 0.
        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0104", message.getString("Type"));
        // The message's StrText holds the uploaded file's URL; downloading it and comparing the
        // text shows that the upload kept the bytes.
        File downloaded = FileUtil.downloadToCache(message.getString("StrText"));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPhotoTakenFromTheAlbumIsCompressedUploadedAndBobDownloadsIt() throws Exception {
        // Picking and sending an album photo is done by the shared helper; Bob then checks it like
        // any other media message.
        AppDriver.sendPhoto(chat);

        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0103", message.getString("Type"));
        File downloaded = FileUtil.downloadToCache(message.getString("StrText"));
        // The downloaded file must decode as a bitmap 8 pixels wide.
        assertEquals(8, BitmapFactory.decodeFile(downloaded.getPath()).getWidth());
    }

    @Test
    public void aPictureFromBobShowsInTheChatAndOpensFullInTheGallery() throws Exception {
        // A 12 by 12 JPEG is written and uploaded by the test itself, so Bob's message refers to a
        // file already on the server.
        File photo = new File(ServerRule.app().getCacheDir(), "view.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String url = ImMessageApi.uploadFile(photo.getPath());
        bobsPhone.sendMessage("0103", alice, url, "");
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // The adapter can be null until the chat's list is filled, so both checks are needed; the
        // count of 1 is Bob's single picture.
        ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // the row shown starts the picture's download into the cache
        rows.getAdapter().getView(0, null, rows);
        // Once the download ends, the row's MessageInfo has non-empty content; only then is a
        // fresh row view built, so its image click has the downloaded picture to open.
        ServerRule.await(() -> !TextUtils.isEmpty(((MessageInfo) rows.getAdapter().getItem(0)).getContent()));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_left_image).performClick();

        // The gallery is launched from the intent the click started, and its full image is the
        // first child of the content view.
        GalleryActivity gallery = AppDriver.launch(GalleryActivity.class, AppDriver.awaitStarted(GalleryActivity.class));
        ImageView full = (ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        ServerRule.await(() -> full.getDrawable() != null);
        // Width 12 matches the source picture, so the gallery shows it at its full size.
        assertEquals(12, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFileFromBobIsListedInTheFileRecordsAndOpensOnceDownloaded() throws Exception {
        File notes = new File(ServerRule.app().getCacheDir(), "minutes.txt");
        Files.write(notes.toPath(), "decisions".getBytes(StandardCharsets.UTF_8));
        // Bob's message carries the uploaded URL and the size text 9B; "decisions" is nine UTF-8
        // bytes, so that text agrees with the file.
        String url = ImMessageApi.uploadFile(notes.getPath());
        String token = bobsPhone.sendMessage("0104", alice, url, "9B");
        // The record must be stored in Alice's local database first, so the file record screen has
        // Bob's file to list.
        ServerRule.await(() -> new RecordDao(ServerRule.app()).exists(token));
        // The way to the file records goes through the chat's right button and then the detail
        // info screen, each launched from the intent the previous click started.
        chat.findViewById(R.id.btn_right).performClick();
        CustomServiceListDetailInfo info = AppDriver.launch(CustomServiceListDetailInfo.class, AppDriver.awaitStarted(CustomServiceListDetailInfo.class));
        info.findViewById(R.id.detail_info_file_record_text).performClick();

        FileRecordActivity records = AppDriver.launch(FileRecordActivity.class, AppDriver.awaitStarted(FileRecordActivity.class));
        ListView files = (ListView) ((ViewGroup) records.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, files.getAdapter().getCount());
        // The row's text must include the size Bob sent.
        assertTrue(files.getAdapter().getItem(0).toString().contains("9B"));
        files.performItemClick(null, 0, 0);
        // A one-element array lets the lambda below store the intent it finds, since a lambda can
        // only capture effectively final locals.
        Intent[] opened = new Intent[1];
        // The file is opened only once it has been downloaded, so the test polls until a view
        // intent appears instead of checking once.
        ServerRule.await(() -> (opened[0] = shadowOf(records).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The view intent's data is a local file path whose content must be the uploaded text.
        assertEquals("decisions", new String(Files.readAllBytes(new File(opened[0].getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aLocationSentFromTheChatReachesBobAndHisShowsInTheChatAndOpensOnItsPage() throws Exception {
        // Tapping the location icon starts a picker for a result; SendLocation is then launched
        // from that same intent so that its result can be fed back to the chat.
        chat.findViewById(R.id.custom_service_detail_bottom_location_image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        SendLocation here = AppDriver.launch(SendLocation.class, pick);
        Address place = new Address(Locale.ENGLISH);
        place.setAddressLine(0, "Bennelong Point, Sydney NSW 2000, Australia");
        // what the phone's geocoder finds there
        shadowOf((Geocoder) ReflectionHelpers.getField(ReflectionHelpers.getField(here, "client"), "geocoder"))
                .setFromLocation(Collections.singletonList(place));
        // The GPS fix and the geocoder answer are independent: the shadow geocoder returns the
        // address set above whatever coordinates it is asked about.
        AppDriver.gpsFix(31.23, 121.47);
        // The send control is the second child of the screen's root layout; the test waits until
        // it is enabled before clicking.
        View send = ((ViewGroup) ((ViewGroup) here.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ServerRule.await(send::isEnabled);
        send.performClick();
        // The chat gets exactly the result code and intent that SendLocation set, as if the picker
        // had returned on its own.
        shadowOf(chat).receiveResult(pick, shadowOf(here).getResultCode(), shadowOf(here).getResultIntent());

        bobsPhone.awaitFrame("1100");
        JSONObject sent = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0106", sent.getString("Type"));
        // Length joins latitude, longitude, name and address with commas; commas inside the
        // address become full-width commas, so "Bennelong Point, Sydney NSW 2000, Australia"
        // cannot split the field, and it appears twice, as name and as address.
        assertEquals("31.23,121.47,Bennelong Point， Sydney NSW 2000， Australia,Bennelong Point， Sydney NSW 2000， Australia", sent.getString("Length"));
        // Bob's reply uses the same four-part Length: 31.2 and 121.4, then 外滩 as the name and
        // 中山东一路 as the address, which the row and ShowLocation must pick out by position.
        bobsPhone.sendMessage("0106", alice, sent.getString("StrText"), "31.2,121.4,外滩,中山东一路");
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // Two rows are expected: Alice's sent location first, then Bob's reply at index 1.
        ServerRule.await(() -> rows.getAdapter().getCount() == 2);
        View bobs = rows.getAdapter().getView(1, null, rows);
        assertEquals("外滩", ((TextView) bobs.findViewById(R.id.custom_service_item_left_location_name)).getText().toString());
        bobs.findViewById(R.id.custom_service_item_left_location_relativelayout).performClick();
        Intent shown = AppDriver.awaitStarted(ShowLocation.class);
        // The latitude extra comes from the first part of Bob's Length, and the address extra from
        // the fourth.
        assertEquals(31.2, shown.getDoubleExtra("lat", 0), 0);
        assertEquals("中山东一路", shown.getStringExtra("address"));
    }

    @Test
    public void aVoiceHeldTwoSecondsIsSentWithItsLengthWhileATapIsTooShort() throws Exception {
        View hold = chat.findViewById(R.id.id_recorder_button);
        // A down and an up with no time between them count as a tap, which the recorder must
        // refuse with the too-short toast.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());

        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // what the microphone records into the file that the recorder was given
        Files.write(((File) ReflectionHelpers.getField(hold, "file")).toPath(), "#!AMR\nhello".getBytes(StandardCharsets.UTF_8));
        // Advancing the main looper by two seconds while the button is held makes the recording
        // last two seconds, which is sent as Length "2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

        bobsPhone.awaitFrame("1100");
        JSONObject voice = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0101", voice.getString("Type"));
        assertEquals("2", voice.getString("Length"));
        // The downloaded voice file must hold exactly the bytes written into the recorder's file.
        assertEquals("#!AMR\nhello", new String(Files.readAllBytes(FileUtil.downloadToCache(voice.getString("StrText")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aVoiceFromBobShowsItsLengthIsFetchedOnATapAndPlaysOnTheNext() throws Exception {
        File recorded = new File(ServerRule.app().getCacheDir(), "bob.amr");
        Files.write(recorded.toPath(), "#!AMR\nhi".getBytes(StandardCharsets.UTF_8));
        String url = ImMessageApi.uploadFile(recorded.getPath());
        // Length "3" is the voice length that the row must show as 3''.
        bobsPhone.sendMessage("0101", alice, url, "3");
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("3''", ((TextView) row.findViewById(R.id.custom_service_item_left_voice_time)).getText().toString());

        // The row's MessageInfo is kept so its status can be watched across both taps.
        MessageInfo voice = (MessageInfo) rows.getAdapter().getItem(0);
        row.findViewById(R.id.custom_service_item_left_voice_relativeLayout).performClick();
        // The first tap fetches the file; the test waits for status 3 before tapping again.
        ServerRule.await(() -> voice.getStatus() == 3);
        // the phone's player knows the fetched file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getTime()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A fresh row view is taken for the second tap so that its click handler sees the fetched
        // state.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.custom_service_item_left_voice_relativeLayout).performClick();
        assertEquals(4, voice.getStatus());
        assertTrue(voice.isPinned());
    }

    @Test
    public void aVideoRecordedInTheChatReachesBobAndHisPlaysFromTheGallery() throws Exception {
        // The camera view keeps the file it records into; the test fills that file for each clip.
        View camera = chat.findViewById(R.id.custom_service_detail_video_recored_continuous);
        // Three clips are recorded one after another, each ended with the back key.
        for (int clip = 1; clip <= 3; clip++) {
            chat.findViewById(R.id.custom_service_detail_bottom_video_image).performClick();
            // what the camera records into the file that the recorder was given
            Files.write(((File) ReflectionHelpers.getField(camera, "file")).toPath(), ("ftypmp4" + clip).getBytes(StandardCharsets.UTF_8));
            chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back must close only the recorder and leave the chat open for the next clip.
            assertFalse(chat.isFinishing());
        }

        // Each clip gives one 1100 frame on Bob's side, so waiting for three means all three
        // messages have arrived before fetch.
        ServerRule.await(() -> bobsPhone.frames.stream().filter(f -> f.startsWith("1100")).count() == 3);
        JSONArray videos = bobsPhone.fetch();
        // Clips are compared as a set, so the test does not depend on the order in which the three
        // messages arrive.
        Set<String> clips = new HashSet<>();
        for (int i = 0; i < videos.length(); i++) {
            assertEquals("0102", videos.getJSONObject(i).getString("Type"));
            clips.add(new String(Files.readAllBytes(FileUtil.downloadToCache(videos.getJSONObject(i).getString("StrText")).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(new HashSet<>(Arrays.asList("ftypmp41", "ftypmp42", "ftypmp43")), clips);
        JSONObject video = videos.getJSONObject(0);
        // Bob sends the first clip's URL back, so the row Alice sees points at a file known to be
        // on the server.
        bobsPhone.sendMessage("0102", alice, video.getString("StrText"), "");
        ListView rows = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
        // Rows 0 to 2 are Alice's three clips, so Bob's video is at index 3.
        ServerRule.await(() -> rows.getAdapter().getCount() == 4);
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.left_play_btn).performClick();
        // The play button opens the gallery first and the player is started from it; both are
        // launched in that order from their recorded intents.
        AppDriver.launch(GalleryActivity.class, AppDriver.awaitStarted(GalleryActivity.class));
        VideoPlayActivity player = AppDriver.launch(VideoPlayActivity.class, AppDriver.awaitStarted(VideoPlayActivity.class));
        VideoView shown = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The player's VideoView must hold the same URL that Bob sent.
        assertEquals(video.getString("StrText"), shadowOf(shown).getVideoURIString());
    }
}
