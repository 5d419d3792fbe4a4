package tv.galremex.app.iptv

import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import site.SiteStub
import tv.galremex.app.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IptvPlayerTest {
    private fun ch(n: Int, url: String) = Channel("Canal $n", url, null, listOf("news"), null, null, null, listOf("HD", "Geo-blocked"))

    @Test
    fun explore() {
        ShadowLog.stream = System.out
        SiteStub.ensure()
        SiteStub.put("streams/a.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg.ts\n")
        SiteStub.put("streams/raw", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg.ts\n")
        SiteStub.put("streams/junk", "hello world, not media at all\n".repeat(50))
        val app = RuntimeEnvironment.getApplication()
        for (u in listOf("http://localhost:8765/streams/a.m3u8", "http://localhost:8765/streams/raw", "http://localhost:8765/streams/junk", "http://localhost:8765/status/500")) {
            IptvSession.start(listOf(ch(1, u), ch(2, "http://localhost:8765/streams/a.m3u8")), 0, "Demo")
            val c = Robolectric.buildActivity(IptvPlayerActivity::class.java, Intent(app, IptvPlayerActivity::class.java)).setup()
            val a = c.get()
            val p = a.findViewById<PlayerView>(R.id.iptv_player_view).player!!
            repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
            println("RESULT $u state=${p.playbackState} err=${p.playerError?.errorCodeName} mime=${p.currentMediaItem?.localConfiguration?.mimeType} errText=${a.findViewById<android.widget.TextView>(R.id.iptv_error).let { it.visibility.toString() + it.text }} ov=${a.findViewById<android.view.View>(R.id.iptv_overlay).visibility} group=${a.findViewById<android.widget.TextView>(R.id.iptv_overlay_group).text}")
            c.pause().stop().destroy()
        }
    }
}
