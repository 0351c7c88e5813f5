package com.ralnozo.sdkjar.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextWidthUtilsTest {

    @Test
    public void packetFieldsArePaddedToTwentyAndReadBackTrimmed() throws Exception {
        String packet = TextWidthUtils.buildPacket0100("alice", "bob", "0123456789abcdef0123456789abcdef");

        assertEquals(4 + 20 + 20 + 32, packet.length());
        assertEquals("alice", TextWidthUtils.substringTrimmed(packet, 4, 20));
        assertEquals("bob", TextWidthUtils.substringTrimmed(packet, 24, 20));
        assertEquals("0123456789abcdef0123456789abcdef", TextWidthUtils.substringTrimmed(packet, 44, 32));
    }

    @Test
    public void wideCharactersCountTwiceInTheWidth() {
        assertEquals(5, TextWidthUtils.getDisplayWidth("a\u4f60\u597d"));
        assertEquals(20, TextWidthUtils.getDisplayWidth(TextWidthUtils.padToWidth("\u4f60\u597d", 20)));
    }
}
