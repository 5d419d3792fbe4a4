/*
 * Tests how MainActivity's WebView shell handles its intro, navigation, ad blocking, error screen,
 * links, Back and TV keys. Shell builds the activity, and each test plays the engine by calling
 * its WebViewClient and WebChromeClient directly with Req requests and made-up errors or
 * responses. Robolectric's ShadowWebView records the last loaded URL and the last evaluated script
 * with its callback. Tests check those records, started intents, toasts and the overlay views
 * among the root's children.
 */
package tv.galremex.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** A request as the engine hands it over. */
class Req(url: String, private val main: Boolean = true) : WebResourceRequest {
    /**
     * The URL is parsed once, so every getUrl call returns the same Uri. Each request is a GET
     * with a gesture, no headers and no redirect; only the main-frame flag varies.
     */
    private val u = Uri.parse(url)
    override fun getUrl(): Uri = u
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

@RunWith(RobolectricTestRunner::class)
class WebShellTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The origin the app loads; start and link URLs are checked against it.
     */
    private val site = "https://sportsapp.example"

    @Test fun startPageLoadsUnderAnIntroThatHoldsUntilThePageIsReady() {
        val s = Shell()
        assertEquals("$site/es", s.sw.lastLoadedUrl)
        // After 4 s the intro has played to its end, but the page hasn't finished, so it stays up.
        s.idle(4000)
        // Played to its end, it holds: still up, and it swallows keys.
        assertNotNull(s.find(IntroView::class.java))
        // The key is consumed, and no script is evaluated, so it never reaches the page.
        assertTrue(s.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertNull(s.sw.lastEvaluatedJavascript)
        s.page("$site/es")
        s.idle(500)
        assertNull(s.find(IntroView::class.java))

        val tv = Shell(tv = true)
        assertEquals("$site/es/tv", tv.sw.lastLoadedUrl)
        // On a TV, Back acts only on its release: the press alone leaves the activity running.
        tv.key(KeyEvent.KEYCODE_BACK)
        assertFalse(tv.act.isFinishing)
        tv.key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertTrue(tv.act.isFinishing)
    }

    @Test fun pagesStayGoOutsideOrAreRefused() {
        val s = Shell()
        val c = s.client
        // An off-site main-frame request is answered in place with a 403 response.
        assertEquals(403, c.shouldInterceptRequest(s.web, Req("https://evil.example/"))!!.statusCode)
        // False lets the WebView load same-site pages itself; true means the shell handled the
        // link. t.me and Google sign-in open in an outside VIEW intent, while evil.example starts
        // nothing.
        assertFalse(c.shouldOverrideUrlLoading(s.web, Req("$site/es/partido/1")))
        assertTrue(c.shouldOverrideUrlLoading(s.web, Req("https://t.me/canal")))
        assertEquals("t.me", s.started()!!.data!!.host)
        assertTrue(c.shouldOverrideUrlLoading(s.web, Req("https://evil.example/")))
        assertNull(s.started())
        // The site's /app/iptv page opens the app's own IPTV screen instead of loading.
        assertTrue(c.shouldOverrideUrlLoading(s.web, Req("$site/es/app/iptv")))
        assertEquals(AppBridge.IPTV_ACTIVITY, s.started()!!.component!!.className)
        assertTrue(c.shouldOverrideUrlLoading(s.web, Req("https://accounts.google.com/o/oauth2/auth")))
        assertEquals("accounts.google.com", s.started()!!.data!!.host)

        // Pop-ups: refused without a gesture; with one, the probe's first target is followed.
        val t = s.web.WebViewTransport()
        // Builds a new Message on each call, each one carrying the same transport.
        val msg = { Message.obtain(Handler(Looper.getMainLooper()), 0, t) }
        // Without a user gesture the pop-up is refused. With one, the transport receives a probe
        // WebView.
        assertFalse(s.chrome.onCreateWindow(s.web, false, false, msg()))
        assertTrue(s.chrome.onCreateWindow(s.web, false, true, msg()))
        val probe = t.webView
        // The probe's first navigation is loaded in the main WebView after an idle, and the probe
        // is destroyed.
        shadowOf(probe).webViewClient.shouldOverrideUrlLoading(probe, Req("$site/es/partido/2"))
        s.idle()
        assertEquals("$site/es/partido/2", s.sw.lastLoadedUrl)
        assertTrue(shadowOf(probe).wasDestroyCalled())

        // A TV with nothing to open the link says to open it on the phone.
        shadowOf(app).checkActivities(true)
        val tv = Shell(tv = true)
        tv.client.shouldOverrideUrlLoading(tv.web, Req("https://www.instagram.com/x"))
        assertEquals(app.getString(R.string.open_on_phone, "instagram.com"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun listedAdHostsAndTheirSubdomainsGetAnEmptyAnswer() {
        val s = Shell()
        // A subframe request to a subdomain of a listed host gets an empty body (read returns -1),
        // and it is counted under its full host name.
        val r = s.client.shouldInterceptRequest(s.web, Req("https://x1.stats.doubleclick.net/a.js", false))!!
        assertEquals(-1, r.data.read())
        assertEquals(1, AdBlocker.byHost["x1.stats.doubleclick.net"]!!.get())
        // Matching works on host suffixes at a dot, so a host that merely starts with
        // doubleclick.net passes, and so do the site's own scripts (null means the network
        // answers).
        assertNull(s.client.shouldInterceptRequest(s.web, Req("https://doubleclick.net.example.org/a.js", false)))
        assertNull(s.client.shouldInterceptRequest(s.web, Req("$site/es/app.js", false)))
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * A response with the given status code and no body stream.
     */
    private fun http(code: Int) = WebResourceResponse("text/html", "utf-8", code, "x", emptyMap(), null)

    /**
     * True when exactly one view under o shows the string res.
     */
    private fun says(o: View, res: Int) =
        ArrayList<View>().also { o.findViewsWithText(it, app.getString(res), View.FIND_VIEWS_WITH_TEXT) }.size == 1

    @Test fun failedMainFrameShowsTheErrorScreenUntilRetryLoads() {
        val s = Shell()
        val url = "$site/es/partido/3"
        val full = View(app)
        var hidden = false
        // Fullscreen is active when the error arrives, so the error must also close it, detach the
        // view and hide the WebView.
        s.chrome.onShowCustomView(full) { hidden = true }
        s.client.onPageStarted(s.web, url, null)
        s.client.onReceivedError(s.web, Req(url), error())
        val o = s.find(ErrorOverlay::class.java)!!
        assertTrue(o.showing)
        assertTrue(hidden)
        assertNull(full.parent)
        assertEquals(View.INVISIBLE, s.web.visibility)
        assertTrue(says(o, R.string.offline_title)) // Robolectric's network has no internet
        // The error screen takes over from the intro, which is gone after 500 ms.
        s.idle(500)
        assertNull(s.find(IntroView::class.java))
        // A page that finishes after an error doesn't clear the screen; only Retry's reload and a
        // clean load do.
        s.client.onPageFinished(s.web, url)
        assertTrue(o.showing)
        s.clickText(R.string.retry)
        assertEquals(url, s.sw.lastLoadedUrl)
        s.page(url)
        assertFalse(o.showing)
        assertEquals(View.VISIBLE, s.web.visibility)

        // An HTTP 404 on the main frame leaves the screen down, while a 502 brings up error_title
        // once the network has internet.
        s.client.onReceivedHttpError(s.web, Req(url), http(404))
        assertFalse(o.showing)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        s.client.onReceivedHttpError(s.web, Req("$site/es/4"), http(502))
        assertTrue(o.showing)
        assertTrue(says(o, R.string.error_title))
        // 15 s ± 20 % falls between 12 and 18 s, so 20 s of idling always reaches the retry.
        s.idle(20_000) // online: the first automatic retry falls due after 15 s ± 20 %
        assertEquals("$site/es/4", s.sw.lastLoadedUrl)
    }

    @Test fun linksLoadOnTheConfiguredOriginAndBadOnesAreIgnored() {
        fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        fun open(link: String) = Shell(intent = view(link)).sw.lastLoadedUrl
        assertEquals("$site/es/partido/1?a=1#v", open("https://stream.example/es/partido/1?a=1#v"))
        assertEquals("$site/es/x", open("$site/es/x"))
        assertEquals("$site/es/auth/callback?code=abc&next=%2Fes%2F", open("galremex://auth/callback?code=abc"))
        assertEquals("$site/en/auth/callback?error=access_denied&next=%2Fen%2F",
            open("galremex://auth/callback?l=en#error=access_denied"))
        // An unaccepted host or a code holding encoded angle brackets is ignored, and the start
        // page loads instead.
        assertEquals("$site/es", open("https://evil.example/es/x"))
        assertEquals("$site/es", open("galremex://auth/callback?code=%3Cx%3E"))
        // The IPTV page opens the IPTV screen over the start page.
        val s = Shell(intent = view("$site/es/app/iptv"))
        assertEquals("$site/es", s.sw.lastLoadedUrl)
        assertEquals(AppBridge.IPTV_ACTIVITY, s.started()!!.component!!.className)
        // While the app runs (singleTask), a link arrives as a new intent.
        s.ctrl.newIntent(view("https://stream.example/es/partido/9"))
        assertEquals("$site/es/partido/9", s.sw.lastLoadedUrl)
    }

    @Test fun backLeavesFullscreenAsksTheTvPageGoesBackOrLeaves() {
        val s = Shell()
        val full = View(app)
        var hidden = false
        // Showing fullscreen puts the view in the root and sets the WebView to GONE; Back closes
        // it first, calling the hide callback.
        s.chrome.onShowCustomView(full) { hidden = true }
        assertEquals(s.root, full.parent)
        assertEquals(View.GONE, s.web.visibility)
        s.act.onBackPressed()
        assertTrue(hidden)
        assertNull(full.parent)
        assertEquals(View.VISIBLE, s.web.visibility)
        // Next, Back goes back in history when it can, and finishes the activity only when it
        // can't.
        s.sw.setCanGoBack(true)
        s.act.onBackPressed()
        assertEquals(1, s.sw.goBackInvocations)
        s.sw.setCanGoBack(false)
        s.act.onBackPressed()
        assertTrue(s.act.isFinishing)

        val tv = Shell(tv = true)
        // On a TV, Back becomes a script holding "Escape", and the page's answer decides. "left"
        // keeps the activity, while the pipe-separated answer given here finishes it.
        tv.act.onBackPressed()
        tv.answer("Escape", "\"left\"")
        assertFalse(tv.act.isFinishing)
        tv.act.onBackPressed()
        tv.answer("Escape", "\"grid|tv-root|/es/tv|nofs\"")
        assertTrue(tv.act.isFinishing)
    }

    @Test fun tvRemoteKeysReachThePageAndThePlayerIsTapped() {
        WelcomeOverlay.markShown(app)
        val s = Shell(tv = true)
        s.page("$site/es/tv")
        s.idle(3000)
        assertNull(s.find(IntroView::class.java))
        val probe = """{"p":"iframe","k":"https://player.example/1","l":3000,"m":0,"r":[0,0,640,360],"v":[0,0,1280,720]}"""
        s.answer("tv-player", probe) // the poll's probe: a new stream, so auto play starts
        s.key(KeyEvent.KEYCODE_CHANNEL_UP)
        // A remote key is forwarded as a keydown script with a page-side key name.
        assertTrue(s.sw.lastEvaluatedJavascript.contains("'keydown', { key: 'ChannelUp'"))
        // Taps go to the fullscreen view when there is one (Robolectric's WebView has no size).
        val full = View(app)
        // Records the action of each touch event the fullscreen view receives.
        val touches = ArrayList<Int>()
        full.setOnTouchListener { _, e -> touches += e.action; true }
        s.chrome.onShowCustomView(full) {}
        s.idle(500)
        s.answer("tv-player", probe) // settled and not playing: tapped
        s.idle(100)
        // One tap is an ACTION_DOWN followed by an ACTION_UP.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches)
        // OK on the fresh measurement becomes a tap; neither half reaches the page.
        assertTrue(s.key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(s.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        s.idle(100)
        assertEquals(4, touches.size)
    }
}
