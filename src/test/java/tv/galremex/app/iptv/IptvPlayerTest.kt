/*
 * Tests IptvPlayerActivity the way the IPTV screen launches it. IptvSession is filled first, then
 * the activity is built from an Intent. Channels default to live HLS playlists served from
 * localhost:8765, whose single segment is WebVTT. Because the player loads on its own threads,
 * checks poll the main looper with real sleeps in between. The tests cover the overlay and its
 * timeout, zapping and its 350 ms settle time with wrap-around, the controller, the mute and
 * favorite pills, stream errors, and the single HLS retry.
 */
package tv.galremex.app.iptv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import site.SiteStub
import tv.galremex.app.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IptvPlayerTest {

    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<IptvPlayerActivity>? = null
    private val activity get() = controller!!.get()
    private val view get() = activity.findViewById<PlayerView>(R.id.iptv_player_view)
    private val player: Player get() = view.player!!
    private fun text(id: Int) = activity.findViewById<TextView>(id)

    @After fun release() { controller?.pause()?.stop()?.destroy() }

    /** An HLS live playlist on the stand-in; its one segment is WebVTT, which plays without codecs. */
    private fun live(name: String): String {
        // The playlist has no end tag, which HLS treats as a live stream. It holds one 4-second
        // segment.
        SiteStub.put("live/$name", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg.vtt\n")
        SiteStub.put("live/seg.vtt", "WEBVTT\n\n00:00.000 --> 00:04.000\nHola\n")
        return "http://localhost:8765/live/$name"
    }

    /**
     * The URL defaults to a fresh live playlist named after n. The group "news" with the tag "HD"
     * shows as "Noticias · HD" on the overlay.
     */
    private fun ch(n: Int, url: String = live("$n.m3u8")) =
        Channel("Canal $n", url, null, listOf("news"), null, null, null, listOf("HD", "Geo-blocked", "Not 24/7"))

    /** As the IPTV screen plays a channel: the session, then an Intent to the player. */
    private fun open(channels: List<Channel>, index: Int) {
        SiteStub.ensure()
        // The session must be set before the activity is built, because the activity plays from
        // it.
        IptvSession.start(channels, index, "Demo")
        controller = Robolectric.buildActivity(
            IptvPlayerActivity::class.java, Intent(app, IptvPlayerActivity::class.java)).setup()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // ExoPlayer loads on its own threads in real time while its clock is Robolectric's.
    private fun until(what: String, ok: () -> Boolean) {
        // Runs at most 600 rounds. Each round advances the looper 20 ms and sleeps 10 ms of real
        // time.
        repeat(600) { if (ok()) return; idle(20); Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Null when no media item is set, which is the state while a zap is still settling.
     */
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test fun playsTheChannelTheScreenStartedAndZapsToTheNext() {
        val list = listOf(ch(1), ch(2), ch(3))
        // Index 1 plays "Canal 2", and the overlay number is 1-based. The overlay is gone after
        // 3000 ms.
        open(list, 1)
        until("playing") { player.isPlaying }
        assertEquals(list[1].url, uri())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iptv_overlay).visibility)
        assertEquals("2", text(R.id.iptv_overlay_number).text.toString())
        assertEquals("Canal 2", text(R.id.iptv_overlay_name).text.toString())
        assertEquals("Noticias · HD", text(R.id.iptv_overlay_group).text.toString())
        idle(3000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.iptv_overlay).visibility)

        key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("3", text(R.id.iptv_overlay_number).text.toString())
        // The overlay shows the next number at once, but no media item is set until 350 ms have
        // passed.
        assertNull(uri())
        idle(350)
        assertEquals(list[2].url, uri())
        until("next playing") { player.isPlaying }
        assertEquals(2, IptvSession.index)
        assertEquals(list[2].url, IptvStore(app).lastChannelUrl)
    }

    @Test fun zapWrapsAroundFromKeysAndTheController() {
        val list = listOf(ch(1), ch(2), ch(3))
        open(list, 2)
        // From index 2, going up wraps to 0, and going down from 0 wraps back to 2.
        key(KeyEvent.KEYCODE_DPAD_UP)
        idle(350)
        assertEquals(list[0].url, uri())
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        idle(350)
        assertEquals(list[2].url, uri())
        // Presses within 350 ms only move the selection; the last one starts.
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        idle(200)
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        idle(200)
        assertNull(uri())
        idle(150)
        assertEquals(list[1].url, uri())

        view.showController()
        idle(500)
        activity.findViewById<View>(androidx.media3.ui.R.id.exo_next).performClick()
        idle(350)
        assertEquals(list[2].url, uri())
        // exo_next wraps the same way, from 2 back to 0.
        activity.findViewById<View>(androidx.media3.ui.R.id.exo_next).performClick()
        idle(350)
        assertEquals(list[0].url, uri())
        // With the controller up, D-pad down moves in it instead of zapping, and Back hides it first.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        idle(350)
        assertEquals(list[0].url, uri())
        // The first Back only hides the controller. The second one finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(view.isControllerFullyVisible)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun pillsMuteAndKeepTheFavorite() {
        val list = listOf(ch(1), ch(2))
        open(list, 0)
        val row = activity.findViewById<ViewGroup>(androidx.media3.ui.R.id.exo_basic_controls)
        val pills = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>()
        val mute = pills.first { it.text == "Silenciar" }
        val fav = pills.first { it.text.endsWith("Favorito") }
        // Mute sets the volume to 0 and relabels the pill.
        mute.performClick()
        assertEquals(0f, player.volume)
        assertEquals("Activar sonido", mute.text.toString())
        fav.performClick()
        // The favorite pill toggles the URL in the store and keeps its activated state in step.
        assertEquals(setOf(list[0].url), IptvStore(app).favorites())
        assertEquals("★  Favorito", fav.text.toString())
        assertTrue(fav.isActivated)
        fav.performClick()
        assertEquals(emptySet<String>(), IptvStore(app).favorites())
        assertFalse(fav.isActivated)
    }

    @Test fun failingStreamShowsTheErrorAndKeepsTheOverlay() {
        // The first channel's URL returns HTTP 500, so it fails to play.
        open(listOf(ch(1, "http://localhost:8765/status/500"), ch(2)), 0)
        until("error") { text(R.id.iptv_error).visibility == View.VISIBLE }
        assertEquals("Este canal no está disponible ahora · ⏮ ⏭ para cambiar", text(R.id.iptv_error).text.toString())
        // After 5000 ms the overlay is still up, where a playing channel hides it after 3000 ms. A
        // zap hides the error.
        idle(5000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iptv_overlay).visibility)
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(View.GONE, text(R.id.iptv_error).visibility)
    }

    @Test fun formatFailureOnUntypedUrlRetriesOnceAsHls() {
        // An HLS playlist at a URL with no extension: probing fails, the HLS retry plays it.
        open(listOf(ch(1, live("plain"))), 0)
        until("playing") { player.isPlaying }
        // The M3U8 mime type on the item shows the retry as HLS is what played.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem!!.localConfiguration!!.mimeType)
        assertEquals(View.GONE, text(R.id.iptv_error).visibility)
        release()
        // Neither a stream nor a playlist: one retry as HLS, then the error.
        SiteStub.put("live/junk", "no es un video\n".repeat(40))
        open(listOf(ch(1, "http://localhost:8765/live/junk")), 0)
        until("error") { text(R.id.iptv_error).visibility == View.VISIBLE }
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem!!.localConfiguration!!.mimeType)
    }
}
