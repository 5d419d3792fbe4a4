package tv.galremex.app

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * The native bridge — `window.GalreMexApp` on the site. Every message type rides inside
 * this one object, which is exposed only to the site's origin and only answers its top frame.
 */
object AppBridge {

    const val NAME = "GalreMexApp"

    private const val TAG = "GalreMexApp"
    val ORIGIN = Site.ORIGIN

    // Path of the site's IPTV page, optionally locale-prefixed.
    private val IPTV_PATH = Regex("^/((es|en)/)?app/iptv/?$")

    // The IPTV player activity; builds without the player don't contain it (see iptvAvailable).
    const val IPTV_ACTIVITY = "tv.galremex.app.iptv.IptvActivity"

    /** True for the site's IPTV page URLs — see [IPTV_PATH]. */
    fun isIptvUrl(url: Uri): Boolean =
        Site.isSite(url) && IPTV_PATH.matches(url.path ?: "")

    /**
     * Expose the object on [web]. Returns false when this build's WebView cannot.
     *
     * [checkUpdate] receives a reply callback, so the caller — not the bridge — decides
     * when the check runs and reports its result.
     */
    fun install(
        activity: Activity,
        web: WebView,
        isTv: Boolean,
        checkUpdate: (reply: (Updater.Result) -> Unit) -> Unit,
    ): Boolean {
        // Without this feature addWebMessageListener cannot be used; returning false lets the page
        // run with no bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "bridge unavailable: WebView too old for WEB_MESSAGE_LISTENER")
            return false
        }

        // The allowed-origin set means the object is injected only into pages from ORIGIN, not
        // into other sites the WebView loads.
        WebViewCompat.addWebMessageListener(
            web,
            NAME,
            setOf(ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, reply ->
            // Top frame only: sub-frames on the allowed origin must not drive the bridge.
            if (!isMainFrame) {
                Log.i(TAG, "bridge: ignored a sub-frame message from $sourceOrigin")
                return@addWebMessageListener
            }
            // A null body, non-JSON text or a missing "type" yields null or "", which matches no
            // branch below and is ignored.
            val type = runCatching { JSONObject(message.data ?: "").optString("type") }.getOrNull()
            Log.i(TAG, "bridge ← $type from $sourceOrigin")
            // Every reply goes back through this message's reply proxy; checkUpdate may call its
            // callback later, after this listener has returned.
            when (type) {
                "appInfo" -> {
                    val (ramMb, lowRam) = device(activity)
                    reply.postMessage(
                        JSONObject()
                            .put("type", "appInfo")
                            .put("versionName", BuildConfig.VERSION_NAME)
                            .put("versionCode", BuildConfig.VERSION_CODE)
                            .put("tv", isTv)
                            .put("iptv", iptvAvailable(activity))
                            .put("ramMb", ramMb)
                            .put("lowRam", lowRam)
                            .put("cores", Runtime.getRuntime().availableProcessors())
                            .toString(),
                    )
                }
                "checkUpdate" -> checkUpdate { r ->
                    reply.postMessage(
                        JSONObject()
                            .put("type", "updateResult")
                            .put("status", r.wire)
                            .toString(),
                    )
                }
                "openIptv" -> openIptv(activity)
                // Unknown types are ignored.
            }
        }
        return true
    }

    /** (total RAM MiB, Android low-RAM flag). */
    private fun device(activity: Activity): Pair<Long, Boolean> {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // totalMem is in bytes; 2147483648 / (1024 * 1024) = 2048 MiB.
        return (mi.totalMem / (1024 * 1024)) to am.isLowRamDevice
    }

    /**
     * The activity is named by class string, so a build without it resolves to nothing instead of
     * failing to compile.
     */
    private fun iptvIntent(activity: Activity) =
        Intent().setClassName(activity.packageName, IPTV_ACTIVITY)

    /** Is the IPTV player compiled into this APK? */
    fun iptvAvailable(activity: Activity): Boolean =
        activity.packageManager.resolveActivity(iptvIntent(activity), 0) != null

    /**
     * Starting the activity is attempted even when it is absent; that case is handled by the catch
     * instead of checking first.
     */
    fun openIptv(activity: Activity) {
        try {
            activity.startActivity(iptvIntent(activity))
        } catch (e: ActivityNotFoundException) {
            // Builds without the player show the "soon" toast instead.
            Log.i(TAG, "IPTV player not in this build → \"soon\" toast")
            Toast.makeText(activity, R.string.soon, Toast.LENGTH_SHORT).show()
        }
    }
}
