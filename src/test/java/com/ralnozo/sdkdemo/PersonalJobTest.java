/*
 * Checks the personal settings and profile screens against a test server: each test registers
 * users, logs Alice in through AppDriver, drives a settings or profile activity with clicks and
 * result intents, then reads the outcome back from the server's admin endpoints, from local
 * stores, or from the screen again. There is no shared setup, so every test creates its own users
 * and, where it needs one, Bob's Device, which it closes itself.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.utils.NotificationSettings;
import com.ralnozo.sdkdemo.chatutil.FileUtil;
import com.ralnozo.sdkdemo.chatutil.VerificationFlagStore;
import com.ralnozo.sdkdemo.personal.PersonalInformationChange;
import com.ralnozo.sdkdemo.personal.PersonalInformationSetting;
import com.ralnozo.sdkdemo.personal.PersonalMainSetting;
import com.ralnozo.sdkjar.Device;
import com.ralnozo.sdkjar.db.RecordDao;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.http.HttpClientHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PersonalJobTest {
    /**
     * A fresh server for each test; registerUser on it creates the accounts that test needs.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void chatRecordsAreClearedOnlyWithTheRightPassword() throws Exception {
        String alice = server.registerUser("13800000001");
        String bob = server.registerUser("13800000002");
        ServerRule.befriend(alice, bob);
        AppDriver.logIn(server, "13800000001");
        Device bobsPhone = new Device(server, bob);
        // Bob sends a text so that Alice has a stored record; the returned token identifies it in
        // RecordDao.
        String token = bobsPhone.sendText(alice, "keep this?");
        RecordDao records = new RecordDao(ServerRule.app());
        // Waits until the record is in Alice's local database, so the later checks test clearing
        // and not arrival.
        ServerRule.await(() -> records.exists(token));

        PersonalMainSetting settings = AppDriver.launch(PersonalMainSetting.class);
        settings.findViewById(R.id.personal_main_delete_chat_record).performClick();
        // The confirm dialog takes a password in its content field, and the left button submits
        // it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.dialog_content)).setText("wrong");
        confirm.findViewById(R.id.dialog_left_btn).performClick();
        // A wrong password must give the 密码错误 toast and keep the record.
        ServerRule.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(records.exists(token));

        ((EditText) confirm.findViewById(R.id.dialog_content)).setText("secret");
        // The same dialog is used again after the failed try; the test expects "secret" to be
        // accepted, after which the record disappears.
        confirm.findViewById(R.id.dialog_left_btn).performClick();
        ServerRule.await(() -> !records.exists(token));
        // Bob's device is closed here because this class has no After step.
        bobsPhone.close();
    }

    @Test
    public void settingsTurnTheNotificationSoundOffForTheNotifierAndVerificationOffSoARequestMakesFriendsAtOnce() throws Exception {
        String alice = server.registerUser("13800000001");
        AppDriver.logIn(server, "13800000001");
        PersonalMainSetting settings = AppDriver.launch(PersonalMainSetting.class);
        settings.findViewById(R.id.personal_main_setting_notice).performClick();
        // The check follows the click with no wait, so the notice switch must update
        // NotificationSettings at once.
        assertFalse(NotificationSettings.isNoticeEnabled(ServerRule.app()));
        // the screen's switch shows the server's setting once it has come
        ServerRule.await(() -> VerificationFlagStore.isVerificationFlag(ServerRule.app()));
        // Turning verification off goes to the server; GetUserIsPass is polled until it reports
        // "0" for Alice.
        settings.findViewById(R.id.personal_main_setting_verification).performClick();
        // The admin endpoints sit under the server base URL taken from the im.server system
        // property.
        String admin = System.getProperty("im.server") + "/im-sdk/admin/";
        ServerRule.await(() -> HttpClientHelper.get(admin + "GetUserIsPass?userid=" + alice).contains("\"0\""));

        // Bob's request, as his phone asks, makes them friends at once
        String bob = server.registerUser("13800000002");
        // Status 1 from ApplyFriend and IsFriends true show that the request was accepted without
        // Alice confirming it.
        assertTrue(HttpClientHelper.get(admin + "ApplyFriend?userid=" + bob + "&friendid=" + alice).contains("\"status\":1"));
        assertTrue(HttpClientHelper.get(admin + "IsFriends?userid=" + bob + "&friendid=" + alice).contains("true"));
    }

    @Test
    public void theMePageShowsTheUserAndAnEditedNicknameIsSavedAndShown() throws Exception {
        String alice = server.registerUser("13800000001");
        // logIn returns the main activity, whose personal tab shows the nickname; for a new user
        // that label shows the phone number.
        MainActivity main = AppDriver.logIn(server, "13800000001");
        TextView shown = (TextView) main.findViewById(R.id.personal_main_nickname);
        assertEquals("13800000001", shown.getText().toString());

        PersonalInformationSetting profile = AppDriver.launch(PersonalInformationSetting.class);
        profile.findViewById(R.id.personal_information_nickname_textview).performClick();
        // The nickname row must open PersonalInformationChange for a result; the test returns the
        // new name under the "result" extra.
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(PersonalInformationChange.class.getName(), edit.getComponent().getClassName());
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result", "Alice"));

        TextView nickname = (TextView) profile.findViewById(R.id.personal_information_nickname_textview);
        // The label changes only after the save ends, so the test polls it; the server's GetInfo
        // must then return the same NickName.
        ServerRule.await(() -> "Alice".equals(nickname.getText().toString()));
        JSONObject onServer = new JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/Admin/GetInfo?userid=" + alice));
        assertEquals("Alice", onServer.getJSONObject("result").getString("NickName"));
        // The same TextView read at the start must show the new nickname once the tab is selected
        // again.
        main.findViewById(R.id.main_tab_personal).performClick();
        assertEquals("Alice", shown.getText().toString());
    }

    @Test
    public void aSignatureAndAGenderEditedInTheProfileAreSavedAndShownAgain() throws Exception {
        String alice = server.registerUser("13800000001");
        AppDriver.logIn(server, "13800000001");
        PersonalInformationSetting profile = AppDriver.launch(PersonalInformationSetting.class);
        profile.findViewById(R.id.personal_information_signature_textview).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The signature row opens the shared edit screen with its title in the "title" extra.
        assertEquals("个人签名", edit.getStringExtra("title"));
        // a&b=c contains & and =, which have meaning in a query string; the test expects it saved
        // and shown unchanged.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("result", "a&b=c"));
        profile.findViewById(R.id.personal_information_gender_textview).performClick();
        // Choosing the male row in the gender dialog must show 男 and store Gender 1 on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.male_relativelayout).performClick();

        TextView gender = (TextView) profile.findViewById(R.id.personal_information_gender_textview);
        ServerRule.await(() -> "男".equals(gender.getText().toString()));
        ServerRule.await(() -> "a&b=c".equals(((TextView) profile.findViewById(R.id.personal_information_signature_textview)).getText().toString()));
        JSONObject onServer = new JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/Admin/GetInfo?userid=" + alice)).getJSONObject("result");
        assertEquals("a&b=c", onServer.getString("Signature"));
        assertEquals(1, onServer.getInt("Gender"));
        // A newly launched screen must read both values back rather than keep what was typed.
        PersonalInformationSetting reopened = AppDriver.launch(PersonalInformationSetting.class);
        assertEquals("男", ((TextView) reopened.findViewById(R.id.personal_information_gender_textview)).getText().toString());
        assertEquals("a&b=c", ((TextView) reopened.findViewById(R.id.personal_information_signature_textview)).getText().toString());
    }

    @Test
    public void aPickedAndCroppedHeadPhotoIsUploadedAndBecomesTheUsersHeadImage() throws Exception {
        String alice = server.registerUser("13800000001");
        AppDriver.logIn(server, "13800000001");
        File picked = new File(ServerRule.app().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        PersonalInformationSetting profile = AppDriver.launch(PersonalInformationSetting.class);
        profile.findViewById(R.id.personal_information_photo_relativelayout).performClick();
        // The photo row starts a pick intent; returning the picked file's URI must lead to a crop
        // request.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries an empty intent, yet the picked file's bytes are what must reach
        // the server.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The upload sets the current user's head image URL, so polling for a non-empty value
        // waits for it to finish.
        ServerRule.await(() -> !AccountManager.getCurrentUser().getHeadImg().isEmpty());
        JSONObject onServer = new JSONObject(HttpClientHelper.get(System.getProperty("im.server") + "/im-sdk/Admin/GetInfo?userid=" + alice));
        String headImg = onServer.getJSONObject("result").getString("HeadImg");
        assertEquals(AccountManager.getCurrentUser().getHeadImg(), headImg);
        // The stored head image must be byte for byte the picked JPEG, so the empty crop result
        // leaves the file as it was picked.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(FileUtil.downloadToCache(headImg).toPath()));
    }
}
