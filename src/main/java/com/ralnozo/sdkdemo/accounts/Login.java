/*
 * Login screen: if the account manager already reports a logged-in user it goes straight to the
 * main activity, otherwise it asks for permissions and waits for a name and password. Success
 * arrives through a UserInfoListener, which saves the name and user info, copies company id and
 * member count into shared statics and opens the main activity. The last name lives in the
 * "LoginName" store that Register also writes, and onResume refills the name field from it.
 */
package com.ralnozo.sdkdemo.accounts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdk.SdkContextHolder;
import com.ralnozo.sdkdemo.MainActivity;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.bll.CommonUtil;
import com.ralnozo.sdkdemo.bll.CrashHandler;
import com.ralnozo.sdkdemo.chatutil.AppUtil;
import com.ralnozo.sdkdemo.chatutil.PermissionUtil;
import com.ralnozo.sdkdemo.permission.PermissionCallback;
import com.ralnozo.sdkdemo.permission.PermissionRequester;
import com.ralnozo.sdkjar.SdkAuthenticator;
import com.ralnozo.sdkjar.UserInfoListener;
import com.ralnozo.sdkjar.data.UserInfo;
import com.ralnozo.sdkjar.im.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Login extends BaseActivity implements PermissionCallback {

    private EditText pwdEdit, nameEdit;
    private Button loginButton;

    /**
     * Store for the last used account name under key "name", shared by name with Register; created
     * first in onCreate so later steps and onResume can use it.
     */
    private PrefsStore loginPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Any setup exception is reported through CrashHandler under "login_" plus the
        // yyyy-MM-dd_HH:mm:ss time, then printed, and the screen stays open.
        try {
            loginPrefs = PrefsStore.getInstance(this, "LoginName");

            CrashHandler.getInstance().install(getApplicationContext());

            initViews();
            AccountManager.init(this);
            // Init must come before the logged-in check; an existing session skips both the form
            // and the permission requests.
            if (AccountManager.isLoggedIn()) {
                loadLoginPrefs(this);
                // 已经登录过->直接走登录逻辑
                startActivity(new Intent(this, MainActivity.class));
                this.finish();
            } else {
                checkPermissions();
            }
        } catch (Exception ex) {
            long currentTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String dateString = formatter.format(new Date(currentTime));
            String fileName = "login_" + dateString;
            CrashHandler.report(fileName, ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so a name saved by Register or a previous login
        // appears in the field.
        nameEdit.setText(loginPrefs.getString("name"));
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.login_name_edittext);
        pwdEdit = (EditText) findViewById(R.id.login_pwd_edittext);

        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Register.class));
            }
        });
        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attemptLogin();
            }
        });

        setupEnterKey();
    }


    private void attemptLogin() {
        // Both fields are trimmed and only checked for emptiness; a blank name is reported before
        // a blank password, and the first failure stops here.
        final String account = nameEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            showToast("手机号不正确");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            showToast("密码不正确");
            return;
        }

        SdkContextHolder.getInstance(this).setAccount(account);
        // The result comes back through this static callback: success persists the account and
        // user info and replaces this screen with the main one, while failure shows the message
        // and leaves the form open.
        SdkAuthenticator.setCallback(new UserInfoListener() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                loginPrefs.putString("name", account);
                AccountManager.setUserInfo(userInfo);
                AccountManager.persist(getApplicationContext());

                // Company id and member limit go into static fields of CommonUtil for later
                // screens to read.
                CommonUtil.appSecret = userInfo.getCompanyId();
                CommonUtil.maxMeetingMembers = userInfo.getVCount();

                Intent loginIntent = new Intent(Login.this, MainActivity.class);
                startActivity(loginIntent);
                finish();
            }

            @Override
            public void onFailure(String result) {
                showToast(result);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return clears the password field; the request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            try {
                pwdEdit.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupEnterKey() {

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key on the name field is consumed and does nothing; actions
                // with no key event return false and get default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }

                return false;
            }
        });


    }

    @Override
    public int getRequestCode() {
        return 10000;
    }

    @Override
    public String[] getPermissions() {

        return new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
        };
    }

    @Override
    public void onAlreadyGranted() {

    }

    private void checkPermissions() {
        // Below Android 6 a helper checks and requests permissions; from 6 on PermissionRequester
        // asks only for those not yet granted, calling the empty onAlreadyGranted if none are
        // missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!PermissionUtil.isGranted(this)) {
                PermissionUtil.request(this);
            }
        } else {
            new PermissionRequester(this, this).request();
        }
        if (!AppUtil.isNotificationEnabled(this)) {
            Toast.makeText(this, "请允许通知", Toast.LENGTH_SHORT).show();
            AppUtil.openNotificationSettings(this);
        }
        // Raises the system stream to its maximum; the flag keeps the change itself from playing a
        // sound or vibrating.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
}
