package tv.galremex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Google sign-in in the system browser (a Custom Tab when one is available), and the
 * translation of its `galremex://auth/callback` return into the site's own callback URL.
 */
object GoogleSignIn {
    private const val TAG = "GalreMexApp"

    /** Allowlist for the authorization code passed on to the site. */
    private val CODE = Regex("^[A-Za-z0-9._-]{1,512}$")

    /// Bounded, slug-shaped error tokens only.
    private val ERROR = Regex("^[A-Za-z0-9._-]{1,64}$")

    /// Same-origin path only.
    private val NEXT = Regex("^/(?![/\\\\])[^\\\\\\s\\p{Cntrl}]{0,1024}$")

    /** Whether [url] is Google's sign-in page. */
    fun isGoogleAuth(url: Uri) =
        url.scheme == "https" && url.host == "accounts.google.com"

    /** Open [url] in a Custom Tab, or in any browser when no Custom Tabs provider can take it. */
    fun open(activity: Activity, url: Uri) {
        // Writes the web view's cookies to storage before the browser takes the foreground.
        CookieManager.getInstance().flush()
        val provider = CustomTabsClient.getPackageName(activity, null)
        if (provider != null) {
            val intent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.parseColor("#0B0D11"))
                        .build(),
                )
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setShowTitle(true)
                .build()
            // Pins the intent to the provider found above rather than letting the system choose.
            intent.intent.setPackage(provider)
            if (runCatching { intent.launchUrl(activity, url) }.isSuccess) {
                return
            }
            // The provider vanished between resolve and launch, or refused. Fall through: an
            // external VIEW still beats a frozen button.
        }
        val external = Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE)
        runCatching { activity.startActivity(external) }
            .onFailure { Log.w(TAG, "no browser for Google sign-in", it) }
    }

    /**
     * Rebuilds a `galremex://auth/callback` return as the site's `/<lang>/auth/callback` URL,
     * carrying either a valid code or a valid error, plus a same-origin `next`. Returns null
     * for any other URI, or when neither a valid code nor a valid error is present.
     */
    fun callbackUrl(uri: Uri): String? {
        if (uri.scheme != "galremex" || uri.host != "auth" || uri.path != "/callback") return null
        // getQueryParameter throws on an opaque URI, so those are turned away first.
        if (uri.isOpaque) return null
        val lang = uri.getQueryParameter("l")?.takeIf { it == "es" || it == "en" } ?: "es"
        val next = uri.getQueryParameter("next")?.takeIf { NEXT.matches(it) } ?: "/$lang/"
        val builder = Site.builder().path("/$lang/auth/callback")
        val code = uri.getQueryParameter("code")
        // an error may also arrive in the fragment; parse it as a query string
        val fragment = uri.encodedFragment?.let { Uri.parse("x://f/?$it") }
        // A query-string error wins over one in the fragment.
        val error = uri.getQueryParameter("error") ?: fragment?.getQueryParameter("error")
        // A valid code wins. A missing or malformed code falls back to the error path.
        if (code != null && CODE.matches(code)) {
            builder.appendQueryParameter("code", code)
        } else {
            if (error == null || !ERROR.matches(error)) return null
            builder.appendQueryParameter("error", error)
            (uri.getQueryParameter("error_description") ?: fragment?.getQueryParameter("error_description"))
                ?.take(300)
                ?.let { builder.appendQueryParameter("error_description", it) }
        }
        return builder
            .appendQueryParameter("next", next)
            .build()
            .toString()
    }
}
