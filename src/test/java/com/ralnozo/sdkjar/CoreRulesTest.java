package com.ralnozo.sdkjar;

import static org.junit.Assert.assertEquals;

import com.ralnozo.sdkjar.data.SocketStore;
import com.ralnozo.sdkjar.http.ApiRequest;
import com.ralnozo.sdkjar.im.SdkUtils;
import com.ralnozo.sdkjar.push.PushService;
import com.ralnozo.sdkjar.push.model.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void queryIsAppendedWithAmpersandOnlyWhenThePathHasOne() {
        PushService.appToken = "42";
        assertEquals("&entid=42&scate=phone", ApiRequest.buildQuery("/a?b=1"));
        assertEquals("?entid=42&scate=phone", ApiRequest.buildQuery("/a"));
        assertEquals("", ApiRequest.buildQuery(""));
    }

    @Test
    public void savedSocketConfigComesBackWithItsCertifiedUrl() {
        PushConfig config = new PushConfig();
        config.setPort(9000);
        config.setSocketHost("127.0.0.1");
        config.setUserId("1001");
        config.setToken("t");
        config.setApiUrl("http://api/");
        config.setAppItemId("app");
        config.setDefaultText("http://cert");
        SocketStore.saveSocketConfig(ServerRule.app(), config);

        PushConfig loaded = SocketStore.loadSocketConfig(ServerRule.app());
        assertEquals(9000, loaded.getServerPort());
        assertEquals("http://api/", loaded.getPushToken());
        assertEquals("http://cert", loaded.getDefaultText());

        SocketStore.clearSocketConfig(ServerRule.app());
        assertEquals("", SocketStore.loadSocketConfig(ServerRule.app()).getUserId());
    }

    @Test
    public void sortKeyIsTheUpperCaseFirstLetterOfLatinAndChineseNames() {
        assertEquals("A", SdkUtils.getFirstLetter("alice"));
        assertEquals("Z", SdkUtils.getFirstLetter("\u5f20\u4e09"));
        assertEquals("#", SdkUtils.getFirstLetter("1abc"));
        assertEquals("zhangsan", SdkUtils.toPinyin("\u5f20\u4e09"));
    }
}
