/*
 * Checks the pure pairing helpers: reading a pairing link, masking numbers and message digits for
 * display, and normalizing server URLs and pairing codes. Each assertion pins one input to its
 * exact output.
 */
package com.ixrovio.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingTest {
    @Test fun parseReadsPairingLinksOnly() {
        // Surrounding spaces are trimmed, the server is URL-decoded and loses its trailing slash,
        // the code is upper-cased and hyphenated after four characters, and the team is decoded.
        assertEquals(
            PairingLink("https://sms.example.test", "ABCD-2345", "Acme Ltd"),
            PairingLink.parse(" yoursms://pair?server=https%3A%2F%2Fsms.example.test%2F&code=abcd2345&team=Acme%20Ltd "),
        )
        // Parameter order does not matter, a bare host gets https, and an empty team becomes null.
        assertEquals(
            PairingLink("https://sms.example.test", "ABCD-2345", null),
            PairingLink.parse("yoursms://pair?code=ABCD-2345&server=sms.example.test&team="),
        )
        // A link is rejected for the wrong scheme, a five-character code, or a missing server.
        assertNull(PairingLink.parse("https://pair?server=sms.example.test&code=ABCD2345"))
        assertNull(PairingLink.parse("yoursms://pair?server=sms.example.test&code=ABC23"))
        assertNull(PairingLink.parse("yoursms://pair?code=ABCD2345"))
    }

    @Test fun masksHideDigits() {
        assertEquals("+49151•••678", maskNumber("+49151234678"))
        // Short numbers and sender names containing letters are left as they are.
        assertEquals("555-01", maskNumber("555-01"))
        assertEquals("INFO1234567", maskNumber("INFO1234567"))
        // Each digit becomes one bullet: "4711" gives four bullets and "10" gives two.
        assertEquals("Code •••• expires in •• min", maskDigits("Code 4711 expires in 10 min"))
    }

    @Test fun serverUrlAndCodeAreNormalised() {
        assertEquals("https://sms.example.test", normalizeServerUrl(" sms.example.test/ "))
        // An http scheme and port are kept, and every trailing slash is removed.
        assertEquals("http://127.0.0.1:8080", normalizeServerUrl("http://127.0.0.1:8080//"))
        assertNull(normalizeServerUrl("  "))
        assertNull(normalizeServerUrl("ftp://sms.example.test"))
        // Spaces are dropped, letters are upper-cased, the code is cut to eight characters, and a
        // hyphen goes after the fourth. With only two characters, as in "a-d", no hyphen is added.
        assertEquals("ADFH-24JK", formatPairingCode("adfh 24jk99"))
        assertEquals("AD", formatPairingCode("a-d"))
    }
}
