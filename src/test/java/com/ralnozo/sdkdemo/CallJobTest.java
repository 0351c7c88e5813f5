/*
 * Robolectric tests of one-to-one and group call flows, with the app logged in as Alice and a
 * Device connected as Bob that sends and awaits raw frames. Setup registers both users, befriends
 * them, logs Alice in and connects Bob's device, and teardown closes that device. Each test either
 * has a device send a fixed-width ring frame and then drives the ringing screen, or starts a call
 * from the app. It then checks the frame the other device receives and the Intent that starts
 * JitsiMeetingAtivity.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.ralnozo.sdk.cache.GroupCache;
import com.ralnozo.sdk.view.JitsiMeetingAtivity;
import com.ralnozo.sdk.view.MultAllDealVideoRequestActivity;
import com.ralnozo.sdk.view.MultDealVideoRequestActivity;
import com.ralnozo.sdk.view.SingleDealAudioRequestActivity;
import com.ralnozo.sdk.view.SingleDealVideoRequestActivity;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkdemo.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.sdkdemo.customserver.video.MultSelectMemberActivity;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.push.TextWidthUtils;

import org.jitsi.meet.sdk.JitsiMeetView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
    /**
     * Fixed 32-character room name, the same width as the slice the tests read at offset 44 of a
     * frame, so it can be compared exactly with the room the app receives or sends back.
     */
    private static final String ROOM = "0123456789abcdef0123456789abcdef";

    /**
     * JUnit creates a new test instance for each test, so every test gets its own rule and server
     * state to register users against.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * User ids returned by registration, used both as frame fields and as expected values.
     */
    private String alice;
    private String bob;
    private Device bobsPhone;
    private MainActivity main;

    /**
     * Runs before every test, so each one starts with Alice on MainActivity as Bob's friend and
     * Bob's device connected.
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
     * Runs after every test, including failed ones, so Bob's device never outlives its test.
     */
    @After
    public void bobHangsUp() throws Exception {
        bobsPhone.close();
    }

    /**
     * Bob's frame is a four-character code, then Bob's and Alice's ids each padded to width 20,
     * then the room. The room therefore starts at 4 + 20 + 20 = 44. The helper waits for the app
     * to start the ringing screen and launches it from the Intent the app started.
     */
    private SingleDealVideoRequestActivity bobRings() throws Exception {
        bobsPhone.send("0310" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(alice, 20) + ROOM);
        return AppDriver.launch(SingleDealVideoRequestActivity.class, AppDriver.awaitStarted(SingleDealVideoRequestActivity.class));
    }

    /**
     * Opens the one-to-one chat with Bob; the group test passes true here together with a group
     * id.
     */
    private CustomServiceListDetail chatWithBob() {
        return AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(bob, "13800000002", false));
    }

    @Test
    public void aliceAcceptsBobsVideoCallAndJoinsHisRoomWhichEndsWhenHeHangsUp() throws Exception {
        SingleDealVideoRequestActivity ringing = bobRings();
        // Accepting must start the meeting screen with the room from Bob's frame as its roomName
        // extra.
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_agree_linearLayout).performClick();
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        assertEquals(ROOM, meeting.getStringExtra("roomName"));
        JitsiMeetingAtivity call = AppDriver.launch(JitsiMeetingAtivity.class, meeting);

        // Same sender, receiver and room as the ring, but a different code. The meeting screen is
        // expected to finish and toast the hang-up text.
        bobsPhone.send("0313" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(alice, 20) + ROOM);
        // The frame arrives asynchronously, so the test waits on isFinishing instead of asserting
        // at once.
        ServerRule.await(call::isFinishing);
        assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aliceRefusesAndBobIsTold() throws Exception {
        // behind the lock screen, so that only the page's end lets go of the screen
        shadowOf((KeyguardManager) ServerRule.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        SingleDealVideoRequestActivity ringing = bobRings();
        // Captures the wake lock taken by the ringing screen before refusing, so the lock can be
        // checked once the page is closed.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_refuse_linearLayout).performClick();
        // The refusal frame carries Alice's id in the 20 characters from offset 4 and the room in
        // the 32 from offset 44.
        String refusal = bobsPhone.awaitFrame("1312");
        assertEquals(alice, TextWidthUtils.substringTrimmed(refusal, 4, 20));
        assertEquals(ROOM, TextWidthUtils.substringTrimmed(refusal, 44, 32));
        AppDriver.closeAll();
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void aVideoCallFromTheChatRingsBobForTheRoomAliceJoinsHearingTheRingback() throws Exception {
        // Makes a ringtone playable: the ring setting points at a content URI, the shadow player
        // is given that URI with a 3000 ms duration and no preparation delay, and the ring stream
        // volume is set to 5. The ringback player can then be checked.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(ServerRule.app().getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerRule.app(), ringtone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) ServerRule.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        chatWithBob().findViewById(R.id.custom_service_detail_bottom_video_chat_image).performClick();
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        JitsiMeetingAtivity call = AppDriver.launch(JitsiMeetingAtivity.class, meeting);
        // Reads the private mediaPlayer field by reflection, so renaming that field breaks this
        // assertion.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(call, "mediaPlayer")).isPlaying());
        // Alice's outgoing ring puts her id at offset 4 and the meeting's roomName at offset 44.
        // This ties the room Bob is rung for to the room Alice joins.
        String ring = bobsPhone.awaitFrame("1310");
        assertEquals(alice, TextWidthUtils.substringTrimmed(ring, 4, 20));
        assertEquals(meeting.getStringExtra("roomName"), TextWidthUtils.substringTrimmed(ring, 44, 32));
    }

    @Test
    public void anAudioCallFromTheChatRingsBobAndHangingUpBeforeHeJoinsTellsHim() throws Exception {
        chatWithBob().findViewById(R.id.custom_service_detail_bottom_audio_chat_image).performClick();
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        JitsiMeetingAtivity call = AppDriver.launch(JitsiMeetingAtivity.class, meeting);
        // The audio ring is awaited under its own code, 1350, unlike the 1310 the video ring uses.
        String ring = bobsPhone.awaitFrame("1350");
        assertEquals(meeting.getStringExtra("roomName"), TextWidthUtils.substringTrimmed(ring, 44, 32));

        ((JitsiMeetView) ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0)).dispose();
        assertTrue(call.isFinishing());
        assertEquals(alice, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1353"), 4, 20));
    }

    @Test
    public void aliceRefusesBobsAudioCallAndBobIsToldThenAcceptsTheNextAsAVoiceCallInHisRoom() throws Exception {
        // The same ring frame is sent twice: the first ring is refused and the second accepted.
        String ring = "0350" + TextWidthUtils.padToWidth(bob, 20) + TextWidthUtils.padToWidth(alice, 20) + ROOM;
        bobsPhone.send(ring);
        SingleDealAudioRequestActivity ringing = AppDriver.launch(SingleDealAudioRequestActivity.class, AppDriver.awaitStarted(SingleDealAudioRequestActivity.class));
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_refuse_linearLayout).performClick();
        assertEquals(ROOM, TextWidthUtils.substringTrimmed(bobsPhone.awaitFrame("1352"), 44, 32));
        // The refused page must finish before closeAll, so the second ring opens a new ringing
        // screen.
        ServerRule.await(ringing::isFinishing);
        AppDriver.closeAll();

        bobsPhone.send(ring);
        ringing = AppDriver.launch(SingleDealAudioRequestActivity.class, AppDriver.awaitStarted(SingleDealAudioRequestActivity.class));
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_agree_linearLayout).performClick();
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        assertEquals(ROOM, meeting.getStringExtra("roomName"));
        // The default is false, so a missing extra fails this check; accepting an audio ring must
        // mark the video as muted.
        assertTrue(meeting.getBooleanExtra("isVideoMuted", false));
    }

    @Test
    public void aGroupVideoCallStartsTheMeetingWithTheChosenMemberAndAnIncomingOneIsJoinedInItsRoom() throws Exception {
        String carol = server.registerUser("13800000003");
        ServerRule.befriend(alice, carol);
        // a member who is no friend of Alice's
        String dave = server.registerUser("13800000004");
        // The group is created by Alice with Bob, Carol and Dave passed as one comma-separated id
        // list.
        String group = ServerRule.createGroup(alice, bob + "," + carol + "," + dave);
        // A one-element array lets the callback write the sync result. The wait needs both success
        // and the group in GroupCache before the group chat opens.
        boolean[] synced = new boolean[1];
        GroupCache.syncGroups(ServerRule.app(), success -> synced[0] = success);
        ServerRule.await(() -> synced[0] && GroupCache.findGroup(group) != null);
        AppDriver.launch(CustomServiceListDetail.class, AppDriver.chat(group, "team", true))
                .findViewById(R.id.custom_service_detail_bottom_video_chat_image).performClick();
        // A video call in a group chat goes through member selection first. Picking Bob gives
        // memberids "," + alice + "," + bob, with the group id as toUserID.
        MultSelectMemberActivity select = AppDriver.launch(MultSelectMemberActivity.class, AppDriver.awaitStarted(MultSelectMemberActivity.class));
        AppDriver.pick(select, bob);
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        assertEquals("," + alice + "," + bob, meeting.getStringExtra("memberids"));
        assertEquals(group, meeting.getStringExtra("toUserID"));
        AppDriver.closeAll();

        Device davesPhone = new Device(server, dave);
        // The group ring frame holds the code, Dave's id and the group id each padded to 20, then
        // the room, then a member list that starts with a comma.
        davesPhone.send("0410" + TextWidthUtils.padToWidth(dave, 20) + TextWidthUtils.padToWidth(group, 20) + ROOM + "," + alice + "," + carol);
        MultDealVideoRequestActivity ringing = AppDriver.launch(MultDealVideoRequestActivity.class, AppDriver.awaitStarted(MultDealVideoRequestActivity.class));
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_agree_linearLayout).performClick();
        assertEquals(ROOM, AppDriver.awaitStarted(JitsiMeetingAtivity.class).getStringExtra("roomName"));
        // Dave's device is closed here because teardown closes only Bob's.
        davesPhone.close();
    }

    @Test
    public void anAllChatMeetingFromTheMainScreenStartsWithTheChosenContactAndAnIncomingOneIsJoined() throws Exception {
        // The main screen's meeting button leads to contact selection. The meeting Intent must
        // carry type 5 and memberids alice + "," + bob, with no leading comma, unlike the group
        // call.
        main.findViewById(R.id.main_meeting).performClick();
        MultAllSelectMemberActivity select = AppDriver.launch(MultAllSelectMemberActivity.class, AppDriver.awaitStarted(MultAllSelectMemberActivity.class));
        AppDriver.pick(select, bob);
        Intent meeting = AppDriver.awaitStarted(JitsiMeetingAtivity.class);
        assertEquals(5, meeting.getIntExtra("type", 0));
        assertEquals(alice + "," + bob, meeting.getStringExtra("memberids"));
        AppDriver.closeAll();

        // This ring has another layout: the code, Bob's id padded to 20, the room, and then
        // Alice's id unpadded.
        bobsPhone.send("0510" + TextWidthUtils.padToWidth(bob, 20) + ROOM + alice);
        MultAllDealVideoRequestActivity ringing = AppDriver.launch(MultAllDealVideoRequestActivity.class, AppDriver.awaitStarted(MultAllDealVideoRequestActivity.class));
        ringing.findViewById(com.ralnozo.sdk.R.id.deal_video_agree_linearLayout).performClick();
        assertEquals(ROOM, AppDriver.awaitStarted(JitsiMeetingAtivity.class).getStringExtra("roomName"));
    }
}
