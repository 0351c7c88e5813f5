/*
 * Registration screen: after checking the phone number and password it reads app id, token and
 * company name from the manifest meta-data and passes them with the account to OtherUtil.register.
 * When that reports done, the account is saved as the last login name in the same store Login
 * reads, and the screen closes so Login shows the name.
 */
package com.ralnozo.sdkdemo.accounts;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.sdk.utils.OtherUtil;
import com.ralnozo.sdkdemo.R;
import com.ralnozo.sdkdemo.bll.BaseActivity;
import com.ralnozo.sdkdemo.chatutil.AppUtil;
import com.ralnozo.sdkjar.im.PrefsStore;

public class Register extends BaseActivity  {
    
    private EditText nameEdit, pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        initViews();
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.register_name_edittext);
        pwdEdit = (EditText) findViewById(R.id.register_pwd_edittext);

        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        setupEnterKey();
    }

    private void attemptRegister() {
        final String account = nameEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // Checks run in order: empty number, then number format via AppUtil, then empty password;
        // the first failure shows its toast and stops.
        if (TextUtils.isEmpty(account)) {
            showToast("请输入手机号");
            return;
        }
        if (!AppUtil.isPhoneNumber(account)) {
            showToast("请输入正确手机号");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            showToast("密码不能为空");
            return;
        }

        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Values come from meta-data entries in the application's manifest; a missing entry
            // gives null.
            String appKey = appInfo.metaData.getString("APP_ID");
            String appSecret = appInfo.metaData.getString("APP_TOKEN");
            String companyName = appInfo.metaData.getString("COMPANY_NAME");

            OtherUtil.getInstance(this).register(account, pwd, companyName, appKey, appSecret,
                    new OtherUtil.DoneCallback() {
                        @Override
                        public void onDone() {
                            // The done callback hops to the UI thread before touching preferences
                            // and finishing, so it works whatever thread calls it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PrefsStore loginPrefs = PrefsStore.getInstance(getApplicationContext(), "LoginName");
                                    loginPrefs.putString("name", account);
                                    finish();
                                }
                            });
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupEnterKey() {
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key on the number field is consumed; other editor actions
                // return false.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }




}
