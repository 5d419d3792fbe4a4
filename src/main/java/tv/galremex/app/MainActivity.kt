/*
 * Shows the site in a full-screen WebView inside a FrameLayout, with an error overlay stacked
 * above it and optional intro, welcome and fullscreen-video views added on top. Every request and
 * navigation passes through the WebViewClient: main-frame loads are kept in the app only when
 * Site.mainFrameAllowed accepts them, hosts flagged by AdBlocker get empty bodies, and a failed
 * main frame sets mainFrameFailed so the overlay replaces the page until retry. Pop-ups are caught
 * by a throwaway probe WebView that only reports where they were headed. On TVs, TvTapper, the
 * injected frame scripts and dispatchKeyEvent work together to keep focus on the page and turn
 * confirm keys into taps. The loading, painted and overlay flags decide when a welcome or
 * what's-new overlay may appear.
 */
package tv.galremex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import java.io.ByteArrayInputStream

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var overlay: ErrorOverlay
    private lateinit var updater: Updater
    private lateinit var chrome: WebChromeClient
    /**
     * Created only on a fresh start, so after a state restore it stays null and every intro?. call
     * does nothing.
     */
    private var intro: Intro? = null
    private var welcome: WelcomeOverlay? = null
    /**
     * True while a delayed welcome check is queued, so repeated onPageFinished calls don't queue a
     * second one; the delayed task clears it first.
     */
    private var welcomeScheduled = false
    /**
     * Set from DebugHarness; "tv" or "phone" picks the welcome layout, any other non-null value
     * falls back to tvDevice. showWelcome clears it, so it forces one welcome only.
     */
    private var welcomeForced: String? = null
    /**
     * True from onPageStarted to onPageFinished; onTvPage and both welcome checks treat a loading
     * page as not ready.
     */
    private var loading = false
    /**
     * Last main-frame URL that failed; retry prefers it over the WebView's current URL.
     */
    private var failedUrl: String? = null
    /**
     * Reset at every onPageStarted; while true, onPageCommitVisible and onPageFinished return
     * early so the overlay stays up.
     */
    private var mainFrameFailed = false
    /**
     * Set on the first successful visible commit and never cleared; onNewIntent only shows a
     * forced welcome once this is true.
     */
    private var painted = false
    private var tvDevice = false
    /**
     * At most one pop-up probe exists; a new pop-up destroys the previous probe first.
     */
    private var probe: WebView? = null
    /**
     * Only created on TV devices, so every tapper?. call is a no-op elsewhere.
     */
    private var tapper: TvTapper? = null
    /**
     * Key code of the key that closed the welcome, or 0 when none; its remaining events are
     * consumed until its ACTION_UP.
     */
    private var swallowKey = 0

    /**
     * Non-null while a video is fullscreen; the WebView is then GONE and this view covers root.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Used to move work onto the UI thread from WebView callbacks such as shouldInterceptRequest,
     * which run on a background thread; onDestroy removes everything still queued on it.
     */
    private val main = Handler(Looper.getMainLooper())

    // Hosts that are opened outside the app
    private val external = listOf("instagram.com", "tornaly.com", "t.me", "telegram.me",
        "wa.me", "whatsapp.com", "checkout.stripe.com", "ko-fi.com", "github.com")

    /**
     * Any one of three checks counts as a TV: the television UI mode, the leanback feature or the
     * Fire TV feature string. The result is read once in onCreate and kept in tvDevice.
     */
    private fun isTv(): Boolean {
        val mode = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return mode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }

    // True when the host is one of the listed hosts or a subdomain of one
    private fun hostIn(host: String, hosts: List<String>) =
        hosts.any { host == it || host.endsWith(".$it") }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdBlocker.loadAsync(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Computed before any view exists because ErrorOverlay, AppBridge, TvTapper and startUrl
        // all depend on it.
        tvDevice = isTv()

        root = FrameLayout(this)
        // Transparent until the first page paints, so root and the intro show through;
        // onPageCommitVisible then switches both to R.color.bg.
        web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        overlay = ErrorOverlay(this, tvDevice) { retry() }
        // The WebView is added before the overlay; FrameLayout draws later children on top, so the
        // overlay covers the page when shown.
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        if (savedInstanceState == null) intro = Intro.start(this, root)

        updater = Updater(this)
        updater.skipPermissionStep = DebugHarness.skipInstallPermission(intent)
        welcomeForced = DebugHarness.welcome(intent)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Multiple windows must be on for target=_blank and window.open to reach
            // onCreateWindow, where the probe handles them; scripts still can't open windows on
            // their own.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            loadWithOverviewMode = true
            useWideViewPort = true
            // Appends the app name and version to the WebView's default user agent instead of
            // replacing it.
            userAgentString = "$userAgentString GalreMexApp/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Without document-start script support neither guard is injected; the "*" rule applies
        // them to every origin, iframes included.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, POPUP_GUARD, setOf("*"))
            WebViewCompat.addDocumentStartJavaScript(web, MEDIA_GUARD, setOf("*"))
        }

        // The bridge gets a callback that runs an update check and hands the completion callback
        // on to Updater.
        AppBridge.install(this, web, tvDevice) { done -> updater.checkNow(done) }

        if (tvDevice) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The focus-loss guard runs in our own top frame only
                WebViewCompat.addDocumentStartJavaScript(web, TvTapper.FOCUS_GUARD, setOf(Site.ORIGIN))
                // Limited to the site's own origin like the focus guard, while FRAME_MEDIA below
                // runs in every frame.
                WebViewCompat.addDocumentStartJavaScript(web, TvTapper.FRAME_WATCH, setOf(Site.ORIGIN))
                // Each frame heartbeats its <video> state to the top frame
                WebViewCompat.addDocumentStartJavaScript(web, TvTapper.FRAME_MEDIA, setOf("*"))
            }
            // The first lambda gives the view taps should target, the fullscreen video when
            // present, else the WebView; the others let the tapper ask whether the TV page is
            // loaded, whether nothing covers it, and to refocus it.
            tapper = TvTapper(
                web,
                { fullscreenView ?: web },
                { onTvPage() },
                { nothingOverPage() },
                { refocusPage() },
            )
        }

        web.webViewClient = object : WebViewClient() {
            // Two filters in order: a main-frame request to a disallowed URL gets the empty 403
            // from forbidden(); any other request whose host AdBlocker blocks is counted and
            // answered with an empty text/plain body. Requests without a host and all others
            // return null, which lets the WebView load them normally.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                if (request.isForMainFrame && !Site.mainFrameAllowed(url)) {
                    Log.i(BLOCK, "blocked main-frame ${request.method} to ${url.scheme}://${url.host}")
                    return forbidden()
                }
                val host = url.host ?: return null
                if (!AdBlocker.isBlocked(host)) return null
                AdBlocker.count(host)
                return WebResourceResponse("text/plain", "utf-8",
                    ByteArrayInputStream(ByteArray(0)))
            }

            // Subframe navigations always proceed; a main-frame navigation is cancelled unless
            // stayInApp returns true, and stayInApp may itself have opened IPTV, sign-in or an
            // outside app.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                if (!request.isForMainFrame) return false
                return !stayInApp(request.url)
            }

            // Second check for redirects that never reached shouldOverrideUrlLoading: if the top
            // page starts on a disallowed URL it is stopped and replaced by the start page. A null
            // or about:blank URL is left alone.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                mainFrameFailed = false
                loading = true
                val uri = if (url == null || url == "about:blank") null else Uri.parse(url)
                if (uri != null && !Site.mainFrameAllowed(uri)) {
                    Log.w(BLOCK, "top page reached ${uri.scheme}://${uri.host} → back to the start page")
                    view.stopLoading()
                    view.loadUrl(startUrl())
                }
            }

            // Aborted loads, matched by the error description, are ignored. Subframe errors only
            // notify the page through frameFailed; main-frame errors show the overlay.
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                if (error.description?.contains("ERR_ABORTED") == true) return
                if (!request.isForMainFrame) { frameFailed(request, "${error.errorCode} ${error.description}"); return }
                Log.w(TAG, "main frame failed: ${error.errorCode} ${error.description} ${request.url}")
                failMainFrame(request.url.toString())
            }

            // The base implementation cancels the load; on TVs the failing URL is then reported to
            // the page through the same frame-error hook as frameFailed.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
                if (!tvDevice) return
                val url = error.url ?: return
                Log.i(TAG, "frame failed (ssl ${error.primaryError}): ${Uri.parse(url).host}")
                main.post { web.evaluateJavascript("window.__lcappFrameError && window.__lcappFrameError(${JSONObject.quote(url)})", null) }
            }

            // Subframes report any status of 400 or more to the page, but the main frame only
            // fails on 500 or more: a main-frame 404 returns at the second check and stays
            // visible, while a 503 brings up the overlay.
            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, response: WebResourceResponse
            ) {
                if (!request.isForMainFrame && response.statusCode >= 400) {
                    frameFailed(request, "HTTP ${response.statusCode}"); return
                }
                if (!request.isForMainFrame || response.statusCode < 500) return
                Log.w(TAG, "main frame HTTP ${response.statusCode} ${request.url}")
                failMainFrame(request.url.toString())
            }

            // Runs its body once, on the first visible commit that didn't fail, and then gives the
            // page and root the app background.
            override fun onPageCommitVisible(view: WebView, url: String) {
                if (mainFrameFailed || painted) return
                painted = true
                web.setBackgroundColor(getColor(R.color.bg))
                root.setBackgroundColor(getColor(R.color.bg))
            }

            // loading is cleared even for a failed load. On success the intro is told the page is
            // ready, and an overlay left from a retry is hidden and the WebView shown again unless
            // a fullscreen video still covers it.
            override fun onPageFinished(view: WebView, url: String?) {
                loading = false
                if (mainFrameFailed) return
                intro?.ready()
                if (overlay.showing) {
                    overlay.hide()
                    if (fullscreenView == null) web.visibility = View.VISIBLE
                    focusWeb()
                }
                maybeWelcome()
            }
        }

        // window.open / target=_blank: pop-ups without a user gesture are refused,
        // the others are probed for where they were headed
        chrome = object : WebChromeClient() {
            // Refused pop-ups return false so no window is created. Otherwise a fresh probe
            // WebView is handed back as the new window; its client never lets it load content,
            // reports the first URL it sees to openTapped and then destroys the probe. A
            // five-second timer drops a probe that never reports.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                if (!isUserGesture || resultMsg == null) {
                    Log.i(BLOCK, "blocked pop-up (user gesture: $isUserGesture)")
                    return false
                }
                probe?.let { dropProbe(it) }
                val p = WebView(this@MainActivity)
                probe = p
                p.webViewClient = object : WebViewClient() {
                    // Whichever of the three callbacks below reports a URL first wins; later
                    // reports are ignored.
                    private var seen = false
                    private fun target(u: Uri) {
                        if (seen) return
                        seen = true
                        main.post { dropProbe(p); openTapped(u) }
                    }
                    override fun shouldOverrideUrlLoading(
                        v: WebView, r: WebResourceRequest
                    ): Boolean { target(r.url); return true }
                    // The probe starts on about:blank, which is let through; any other start is
                    // stopped and reported.
                    override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                        if (url == null || url == "about:blank") return
                        v.stopLoading()
                        target(Uri.parse(url))
                    }
                    override fun shouldInterceptRequest(
                        v: WebView, r: WebResourceRequest
                    ): WebResourceResponse? {
                        // A main-frame request still tells us where the pop-up was headed
                        if (r.isForMainFrame) main.post { target(r.url) }
                        // Every request the probe makes is refused, so nothing is ever fetched for
                        // it. The main-frame report is posted because this callback runs off the
                        // UI thread, which keeps seen on one thread.
                        return forbidden()
                    }
                }
                // The WebView API puts a WebViewTransport in the message; setting the probe on it
                // and sending the message attaches the probe as the new window.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.setWebView(p)
                resultMsg.sendToTarget()
                // The identity check keeps the timer from dropping a newer probe, and skips a
                // probe that already reported and was dropped.
                main.postDelayed({ if (probe === p) dropProbe(p) }, 5_000)
                return true
            }

            // A blank 1×1 poster for videos without one
            override fun getDefaultVideoPoster(): Bitmap = blankPoster

            // Only one fullscreen view is kept; a second request first hides the current one and
            // notifies its callback.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (fullscreenView != null) onHideCustomView()
                fullscreenView = view
                fullscreenCallback = callback
                root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                web.visibility = View.GONE
                immersive(true)
            }

            // When the error overlay is up, the WebView goes back to INVISIBLE rather than VISIBLE
            // so the failed page stays hidden; immersive mode stays on for TVs.
            override fun onHideCustomView() {
                fullscreenView?.let { root.removeView(it) }
                fullscreenView = null
                fullscreenCallback?.onCustomViewHidden()
                fullscreenCallback = null
                web.visibility = if (overlay.showing) View.INVISIBLE else View.VISIBLE
                immersive(tvDevice)
            }
        }
        web.webChromeClient = chrome

        if (tvDevice) immersive(true)

        // A successful restore brings back the saved history, so the debug page, incoming link and
        // start page are all skipped; if restoreState returns null, loading continues as on a
        // fresh start.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) return
        // First-load priority: a debug page from the intent, then a link from the intent, then the
        // start page.
        val debugPage = DebugHarness.page(intent)
        if (debugPage != null) {
            val (base, html) = debugPage
            web.loadDataWithBaseURL(base, html, "text/html", "utf-8", base)
        } else if (!handleLink(intent)) {
            web.loadUrl(startUrl())
        }
    }

    private fun stayInApp(url: Uri): Boolean {
        val host = url.host?.lowercase() ?: return false
        if (url.scheme != "https" && url.scheme != "http") return false

        if (AppBridge.isIptvUrl(url)) { AppBridge.openIptv(this); return false }
        if (GoogleSignIn.isGoogleAuth(url)) {
            Log.i(TAG, "Google sign-in → Custom Tab")
            GoogleSignIn.open(this, url)
            return false
        }
        if (Site.mainFrameAllowed(url)) return true
        if (hostIn(host, external)) { openOutside(url); return false }
        Log.i(BLOCK, "blocked redirect to $host")
        return false
    }

    private fun openOutside(url: Uri) {
        val host = url.host ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            Log.i(TAG, "nothing here opens $host")
            if (tvDevice) Toast.makeText(
                this, getString(R.string.open_on_phone, host.removePrefix("www.")),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Clears probe only when it is this WebView, so dropping an old probe never forgets a newer
     * one.
     */
    private fun dropProbe(p: WebView) {
        if (probe === p) probe = null
        p.stopLoading()
        p.destroy()
    }

    // A tapped new-tab link: loaded here when it belongs in the app
    fun openTapped(url: Uri) {
        // Goes through the same stayInApp rules as a main-frame navigation, so listed hosts still
        // open outside and other URLs are dropped.
        Log.i(TAG, "tapped new-tab link → ${url.scheme}://${url.host}")
        if (stayInApp(url)) web.loadUrl(url.toString())
    }

    // A forced welcome is shown once the page has painted, unless the intent was a link
    override fun onNewIntent(intent: Intent) {
        // A new welcome value only replaces welcomeForced when the intent carries one;
        // maybeWelcome still applies its delay and busy checks.
        super.onNewIntent(intent)
        DebugHarness.welcome(intent)?.let { welcomeForced = it }
        if (!handleLink(intent) && welcomeForced != null && painted) maybeWelcome()
    }

    // galremex:// links are sign-in returns; other links go through Site.incoming
    private fun handleLink(intent: Intent?): Boolean {
        // Returns true only when it started a load. A galremex sign-in return that GoogleSignIn
        // can't map is ignored, and any other link is mapped through Site.incoming.
        val data = intent?.data ?: return false
        if (data.scheme == "galremex") {
            val page = GoogleSignIn.callbackUrl(data) ?: run {
                Log.w(TAG, "ignored ${data.scheme}://${data.host}${data.path}")
                return false
            }
            // The code parameter is masked before logging: "code=abc&x=1" is logged as
            // "code=…&x=1".
            Log.i(TAG, "sign-in return → ${page.replace(Regex("code=[^&]+"), "code=…")}")
            web.loadUrl(page)
            return true
        }
        val page = Site.incoming(data) ?: run {
            Log.w(TAG, "ignored link (${data.scheme}://${data.encodedAuthority})")
            return false
        }
        val uri = Uri.parse(page)
        // Returns false so the caller's fallback runs; in onCreate that means the start page still
        // loads behind the IPTV screen.
        if (AppBridge.isIptvUrl(uri)) { AppBridge.openIptv(this); return false }
        Log.i(TAG, "link → $page")
        web.loadUrl(page)
        return true
    }

    // On TVs, tells the page that one of its iframes failed to load; only
    // requests that accept HTML (frame documents) count
    private fun frameFailed(request: WebResourceRequest, why: String) {
        // Only requests whose Accept header starts with text/html count: a frame document asking
        // for "text/html,application/xhtml+xml" passes, while an image asking for "image/avif" or
        // a request with no Accept header is ignored. The URL is JSON-quoted so it becomes a valid
        // string literal, and the call only happens when the page defines the hook.
        if (!tvDevice) return
        if (request.requestHeaders?.entries?.firstOrNull {
                it.key.equals("Accept", ignoreCase = true)
            }?.value?.startsWith("text/html") != true) return
        val url = request.url.toString()
        Log.i(TAG, "frame failed ($why): ${request.url.scheme}://${request.url.host}")
        main.post {
            web.evaluateJavascript(
                "window.__lcappFrameError && window.__lcappFrameError(${JSONObject.quote(url)})",
                null,
            )
        }
    }

    /**
     * The fullscreen video is closed before the WebView is hidden because onHideCustomView sets
     * the WebView's visibility itself, to VISIBLE while the overlay isn't yet showing; the
     * INVISIBLE set afterwards is the one that stays. The intro is dismissed so the overlay isn't
     * hidden behind it.
     */
    private fun failMainFrame(url: String) {
        mainFrameFailed = true
        failedUrl = url
        if (fullscreenView != null) chrome.onHideCustomView()
        web.visibility = View.INVISIBLE
        overlay.show()
        intro?.dismiss()
    }

    /**
     * Fallback order: the failed URL, then the WebView's current URL, then the start page.
     */
    private fun retry() {
        val target = failedUrl ?: web.url ?: startUrl()
        Log.i(TAG, "retry $target")
        web.loadUrl(target)
    }

    /**
     * The welcome wins over what's-new: it is due when forced or when WelcomeOverlay says so, and
     * what's-new is only considered otherwise. A skipped check isn't rescheduled; the next
     * onPageFinished or forced intent calls this again.
     */
    private fun maybeWelcome() {
        if (welcomeScheduled || welcome != null) return
        val due = welcomeForced != null ||
            WelcomeOverlay.due(this)
        if (!due && !updater.whatsNewPending()) return
        val kind = if (due) "welcome" else "what's new"
        welcomeScheduled = true
        // After 2500 ms the state is checked again because the page may have started loading,
        // failed, gone fullscreen or lost window focus in the meantime.
        main.postDelayed({
            welcomeScheduled = false
            if (isFinishing || loading || overlay.showing || fullscreenView != null ||
                !hasWindowFocus()) return@postDelayed
            // Don't interrupt audio that is playing
            if ((getSystemService(AUDIO_SERVICE) as AudioManager).isMusicActive) {
                Log.i(TAG, "$kind: later (audio playing)")
                return@postDelayed
            }
            // Ask the page whether something is playing
            web.evaluateJavascript(BUSY_PROBE) { answer ->
                if (answer == null || !answer.contains("idle")) {
                    Log.i(TAG, "$kind: later ($answer)")
                } else if (!loading && !overlay.showing && fullscreenView == null &&
                    welcome == null && !isFinishing) {
                    if (due) showWelcome() else updater.showWhatsNew()
                }
            }
        }, WELCOME_DELAY_MS)
    }

    /**
     * A forced "tv" or "phone" overrides the device type for the layout; the shown state is
     * recorded through WelcomeOverlay.markShown.
     */
    private fun showWelcome() {
        val target = when (welcomeForced) { "tv" -> true; "phone" -> false; else -> tvDevice }
        welcomeForced = null
        val view = WelcomeOverlay(this, target,
            { openOutside(it) },
            { closeWelcome() },
        )
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        welcome = view
        view.show()
        WelcomeOverlay.markShown(this)
        // Let the page know a native modal is over it
        web.evaluateJavascript(MODAL_ON, null)
    }

    /**
     * Undoes showWelcome: the view is removed, the page's modal marker is cleared, and focus goes
     * back to the WebView.
     */
    private fun closeWelcome() {
        welcome?.let { root.removeView(it) }
        welcome = null
        web.evaluateJavascript(MODAL_OFF, null)
        Log.i(TAG, "welcome closed")
        focusWeb()
    }

    // Give the WebView focus without letting it pick a first element
    private fun focusWeb() {
        // Initial focus is turned back on right after the request, so only this focus request
        // skips picking a first element.
        web.settings.setNeedInitialFocus(false)
        web.requestFocus()
        web.settings.setNeedInitialFocus(true)
    }

    // True when the loaded page is the TV page
    private fun onTvPage(): Boolean {
        if (loading) return false
        val url = web.url ?: return false
        val path = Uri.parse(url).path ?: return false
        return TV_PATH.matches(path)
    }

    // True when no overlay, intro or other window covers the page
    private fun nothingOverPage() = !isFinishing && welcome == null && !overlay.showing &&
        intro?.done != false && hasWindowFocus()

    // Takes the focus back from an iframe and gives it to the WebView if it lost it
    private fun refocusPage() {
        // The page's own focus hook runs first; native focus is only requested when the WebView is
        // visible, no fullscreen video covers it and it doesn't already have focus.
        web.evaluateJavascript("window.__lcappKeepFocus && window.__lcappKeepFocus()", null)
        if (fullscreenView != null || web.visibility != View.VISIBLE || web.hasFocus()) return
        focusWeb()
    }

    /**
     * The tapper restarts before the WebView resumes, mirroring onPause, which stops it first.
     */
    override fun onResume() {
        super.onResume()
        tapper?.start()
        // pauseTimers() in onPause applies to every WebView in the process
        web.resumeTimers()
        web.onResume()
        updater.onResume()
    }

    /**
     * pauseTimers stops JavaScript timers in every WebView of the process, the probe included,
     * until onResume resumes them.
     */
    override fun onPause() {
        tapper?.stop()
        web.onPause()
        web.pauseTimers()
        super.onPause()
    }

    /**
     * Immersive mode stays on for TVs and during fullscreen video; on phones focus coming back
     * with no video clears the flags.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-apply immersive mode when the focus comes back
        if (hasFocus) immersive(tvDevice || fullscreenView != null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history that onCreate restores with restoreState.
        web.saveState(outState)
    }

    /**
     * Handlers in priority order: the intro, Back during fullscreen video, a key still being
     * swallowed, a confirm key on the welcome's close button, a tap from TvTapper, then RemoteKeys
     * while nothing covers the page, and finally the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        intro?.let { if (it.onKey(event)) return true }
        if (fullscreenView != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Both Back events are consumed, but only a non-cancelled ACTION_UP calls
            // onBackPressed, so one press leaves fullscreen once.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) onBackPressed()
            return true
        }
        // A key that closed the welcome is swallowed up to its own ACTION_UP
        if (event.keyCode == swallowKey) {
            if (event.action == KeyEvent.ACTION_UP) swallowKey = 0
            return true
        }
        welcome?.let {
            if (event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode in CONFIRM_KEYS && it.closeFocused) {
                // For example, ENTER down closes the welcome, and its repeats and ENTER up are
                // consumed here so the page never sees the key.
                swallowKey = event.keyCode
                closeWelcome()
                return true
            }
        }
        if (event.keyCode in TAP_KEYS && tapper?.onConfirmKey(event.action, event.repeatCount) == true) return true
        if (!overlay.showing && welcome == null && RemoteKeys.handle(web, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Priority: close the welcome, let a showing error overlay finish the activity, hand Back to
     * the TV page, leave fullscreen, go back in history, else finish. On the TV page an answer
     * such as "\"grid|tv-root|/es/tv|nofs\"" finishes the activity, while "\"left\"" keeps it
     * open.
     */
    @Deprecated("Back on phones and the remote's Back on TVs")
    override fun onBackPressed() {
        // Unlike onTvPage, this reads the path even while a page is loading.
        val onTv = web.url?.let { Uri.parse(it).path }?.matches(TV_PATH) == true
        Log.i(TAG, "back pressed: url=${web.url} tv=$onTv fullscreen=${fullscreenView != null}")
        when {
            welcome != null -> closeWelcome()
            overlay.showing -> super.onBackPressed()
            // On the TV page the page handles Back itself until it is back on the grid
            onTv -> {
                if (fullscreenView != null) chrome.onHideCustomView()
                web.evaluateJavascript(TV_BACK) { out ->
                    Log.i(TAG, "tv back → $out")
                    if (out != null && out.contains("grid")) super.onBackPressed()
                }
            }
            fullscreenView != null -> chrome.onHideCustomView()
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    private fun immersive(on: Boolean) {
        // On, the system bars are hidden and reappear only briefly on a swipe; off clears every
        // flag by setting 0.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (on) (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        ) else 0
    }

    override fun onDestroy() {
        // Queued callbacks go first so a pending probe timeout or welcome check can't touch views
        // destroyed below; the WebView is destroyed last.
        main.removeCallbacksAndMessages(null)
        tapper?.stop()
        probe?.let { dropProbe(it) }
        overlay.release()
        updater.release()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GalreMexApp"

        // Delay before the welcome or what's-new overlay may be shown
        private const val WELCOME_DELAY_MS = 2500L

        // Answers 'idle' or 'busy|…' depending on whether the page is playing something
        private const val BUSY_PROBE = """
            (function () {
              var tv = document.querySelector('.tv-root');
              if (tv) return tv.className.indexOf('watching') >= 0 ? 'busy|tv' : 'idle';
              var playing = [].some.call(document.querySelectorAll('video, audio'), function (m) { return !m.paused && !m.ended; });
              if (playing) return 'busy|media';
              if (document.querySelector('iframe.embedframe, .mp-win')) return 'busy|player';
              return 'idle';
            })();
        """

        // Marks the page while the welcome overlay is up
        private const val MODAL_ON = "document.documentElement.setAttribute('data-lcapp-modal','welcome')"
        private const val MODAL_OFF = "document.documentElement.removeAttribute('data-lcapp-modal')"

        // Pauses media while the page is hidden and resumes it when it is shown again
        private const val MEDIA_GUARD = """
            (function () {
              try {
                var seen = new Set(), paused = [];
                document.addEventListener('play', function (e) { seen.add(e.target); }, true);
                document.addEventListener('visibilitychange', function () {
                  if (document.hidden) {
                    document.querySelectorAll('video, audio').forEach(function (m) { seen.add(m); });
                    seen.forEach(function (m) {
                      if (!m.paused && !m.ended) { m.pause(); paused.push(m); }
                      else if (!m.isConnected) seen.delete(m); // gone from the page: don't keep it alive
                    });
                  } else {
                    paused.splice(0).forEach(function (m) { var p = m.play(); if (p && p.catch) p.catch(function () {}); });
                  }
                });
              } catch (e) {}
            })();
        """

        // Turns window.open into a no-op
        private const val POPUP_GUARD = """
            (function () {
              try {
                var noop = function () { return null; };
                Object.defineProperty(window, 'open', { value: noop, writable: false, configurable: false });
              } catch (e) { try { window.open = function () { return null; }; } catch (e2) {} }
            })();
        """

        // Leaves the player on the TV page, or answers 'grid|…' when nothing is being watched
        private const val TV_BACK = """
            (function () {
              var root = document.querySelector('.tv-root');
              if (!root || root.className.indexOf('watching') < 0) return 'grid|' + (root ? root.className : 'no-root') + '|' + location.pathname + '|' + (document.fullscreenElement ? 'fs' : 'nofs');
              window.dispatchEvent(new KeyboardEvent('keydown', { key: 'Escape', keyCode: 27, bubbles: true }));
              return 'left';
            })();
        """

        /**
         * Anchored on both ends: "/es/tv" and "/en/tv/" match, "/fr/tv" and "/es/tv/guide" don't.
         */
        private val TV_PATH = Regex("^/(es|en)/tv/?$")

        // Keys that TvTapper may turn into a tap
        private val TAP_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
        )

        // Keys that press the welcome's focused close button
        private val CONFIRM_KEYS = setOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_SPACE,
        )

        /**
         * Separate log tag for blocked requests, pop-ups and redirects.
         */
        private const val BLOCK = "GalreMexBlock"

        /**
         * Created on the first request and then reused for every video.
         */
        private val blankPoster: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

        /**
         * An empty 403 with no headers; used for disallowed main-frame loads and for every request
         * the probe makes.
         */
        fun forbidden() = WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
            emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }

    /**
     * TV devices start on the TV page and other devices on the main page, both resolved through
     * Site.url.
     */
    private fun startUrl() = Site.url(if (tvDevice) "/es/tv" else "/es")
}
