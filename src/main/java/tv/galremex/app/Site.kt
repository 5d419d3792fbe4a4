package tv.galremex.app

import android.net.Uri

/**
 * The one place the app knows the site's address.
 *
 * The scheme, host, origin and deep-link handling all derive from a single base URL,
 * the `BASE_URL` BuildConfig field.
 */
object Site {

    /** The public host name. */
    private const val PUBLIC = "stream.example"

    /** Scheme + host (+ optional port) parsed from `BASE_URL`. */
    private val BASE: Uri = Uri.parse(BuildConfig.BASE_URL.trimEnd(*charArrayOf()))

    val SCHEME: String = BASE.scheme ?: "https"
    val HOST: String = BASE.host ?: PUBLIC
    private val PORT: Int = BASE.port // -1 when unset

    /** `scheme://host[:port]`. */
    val ORIGIN: String = (if (PORT == -1) "$SCHEME://$HOST" else "$SCHEME://$HOST:$PORT")

    /** A path on the configured origin. */
    fun url(path: String): String = ORIGIN + path

    /** True for a URL on this site's scheme, host and port. */
    fun isSite(u: Uri): Boolean = u.scheme == SCHEME && u.host == HOST && u.port == PORT

    /**
     * Where the main frame may go: [isSite], or an https URL on one of [MAIN_FRAME_HOSTS]
     * at the default port.
     */
    fun mainFrameAllowed(u: Uri): Boolean {
        // Userinfo is refused outright.
        if (u.userInfo != null) return false
        if (isSite(u)) return true
        // The listed hosts are trusted only over https and only on the default port.
        return u.scheme == "https" && u.host in MAIN_FRAME_HOSTS && u.port == -1
    }

    /** Hosts the main frame may load besides the configured site. */
    private val MAIN_FRAME_HOSTS = setOf(PUBLIC, "www.$PUBLIC", "")

    /** A `Uri.Builder` pre-wired to the configured origin. */
    fun builder(): Uri.Builder = Uri.Builder().scheme(SCHEME).encodedAuthority(BASE.encodedAuthority)

    /**
     * Rewrites an incoming deep link onto the configured site, keeping its path/query/fragment.
     * Returns `null` for a link that should not be honored at all.
     */
    fun incoming(data: Uri): String? = rebuild(data, BASE)

    /** Pure core of [incoming], parameterized by the base so it can be tested without an Android runtime. */
    internal fun rebuild(data: Uri, base: Uri): String? {
        if (data.isOpaque) return null
        // Refuse any link containing a backslash.
        if ('\\' in data.toString()) return null
        val scheme = data.scheme?.lowercase(java.util.Locale.ROOT) ?: return null
        val host = data.encodedAuthority?.lowercase(java.util.Locale.ROOT) ?: return null
        val trusted = scheme == "https" && host == PUBLIC
        // Any other link must match the configured scheme and authority.
        if (!trusted && scheme != base.scheme) return null
        if (!trusted && host != base.encodedAuthority?.lowercase(java.util.Locale.ROOT)) return null
        return Uri.Builder().scheme(base.scheme).encodedAuthority(base.encodedAuthority)
            .encodedPath(data.encodedPath?.ifEmpty { "/" } ?: "/")
            .encodedQuery(data.encodedQuery)
            .encodedFragment(data.encodedFragment)
            .build()
            .toString()
    }
}
