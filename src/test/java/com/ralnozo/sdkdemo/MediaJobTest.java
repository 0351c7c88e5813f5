package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.customserver.CustomServiceListDetail;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.SocketStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Alice uses the app; Bob is another phone. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    private Device bobsPhone;
    private CustomServiceListDetail chat;

    @Before
    public void aliceIsInHerChatWithBob() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        bobsPhone = new Device(server, bob, SocketStore.loadSocketConfig(ServerRule.app()).getPost());
        chat = AppDriver.launch(CustomServiceListDetail.class, new Intent(ServerRule.app(), CustomServiceListDetail.class)
                .putExtra("userid", Integer.parseInt(bob)).putExtra("toNickName", "13800000002").putExtra("isGroupChat", false));
    }

    @After
    public void bobHangsUp() throws Exception {
        bobsPhone.close();
    }

    @Test
    public void aFileSentFromTheChatIsUploadedAndBobDownloadsIt() throws Exception {
        File report = new File(ServerRule.app().getCacheDir(), "report.txt");
        Files.write(report.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.custom_service_detail_bottom_file_image).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));

        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0104", message.getString("Type"));
        File downloaded = FileUtil.downloadToCache(message.getString("StrText"));
        assertEquals("quarterly numbers", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPhotoTakenFromTheAlbumIsCompressedUploadedAndBobDownloadsIt() throws Exception {
        AppDriver.sendPhoto(chat);

        bobsPhone.awaitFrame("1100");
        JSONObject message = bobsPhone.fetch().getJSONObject(0);
        assertEquals("0103", message.getString("Type"));
        File downloaded = FileUtil.downloadToCache(message.getString("StrText"));
        assertEquals(8, BitmapFactory.decodeFile(downloaded.getPath()).getWidth());
    }
}
