package tv.galremex.app.iptv

import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import site.SiteStub
import tv.galremex.app.R
import tv.galremex.app.iptv.PanelUi.label
import tv.galremex.app.iptv.PanelUi.list
import tv.galremex.app.iptv.PanelUi.m3u
import tv.galremex.app.iptv.PanelUi.tap
import tv.galremex.app.iptv.PanelUi.views
import tv.galremex.app.iptv.PanelUi.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPairingTest {

    private val main get() = shadowOf(Looper.getMainLooper())
    private val good = "http://localhost:8765/lists/tv.m3u"

    /** The TV's screen with the add step open and a code shown. */
    private fun adding(): ActivityController<IptvActivity> {
        SiteStub.ensure()
        SiteStub.put("lists/tv.m3u", m3u("T1", "T2"))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val c = Robolectric.buildActivity(IptvActivity::class.java).setup()
        c.get().findViewById<View>(R.id.iptv_mode).performClick()
        c.get().tap("+  Agregar lista")
        return c
    }

    private fun IptvActivity.code(): String? = views().firstOrNull {
        it is TextView && it.isShown && Regex("[A-Z0-9]{3}-[A-Z0-9]{3}").matches(it.text)
    }?.let { (it as TextView).text.toString() }

    /** Waits for a code other than [old] and returns it. */
    private fun IptvActivity.newCode(old: String?): String {
        waitFor("a code") { code().let { it != null && it != old } }
        return code()!!
    }

    /** What a phone's camera reads from the card's QR. */
    private fun IptvActivity.scan(): String {
        val b = ((views().first { it is ImageView } as ImageView).drawable as BitmapDrawable).bitmap
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** The pairing page's form, sent as a phone's browser does. */
    private fun send(page: String, name: String, url: String) {
        val c = URL(page).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write("name=${enc(name)}&url=${enc(url)}".toByteArray()) }
        assertEquals(200, c.responseCode)
        c.disconnect()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Lets [ms] pass on the TV's clock, and any request it makes come back. */
    private fun later(ms: Long) {
        main.idleFor(Duration.ofMillis(ms))
        Thread.sleep(300)
        main.idle()
    }

    @Test fun aListSentFromThePhoneIsAddedAndLoads() {
        val a = adding().get()
        assertTrue(a.isTv)
        val code = a.newCode(null)
        assertEquals("sportsapp.example/pair/$code", a.label("sportsapp.example/pair/$code").text)
        val page = a.scan()
        assertEquals("https://sportsapp.example/pair/" + code.replace("-", ""), page)
        send(page, "Desde el celular", good)
        main.idleFor(Duration.ofMillis(TvPair.POLL_MS))
        waitFor("the list") { a.store.active().name == "Desde el celular" && a.all.map { it.name } == listOf("T1", "T2") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.iptv_panel).visibility)
        // On a TV the rows are reached with the D-pad: the active one has focus.
        a.findViewById<View>(R.id.iptv_mode).performClick()
        assertTrue(a.list("Desde el celular").isFocused)
    }

    @Test fun sessionsRenewBackOffAndStop() {
        // The server expires the code: the TV asks for a new one.
        SiteStub.sessionTtlSeconds = 1
        lateinit var screen: ActivityController<IptvActivity>
        val first = try {
            screen = adding()
            screen.get().newCode(null)
        } finally {
            SiteStub.sessionTtlSeconds = 600
        }
        val a = screen.get()
        Thread.sleep(1100)
        main.idleFor(Duration.ofMillis(TvPair.POLL_MS))
        val second = a.newCode(first)
        // The session's own time runs out (the server still waits): a new one too.
        later(600_000)
        waitFor("a code after expiresIn") {
            main.idleFor(Duration.ofMillis(TvPair.POLL_MS))
            a.code().let { it != null && it != second }
        }
        later(0) // the new code's first poll comes back

        // A list the add step refuses: its reason under the field, and a new code to send it again.
        var code = a.code()!!
        send(a.scan(), "Larga", "http://localhost:8765/" + "x".repeat(2100))
        later(TvPair.POLL_MS)
        code = a.newCode(code)
        assertTrue(a.label("El link es demasiado largo").isShown)

        // A ready answer without a usable URL is refused and retried, backing off.
        val page = a.scan()
        send(page, "Mala", "\u00a0")
        main.idleFor(Duration.ofMillis(TvPair.POLL_MS))
        waitFor("a retry") { a.views().any { it is TextView && it.text == "Sin respuesta del servidor, reintentando…" } }
        send(page, "Buena", good)
        later(TvPair.POLL_MS)
        assertEquals(code, a.code())
        main.idleFor(Duration.ofMillis(TvPair.backoffMs(1) - TvPair.POLL_MS))
        waitFor("the list after the backoff") { a.store.active().name == "Buena" }

        // Polling stops when the card closes...
        a.findViewById<View>(R.id.iptv_mode).performClick()
        a.tap("+  Agregar lista")
        val closed = a.newCode(null).let { a.scan() }
        a.tap("Cancelar")
        send(closed, "Tarde", good)
        later(TvPair.MAX_BACKOFF_MS)
        assertTrue(a.store.lists.all().none { it.name == "Tarde" })
        // ...and when the screen stops.
        a.tap("+  Agregar lista")
        val stopped = a.newCode(null).let { a.scan() }
        screen.pause().stop()
        assertTrue(a.views().any { it is TextView && it.text == "El emparejamiento se pausó." })
        send(stopped, "Tarde", good)
        later(TvPair.MAX_BACKOFF_MS)
        assertTrue(a.store.lists.all().none { it.name == "Tarde" })
    }
}
