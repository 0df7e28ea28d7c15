/*
 * Checks the project's Base64 helper on UTF-8 text and raw bytes, and Common's names for
 * health-state codes -2 to 4, with Unknown outside that range.
 */
package com.brimero.adminhandler.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void base64RoundTripsUtf8TextAndBytes() throws UnsupportedEncodingException {
        assertEquals("w4dhbMSxxZ9hbg==", Base64.encode("Çalışan"));
        assertEquals("Çalışan", Base64.decode(Base64.encode("Çalışan")));
        // Zero, -1, 127 and -128 cover both ends of the signed byte range through the round trip.
        byte[] bytes = { 0, -1, 127, -128, 10 };
        assertArrayEquals(bytes, Base64.decodeToByte(Base64.encode(bytes)));
    }

    @Test
    void healthStatesHaveUserFriendlyNames() {
        String[] names = { "Server Not Found", "Shutdown (or Not Reachable)", "OK", "Warning", "Critical", "Failed", "Overloaded" };
        // state + 2 indexes names, so -2 maps to element 0, Server Not Found, and 4 maps to
        // element 6, Overloaded.
        for (int state = -2; state <= 4; state++)
            assertEquals(names[state + 2], Common.healtStateToString(state));
        assertEquals("Unknown", Common.healtStateToString(5));
        assertEquals("Unknown", Common.healtStateToString(-3));
    }
}
