/*
 * Pins the shell's rules with exact inputs and outputs: which URLs may load in the main frame and
 * become incoming links, which sign-in callbacks turn into site URLs, parent-domain blocking, the
 * tap point on a TV player, auto-play timing, stream change tracking, retry backoff and easing.
 * Robolectric supplies Uri and the application context.
 */
package tv.galremex.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the web shell rests on, where a fault could hide. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {

    /**
     * Expected site origin; incoming links on the other accepted host are rewritten onto it.
     */
    private val site = "https://sportsapp.example"
    private fun u(s: String) = Uri.parse(s)

    @Test fun siteMainFrameAndIncomingLinks() {
        // Accepted: https on the other host, with or without www, and on the site itself.
        for (ok in listOf("$site/es", "https://stream.example/x", "https://www.stream.example/")) {
            assertTrue(ok, Site.mainFrameAllowed(u(ok)))
        }
        // Rejected: plain http, a non-default port, user info, a host that only starts with the
        // site's name, and unrelated hosts.
        for (no in listOf("http://stream.example/", "https://stream.example:8443/", "https://a@sportsapp.example/",
                "https://sportsapp.example.evil.org/", "$site:444/", "https://evil.example/")) {
            assertFalse(no, Site.mainFrameAllowed(u(no)))
        }
        // Host case is ignored and a bare host maps to the site root with a trailing slash; http,
        // a backslash or user info give null.
        assertEquals("$site/", Site.incoming(u("https://STREAM.example")))
        assertNull(Site.incoming(u("http://stream.example/es")))
        assertNull(Site.incoming(u("https://stream.example/es\\x")))
        assertNull(Site.incoming(u("https://a@stream.example/es")))
    }

    @Test fun signInReturnKeepsOnlyValidPartsAndSameOriginNext() {
        fun cb(q: String) = GoogleSignIn.callbackUrl(u("galremex://auth/callback$q"))
        // A same-origin next path is kept, percent-encoded.
        assertEquals("$site/es/auth/callback?code=a-1&next=%2Fes%2Fpartido%2F1", cb("?code=a-1&next=/es/partido/1"))
        // Protocol-relative and backslash next values fall back to the default path.
        assertEquals("$site/es/auth/callback?code=a&next=%2Fes%2F", cb("?code=a&next=//evil.org/x"))
        assertEquals("$site/es/auth/callback?code=a&next=%2Fes%2F", cb("?code=a&next=/\\evil.org"))
        // A code with markup is dropped while the error fields are kept; with nothing valid left,
        // the result is null.
        assertEquals("$site/es/auth/callback?error=denied&error_description=no&next=%2Fes%2F",
            cb("?code=%3Cb%3E&error=denied&error_description=no"))
        assertNull(cb("?code=&error=<b>"))
        // Only the callback path is accepted.
        assertNull(GoogleSignIn.callbackUrl(u("galremex://auth/other?code=a")))
    }

    @Test fun adBlockerWalksParentDomains() {
        AdBlocker.loadAsync(RuntimeEnvironment.getApplication())
        // Subdomains match through their parents, case-insensitively; a bare top-level label or a
        // name that only ends with the same letters does not.
        assertTrue(AdBlocker.isBlocked("doubleclick.net"))
        assertTrue(AdBlocker.isBlocked("A.B.DoubleClick.net"))
        assertFalse(AdBlocker.isBlocked("net"))
        assertFalse(AdBlocker.isBlocked("notdoubleclick.net"))
        assertFalse(AdBlocker.isBlocked("google.com"))
    }

    @Test fun tapPointIsTheVisiblePlayersCentreInViewPixels() {
        fun r(l: Double, t: Double, w: Double, h: Double) = CssRect(l, t, w, h)
        // Viewport 1280×720 drawn on a 1920×1080 view scales by 1.5: the player's centre (320,
        // 180) becomes (480, 270).
        assertEquals(480f to 270f, TvTapMath.tapPoint(r(0.0, 0.0, 640.0, 360.0), r(0.0, 0.0, 1280.0, 720.0), 1920, 1080))
        // Only the part inside the viewport counts; a scrolled viewport shifts the point.
        assertEquals(200f to 50f, TvTapMath.tapPoint(r(100.0, -100.0, 200.0, 200.0), r(0.0, 0.0, 1000.0, 500.0), 1000, 500))
        // A viewport at (100, 50) sized 500×250 on a 1000×500 view scales by 2; the player's
        // centre sits at (50, 25) inside it, giving (100, 50).
        assertEquals(100f to 50f, TvTapMath.tapPoint(r(100.0, 50.0, 100.0, 50.0), r(100.0, 50.0, 500.0, 250.0), 1000, 500))
        // A player wholly below the viewport gets no point.
        assertNull(TvTapMath.tapPoint(r(0.0, 600.0, 100.0, 100.0), r(0.0, 0.0, 1000.0, 500.0), 1000, 500))
        assertNull(TvTapMath.parse("null", 0))
        assertNull(TvTapMath.parse("{bad", 0))
        // A negative load age and a viewport with a non-number both come back null, and the second
        // argument becomes at.
        val p = TvTapMath.parse("""{"p":"iframe","k":"s","l":-5,"m":1,"r":[0,0,1,1],"v":[0,0,"x",1]}""", 7)!!
        assertTrue(p.iframe && p.playing)
        assertEquals(listOf(null, null, 7L), listOf(p.loadedAgo, p.viewport, p.at))
    }

    /**
     * Builds an iframe probe by default, with only the stream, player, load age and playing state
     * varying.
     */
    private fun probe(stream: String = "s", player: String = "iframe", loaded: Long? = null, playing: Boolean = false) =
        TvProbe(player, stream, null, null, 0, loaded, playing)

    @Test fun autoPlayWaitsRetriesRevivesAndGivesUp() {
        val a = TvAutoPlay()
        // No tap before start(); after it, taps wait for the page to settle or for settling to
        // time out at 12 s.
        assertFalse(a.shouldTap(probe(), 0))
        a.start(0)
        assertFalse(a.shouldTap(probe(loaded = 1000), 100)) // page not settled
        assertTrue(a.shouldTap(probe(loaded = 2500), 200))
        assertTrue(a.shouldTap(probe(), 12_000)) // settling timed out
        a.onTapped(12_000)
        // After a tap the next waits, and three taps spend the budget.
        assertFalse(a.shouldTap(probe(), 16_000))
        a.onTapped(16_500)
        a.onTapped(21_000)
        assertFalse(a.shouldTap(probe(), 30_000)) // three taps spent
        // Playing, then stalled: revived after 6 s, twice at most.
        for (at in listOf(31_000L, 50_000L)) {
            assertFalse(a.shouldTap(probe(playing = true), at))
            assertFalse(a.shouldTap(probe(), at + 5_000))
            assertTrue(a.shouldTap(probe(), at + 6_000))
            a.onTapped(at + 6_000)
        }
        a.shouldTap(probe(playing = true), 70_000)
        assertFalse(a.shouldTap(probe(), 80_000))
        assertFalse(a.active)

        a.start(0)
        // Without ever playing, it gives up once 45 s have passed.
        assertFalse(a.shouldTap(probe(loaded = 3000), 45_001)) // never played: gave up
        assertFalse(a.active)
    }

    @Test fun streamTrackerReportsNewStreamsOnly() {
        val t = TvStreamTracker()
        // Only a new iframe stream reports true; a null probe and a video-player probe report
        // false, and the iframe probe after that video probe reports its stream again.
        assertEquals(listOf(false, true, false, true, false, true),
            listOf(null, probe("a"), probe("a"), probe("b"), probe("b", player = "video"), probe("b")).map(t::onProbe))
    }

    @Test fun backoffDoublesToItsCapWithJitterAndResets() {
        // A random value of 0.5 adds no jitter: 15 s doubles to a 120 s cap, and reset() starts
        // again from 15 s.
        val b = RetryBackoff(random = { 0.5 })
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 120_000L, 120_000L), List(5) { b.next() })
        b.reset()
        assertEquals(15_000L, b.next())
        // A random value of 1.0 adds 20 %: 15 s becomes 18 s.
        assertEquals(18_000L, RetryBackoff(random = { 1.0 }).next())
    }

    @Test fun easingAndIntroTiming() {
        // The CSS ease curve gives about 0.8024 at the halfway point.
        assertEquals(0.8024f, CubicBezier(0.25f, 0.1f, 0.25f, 1f).at(0.5f), 1e-3f) // CSS "ease"
        val beat = Beat(100f, 200f, 0f, 0f, 1f, 1f, 18f)
        // The beat maps 50, 200 and 400 to 0, 0.5 and 1; end(3) is 336.
        assertEquals(listOf(0f, 0.5f, 1f), listOf(50f, 200f, 400f).map { beat.at(it) })
        assertEquals(336f, beat.end(3))
    }
}
