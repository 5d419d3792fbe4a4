package tv.galremex.app

import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import site.SiteStub
import tv.galremex.app.iptv.IptvLists
import tv.galremex.app.iptv.IptvStore
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): starts the app in its host, Robolectric, the way Android would.
 * -Dapp=phone | tv | iptv | tv-iptv | a link (the launcher intent, as a TV, the IPTV screen, or a VIEW link);
 * -Dlist=URL adds that own list and makes it active first (as a user would on the IPTV screen);
 * -Dpage=idle plays the page's part in MainActivity: it finishes loading and answers the welcome's busy probe;
 * -Dseconds=N lets the main looper run; then it prints the app's log and writes target/start-<app>.png.
 * The stand-in site (stubs/site) is started in this JVM unless one already runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = System.getProperty("app", "phone")
        val seconds = System.getProperty("seconds", "6").toLong()
        ShadowLog.stream = System.out
        SiteStub.ensure()
        val context = RuntimeEnvironment.getApplication()
        val tv = app.startsWith("tv")
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television" else "+w411dp-h891dp-port")
        // A TV device has the leanback feature (Robolectric's UiModeManager stays in normal mode).
        if (tv) shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        System.getProperty("list")?.takeIf { it.isNotEmpty() }?.let { url ->
            val lists = IptvStore(context).lists
            when (val saved = lists.add("Mi lista", url)) {
                is IptvLists.Saved.Ok -> lists.setActive(saved.playlist.id)
                is IptvLists.Saved.Invalid -> println("list refused: ${saved.message}")
            }
        }
        val intent = when {
            app.endsWith("iptv") -> Intent().setClassName(context, AppBridge.IPTV_ACTIVITY)
            "://" in app -> Intent(Intent.ACTION_VIEW, Uri.parse(app))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        if (intent.component == null) intent.setClass(context, MainActivity::class.java)
        val activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent,
        ).setup().windowFocusChanged(true).get()
        val page = System.getProperty("page", "")
        val web = if (page.isEmpty() || activity !is MainActivity) null else
            activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
                .let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView }
        web?.let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }
        // The host's part: the main looper runs in real time for the given seconds, and the
        // window is drawn every frame as the display would.
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        var answered: android.webkit.ValueCallback<String>? = null
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            root.draw(Canvas(shot))
            ShadowLooper.idleMainLooper(32, TimeUnit.MILLISECONDS)
            val probe = web?.let { shadowOf(it) }?.takeIf { it.lastEvaluatedJavascript?.contains(".tv-root") == true }
            if (probe != null && probe.lastEvaluatedJavascriptCallback !== answered) {
                answered = probe.lastEvaluatedJavascriptCallback
                answered?.onReceiveValue(page)
            }
            Thread.sleep(32)
        }
        shot.eraseColor(0)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("shots", "target"), "start-${app.replace(Regex("[^a-z0-9]+"), "_")}.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file (${shot.width}x${shot.height})")
    }
}
