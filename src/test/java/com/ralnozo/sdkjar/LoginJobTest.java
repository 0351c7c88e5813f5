/*
 * Exercises SdkAuthenticator against ServerRule: registration, login through the callback, and the
 * user id stored in LoginStore. It also checks that the push socket goes online once the started
 * service runs, and that a duplicate or unknown account is refused. logIn sets the callback before
 * init, so the result cannot arrive before it is registered.
 */
package com.ralnozo.sdkjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnozo.sdkjar.data.LoginStore;
import com.ralnozo.sdkjar.data.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * A one-slot array that the callback fills and the awaits poll.
     */
    private final UserInfo[] loggedIn = new UserInfo[1];

    private void logIn(String account) {
        SdkAuthenticator.setCallback(new UserInfoListener() {
            @Override
            public void onUserInfo(UserInfo user) {
                loggedIn[0] = user;
            }

            @Override
            public void onFailure(String failure) {
            }
        });
        SdkAuthenticator.init(ServerRule.app(), account);
    }

    @Test
    public void registeredAccountLogsInAndItsSocketLogsIn() {
        // A successful registration reply carries the code "0000".
        assertTrue(server.register("alice", "secret").contains("\"0000\""));

        logIn("alice");
        ServerRule.await(() -> loggedIn[0] != null);
        assertEquals("alice", loggedIn[0].getLoginName());
        // The id delivered to the callback must match the one saved by LoginStore.
        assertEquals(loggedIn[0].getUserId(), LoginStore.loadUser(ServerRule.app()).getUserId());

        // Robolectric does not run started services by itself, so the socket connects only after
        // this call.
        server.runStartedService();
        ServerRule.await(() -> server.server.isOnline(loggedIn[0].getUserId()));
    }

    @Test
    public void registeringAnAccountTwiceIsRefused() {
        server.register("alice", "secret");
        assertTrue(server.register("alice", "other").contains("账号已存在"));
    }

    @Test
    public void unknownAccountIsRefusedWithTheServersReason() {
        logIn("nobody");
        ServerRule.await(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must never call onUserInfo.
        assertNull(loggedIn[0]);
    }
}
