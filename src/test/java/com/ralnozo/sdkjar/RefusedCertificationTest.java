/*
 * Checks that certification fails when the server knows the app under a different token than the
 * manifest's: the app shows its failure toast and stores no app id.
 */
package com.ralnozo.sdkjar;

import static org.junit.Assert.assertEquals;

import com.ralnozo.sdkjar.data.AuthStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefusedCertificationTest {
    // the server knows the app under another token than the manifest's
    @Rule
    public ServerRule server = new ServerRule("othertoken");

    @Test
    public void certificationWithAnotherAppTokenIsRefused() {
        server.register("alice", "secret");
        SdkAuthenticator.init(ServerRule.app(), "alice");
        ServerRule.await(() -> "应用认证失败".equals(ShadowToast.getTextOfLatestToast()));
        // ServerRule.logIn waits for this app id to become non-empty, so it staying empty shows
        // that certification never completed.
        assertEquals("", AuthStore.getAppId(ServerRule.app()));
    }
}
