/*
 * Shell sets up MainActivity as WebShellTest and UpdaterTest use it, and plays the outside parts
 * by hand. idle draws the window and advances the main looper, page feeds the start and end of a
 * load to the client, and answer completes the last evaluated script. Tests must call finish or
 * idle before asserting on delayed work, because Robolectric's clock only moves in idle. The
 * welcome tests check when the overlay appears, that it shows only once, its links, and how Back
 * and OK close it.
 */
package tv.galremex.app

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** MainActivity started from the launcher intent (as a TV: the leanback feature), with its WebView and root. */
class Shell(tv: Boolean = false, intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
    /**
     * The init block runs before the property initializers below it, so the leanback feature
     * exists before the activity is created.
     */
    init {
        if (tv) shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }
    val ctrl = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true)
    val act: MainActivity = ctrl.get()
    /**
     * The app's root layout is the first child of the content view; find searches only its direct
     * children.
     */
    val root = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    /**
     * Must follow root, since find reads root while this initializer runs.
     */
    val web = find(WebView::class.java)!!
    /**
     * A getter, so each use takes the shadow of the current WebView.
     */
    val sw get() = shadowOf(web)
    val client: WebViewClient get() = sw.webViewClient
    val chrome: WebChromeClient get() = sw.webChromeClient

    /** The host's part: the display draws the window, then the main looper runs [ms]. */
    fun idle(ms: Long = 0) {
        // The bitmap is at least 1×1 because the root may still have zero size, which createBitmap
        // rejects. idleFor then moves Robolectric's clock forward ms and runs the tasks that fall
        // due.
        root.draw(Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
    /**
     * Each call takes the next started intent off Robolectric's queue, or returns null when there
     * is none.
     */
    fun started(): Intent? = shadowOf(act).nextStartedActivity
    /** The engine's part: a page starts and finishes loading. */
    fun page(url: String) { client.onPageStarted(web, url, null); client.onPageFinished(web, url) }
    /** The page's part: the last evaluated script (must hold [mark]) returns [answer]. */
    fun answer(mark: String, answer: String) {
        // Uses the script itself as the failure message, so a wrong mark shows what was evaluated.
        assertTrue(sw.lastEvaluatedJavascript, sw.lastEvaluatedJavascript.contains(mark))
        // Answers are given JSON-encoded, as evaluateJavascript delivers them, e.g. "\"idle\"".
        sw.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        idle()
    }
    fun <T : View> find(type: Class<T>): T? =
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance(type).firstOrNull()

    /** The page's part: it finishes loading, then answers the welcome's busy probe after its delay. */
    fun finish(answer: String?) {
        // Finishes whatever URL the WebView last loaded.
        client.onPageFinished(web, web.url)
        // 2600 ms lets the delayed probe be evaluated; a null answer leaves it unanswered.
        idle(2600)
        if (answer != null) answer(".tv-root", answer)
    }

    fun clickText(res: Int) {
        val out = ArrayList<View>()
        root.findViewsWithText(out, act.getString(res), View.FIND_VIEWS_WITH_TEXT)
        // first throws if no view shows the text. The label may sit inside a clickable container,
        // so the loop climbs parents until one is clickable.
        var v = out.first()
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * The result tells whether the activity consumed the key.
     */
    fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = act.dispatchKeyEvent(KeyEvent(action, code))
}

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun phoneWelcomeOnceWhenIdleOpensLinksAndClosesOnBack() {
        val s = Shell()
        // A "busy" answer shows nothing and keeps the welcome due; the next "idle" answer shows it
        // and clears the due flag.
        s.finish("\"busy|media\"")
        assertNull(s.find(WelcomeOverlay::class.java))
        assertTrue(WelcomeOverlay.due(app))
        s.finish("\"idle\"")
        val w = s.find(WelcomeOverlay::class.java)
        assertNotNull(w)
        assertTrue(w!!.isShown)
        assertFalse(WelcomeOverlay.due(app))
        s.clickText(R.string.welcome_telegram)
        val open = s.started()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("t.me", open.data!!.host)
        s.clickText(R.string.welcome_instagram)
        assertEquals("instagram.com", s.started()!!.data!!.host)
        // Back closes the overlay alone, and the activity keeps running.
        s.act.onBackPressed()
        assertNull(s.find(WelcomeOverlay::class.java))
        assertFalse(s.act.isFinishing)

        // Shown once: a later start doesn't even probe the page.
        val again = Shell()
        // With the welcome already shown, no script containing ".tv-root" is evaluated at all.
        again.finish(null)
        assertFalse(again.sw.lastEvaluatedJavascript?.contains(".tv-root") == true)
    }

    /**
     * The television qualifier gives TV resources, on top of the leanback feature set by Shell.
     */
    @Config(qualifiers = "television")
    @Test fun tvWelcomeShowsQrAndOneOkClosesIt() {
        val s = Shell(tv = true)
        s.finish("\"idle\"")
        val w = s.find(WelcomeOverlay::class.java)!!
        val qrs = ArrayList<View>()
        // The QR image is found by a content description containing "t.me", and it must have a
        // drawable.
        w.findViewsWithText(qrs, "t.me", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertTrue((qrs.single() as ImageView).drawable != null)
        // Close starts focused, so a single OK closes the overlay.
        assertTrue(w.closeFocused)
        assertTrue(s.key(KeyEvent.KEYCODE_DPAD_CENTER))
        assertNull(s.find(WelcomeOverlay::class.java))
        // The key's release is swallowed too, so it doesn't reach the page as a tap.
        assertTrue(s.key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        // Nothing is started, so the OK didn't open a link.
        assertNull(s.started())
    }
}
