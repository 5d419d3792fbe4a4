/*
 * The QR text keeps the scheme and the plain code, while the short text drops the scheme and "www"
 * and dashes the code.
 */
package tv.galremex.app.iptv

import org.junit.Assert.assertEquals
import org.junit.Test

class TvPairTest {

    @Test
    fun pairingTextsPointAtThePairPage() {
        assertEquals("https://sportsapp.example/pair/ABC234", TvPair.qrText("https://sportsapp.example/", "ABC234"))
        assertEquals("sportsapp.example/pair/ABC-234", TvPair.shortText("https://www.sportsapp.example", "ABC234"))
    }
}
