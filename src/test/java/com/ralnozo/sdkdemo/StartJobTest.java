/*
 * Covers the demo app's account flow: splash to Login, registration checks, login reaching
 * MainActivity, and a saved login skipping Login. It also covers login refusals, logout and the
 * crash report. Each test gets a fresh ServerRule, and tests that log in register PHONE through it
 * first. AppDriver launches screens and catches the intents they start.
 */
package com.ralnozo.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.ralnozo.sdk.AccountManager;
import com.ralnozo.sdkdemo.accounts.Load;
import com.ralnozo.sdkdemo.accounts.Login;
import com.ralnozo.sdkdemo.accounts.Register;
import com.ralnozo.sdkdemo.personal.PersonalMainSetting;
import com.ralnozo.sdkjar.ServerRule;
import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.im.SdkUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;


@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    /**
     * A number the registration form accepts, unlike the five-digit one tried below.
     */
    private static final String PHONE = "13800000001";

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void splashLeadsToLogin() {
        Load splash = AppDriver.launch(Load.class);
        AppDriver.awaitStarted(Login.class);
        // The splash must finish itself once it has started Login.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registrationRefusesABadNumberAndCreatesAGoodOne() {
        Register register = AppDriver.launch(Register.class);
        // An empty form raises the first toast, and a five-digit number raises the second,
        // format-related one.
        register.findViewById(R.id.register_btn).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        AppDriver.type(register, R.id.register_name_edittext, "12345");
        register.findViewById(R.id.register_btn).performClick();
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

        AppDriver.type(register, R.id.register_name_edittext, PHONE);
        AppDriver.type(register, R.id.register_pwd_edittext, "secret");
        register.findViewById(R.id.register_btn).performClick();
        // The screen finishes only after the server answers, so this is polled rather than
        // asserted at once.
        ServerRule.await(register::isFinishing);
        // Registering the same number again with another password must be refused with the
        // already-exists text, which proves the account was created.
        assertTrue(server.register(PHONE, "other").contains("账号已存在"));
    }

    @Test
    public void aRegisteredAccountReachesTheMainScreenAndASavedLoginGoesStraightThere() {
        String id = server.registerUser(PHONE);
        MainActivity main = AppDriver.logIn(server, PHONE);

        FrameLayout pages = (FrameLayout) main.findViewById(R.id.main_pages);
        // MainActivity holds three page views in main_pages, and the first is shown after login.
        assertEquals(3, pages.getChildCount());
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        // The push socket connects asynchronously, so online status is awaited before the stored
        // user id is compared.
        ServerRule.await(() -> server.server.isOnline(id));
        assertEquals(id, AccountManager.getUserId());

        // With the login saved, opening Login must forward straight to MainActivity.
        AppDriver.launch(Login.class);
        AppDriver.awaitStarted(MainActivity.class);
    }

    @Test
    public void emptyFieldsAndAnUnknownAccountStayOnLogin() {
        Login login = AppDriver.launch(Login.class);
        // Login checks the phone field before the password. An empty form reports the number, and
        // a number alone reports the password.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("手机号不正确", ShadowToast.getTextOfLatestToast());
        AppDriver.type(login, R.id.login_name_edittext, PHONE);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("密码不正确", ShadowToast.getTextOfLatestToast());

        AppDriver.type(login, R.id.login_pwd_edittext, "secret");
        login.findViewById(R.id.login_btn).performClick();
        // The unknown account is known only after the server replies, so the toast is awaited. The
        // screen must then still be open.
        ServerRule.await(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loggingOutReturnsToLoginClosesTheSocketAndForgetsTheLogin() {
        String id = server.registerUser(PHONE);
        AppDriver.logIn(server, PHONE);
        ServerRule.await(() -> server.server.isOnline(id));

        PersonalMainSetting settings = AppDriver.launch(PersonalMainSetting.class);
        settings.findViewById(R.id.personal_main_setting_exit).performClick();
        // The service stop is awaited first. Then the return to Login, the socket going offline
        // and the cleared login are checked.
        server.awaitServiceStopped();
        AppDriver.awaitStarted(Login.class);
        ServerRule.await(() -> !server.server.isOnline(id));
        // LoginStore still returns a user object after logout, but its id must be null.
        assertNull(LoginStore.loadUser(ServerRule.app()).getUserId());
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void anUncaughtExceptionOnceTheLoginScreenIsUpWritesTheCrashReport() throws Exception {
        AppDriver.launch(Login.class);
        SecurityManager before = System.getSecurityManager();
        // the handler ends the process after the report, as Android would; the test's process stays
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exception stops System.exit, so the handler's attempt to exit ends in the
                // crashing thread and not in the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This thread has no handler of its own, so its exception reaches the default uncaught
            // handler that the app has set by the time Login is up.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("out of cheese");
            });
            crashing.start();
            // join ensures the handler has written its report before the directory is read.
            crashing.join();
        } finally {
            // Restores the previous manager even if join is interrupted.
            System.setSecurityManager(before);
        }
        // Exactly one report must exist in the error directory under the SDK storage path. If the
        // directory is missing, listFiles returns null and the length check throws.
        File[] reports = new File(SdkUtils.getStoragePath() + "/THTX_IM/error").listFiles();
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: out of cheese"));
    }
}
