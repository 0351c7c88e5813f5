/*
 * Checks sdkjar helpers under Robolectric: query building, socket config storage, sort keys and
 * pinyin, and user sorting. It also checks attachment serialization, per-name preferences, base64
 * of a missing file, and video frames in ImageLoader. ServerRule supplies the application Context
 * and the await helper, but is not used as a rule here.
 */
package com.ralnozo.sdkjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnozo.sdkjar.data.Attachment;

import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.im.ImageLoader;
import com.ralnozo.sdkjar.im.PrefsStore;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushConfig;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void queryIsAppendedWithAmpersandOnlyWhenThePathHasOne() {
        // buildQuery reads the static PushService.entId, so it is set first for the expected
        // strings to carry 42.
        PushService.entId = "42";
        // A path that already has a query gets "&"; otherwise it gets "?". An empty path yields an
        // empty string.
        assertEquals("&entid=42&scate=phone", ApiRequest.buildQuery("/a?b=1"));
        assertEquals("?entid=42&scate=phone", ApiRequest.buildQuery("/a"));
        assertEquals("", ApiRequest.buildQuery(""));
    }

    @Test
    public void savedSocketConfigComesBackWithItsCertifiedUrl() {
        PushConfig config = new PushConfig();
        config.setPort(9000);
        config.setHost("127.0.0.1");
        config.setUserId("1001");
        config.setToken("t");
        config.setApiUrl("http://api/");
        config.setAppItemId("app");
        config.setLoginUrl("http://cert");
        // Save and load must round-trip the port, API URL and login URL.
        SocketStore.saveSocketConfig(ServerRule.app(), config);

        PushConfig loaded = SocketStore.loadSocketConfig(ServerRule.app());
        assertEquals(9000, loaded.getPort());
        assertEquals("http://api/", loaded.getApiUrl());
        assertEquals("http://cert", loaded.getLoginUrl());

        SocketStore.clearSocketConfig(ServerRule.app());
        // After clearing, loading yields an object whose userId is an empty string, not null.
        assertEquals("", SocketStore.loadSocketConfig(ServerRule.app()).getUserId());
    }

    @Test
    public void sortKeyIsTheUpperCaseFirstLetterOfLatinAndChineseNames() {
        assertEquals("A", SdkUtils.getFirstLetter("alice"));
        // The escaped name is expected to start with "Z" because its pinyin is "zhangsan", checked
        // below. A name starting with a digit falls to "#".
        assertEquals("Z", SdkUtils.getFirstLetter("\u5f20\u4e09"));
        assertEquals("#", SdkUtils.getFirstLetter("1abc"));
        assertEquals("zhangsan", SdkUtils.toPinyin("\u5f20\u4e09"));
    }

    @Test
    public void usersWithoutASortKeyComeFirstAndTheOthersInOrder() {
        List<UserInfo> users = new ArrayList<>();
        for (String key : Arrays.asList("B", null, "A")) {
            UserInfo user = new UserInfo();
            user.setSortKey(key);
            users.add(user);
        }
        // An entry with a null key must sort first without throwing, and the rest go in letter
        // order.
        Collections.sort(users, UserInfo.sortComparator);
        assertNull(users.get(0).getSortKey());
        assertEquals("A", users.get(1).getSortKey());
        assertEquals("B", users.get(2).getSortKey());
    }

    @Test
    public void anAttachmentWithItsPictureLoadedIsStillSerializable() throws Exception {
        Attachment attachment = new Attachment();
        attachment.name = "a.png";
        attachment.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Bitmap is Parcelable, not Serializable, so writeObject throws unless Attachment keeps
        // the bitmap out of its serialized form. Not throwing is the whole assertion.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(attachment);
    }

    @Test
    public void eachPrefsStoreKeepsToItsOwnFile() {
        PrefsStore first = PrefsStore.getInstance(ServerRule.app(), "first");
        PrefsStore second = PrefsStore.getInstance(ServerRule.app(), "second");
        first.putString("k", "one");
        second.putString("k", "two");
        assertEquals("one", first.getString("k"));
        // Mode 0 is MODE_PRIVATE. The file named after the first store must hold its own value, so
        // the two instances do not share one file.
        assertEquals("one", ServerRule.app().getSharedPreferences("first", 0).getString("k", ""));
    }

    @Test
    public void aMissingAudioFileIsEncodedAsNothing() {
        // A path that does not exist yields an empty string, not null or an exception.
        assertEquals("", SdkUtils.encodeFileBase64("/no/such/voice.amr"));
    }

    @Test
    public void aVideoFrameLoadedWithNoCallbackIsShownInItsView() {
        // This registers a frame at time 100 for the path in Robolectric's retriever shadow, so
        // the loader has a frame to extract.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("/videos/clip.mp4"), 100L,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ImageView view = new ImageView(ServerRule.app());
        new ImageLoader(ServerRule.app()).display(view, "/videos/clip.mp4", null);
        // Each poll idles the main looper, so work that the loader posts to it runs before the
        // drawable is checked.
        ServerRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
        });
    }
}
