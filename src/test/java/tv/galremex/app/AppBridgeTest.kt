/*
 * Drives the page bridge under Robolectric by calling the web message listener that the shell
 * installed, which the engine test class recorded, with message and reply proxies built from
 * InvocationHandlers. One test covers app info, the update check against a stubbed version file,
 * opening the IPTV screen and the messages that must go unanswered. Replies are parsed into JSON
 * and collected, so each check compares counts before and after a post.
 */
package tv.galremex.app

import android.net.Uri
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import site.SiteStub
import tv.galremex.app.iptv.PanelUi.waitFor
import java.lang.reflect.InvocationHandler
import java.nio.file.Files
import java.util.concurrent.Callable

/** The page's `window.GalreMexApp` messages, posted as the WebView engine (played in the test sources) would. */
@RunWith(RobolectricTestRunner::class)
// androidx.webkit looks the engine up once per class loader: instrumenting the stand-in's package
// gives this test a sandbox of its own, where the lookup finds it.
@Config(shadows = [SupportLibReflectionUtil.Engine::class], instrumentedPackages = ["org.chromium.support_lib_glue"])
class AppBridgeTest {

    /**
     * The version file is deleted after each test, so the first update check of a test finds none.
     */
    @Before fun start() = SiteStub.ensure()
    @After fun clean() { Files.deleteIfExists(SiteStub.root().resolve("app/version.json")) }

    /**
     * Filled by the reply proxy's postMessage and read by the assertions.
     */
    private val replies = ArrayList<JSONObject>()
    // The engine's reply proxy for a message.
    private val replyProxy = InvocationHandler { _, m, args ->
        when (m.name) {
            "getOrCreatePeer" -> (args[0] as Callable<*>).call()
            "postMessage" -> { replies.add(JSONObject(args[0] as String)); null }
            else -> null
        }
    }

    /**
     * Only versionCode varies; the name and APK file name stay fixed.
     */
    private fun version(code: Int) = SiteStub.put(
        "app/version.json", """{"versionCode":$code,"versionName":"1.0.3","url":"galremex-1.0.3.apk"}""",
    )

    @Test fun pageGetsAppInfoAndUpdateResultsAndOpensIptv() {
        // Creating the shell installs the listener, which the engine class records in its static
        // fields.
        val s = Shell()
        // Installed for the site's origin only.
        assertEquals(AppBridge.NAME, SupportLibReflectionUtil.name)
        // The only origin rule is the site's own origin.
        assertEquals(listOf(Site.ORIGIN), SupportLibReflectionUtil.originRules.toList())
        // Wraps the recorded handler in the boundary interface so onPostMessage can be called as a
        // typed method.
        val listener = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebMessageListenerBoundaryInterface::class.java, SupportLibReflectionUtil.listener,
        )!!
        // Each post builds a message that answers its data and an empty port list, then idles the
        // main looper so posted work runs before the assertions.
        fun post(data: String, mainFrame: Boolean = true) {
            val message = InvocationHandler { _, m, _ ->
                when (m.name) { "getData" -> data; "getPorts" -> emptyArray<InvocationHandler>(); else -> null }
            }
            listener.onPostMessage(s.web, message, Uri.parse(Site.ORIGIN), mainFrame, replyProxy)
            s.idle()
        }

        post("""{"type":"appInfo"}""")
        val info = replies.single()
        assertEquals("appInfo", info.getString("type"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("versionName"))
        assertEquals(BuildConfig.VERSION_CODE, info.getInt("versionCode"))
        // Robolectric runs as a phone, so tv is false while IPTV is offered.
        assertFalse(info.getBoolean("tv"))
        assertTrue(info.getBoolean("iptv"))

        fun checkUpdate(): String {
            // The update result can arrive after idling, so this waits until the reply count
            // grows.
            val before = replies.size
            post("""{"type":"checkUpdate"}""")
            waitFor("updateResult") { replies.size > before }
            assertEquals("updateResult", replies.last().getString("type"))
            return replies.last().getString("status")
        }
        // No version file gives error, an equal version code gives latest, a higher one gives
        // available.
        assertEquals("error", checkUpdate())
        version(BuildConfig.VERSION_CODE)
        assertEquals("latest", checkUpdate())
        version(BuildConfig.VERSION_CODE + 1)
        assertEquals("available", checkUpdate())

        post("""{"type":"openIptv"}""")
        assertEquals(AppBridge.IPTV_ACTIVITY, s.started()!!.component!!.className)

        // A sub-frame's message and one that isn't JSON get no answer.
        val answered = replies.size
        // Same JSON but not from the main frame; then plain text that doesn't parse as JSON.
        post("""{"type":"appInfo"}""", mainFrame = false)
        post("appInfo")
        assertEquals(answered, replies.size)
        // Neither message started an activity.
        assertNull(s.started())
    }
}
