package tv.galremex.app.iptv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * IPTV playlist storage + download + cache. The channel list is cached as the
 * raw M3U file and re-parsed on each load.
 */
class IptvStore(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
    private val cacheDir = File(app.filesDir, "iptv")

    /** Saved playlists and the active one, persisted in [prefs]. */
    val lists: IptvLists = IptvLists(object : IptvPrefs {
        override fun string(key: String) = prefs.getString(key, null)
        override fun setString(key: String, value: String?) {
            prefs.edit().also { e -> if (value == null) e.remove(key) else e.putString(key, value) }.apply()
        }
        // The set from getStringSet must not be modified, so a copy is returned.
        override fun stringSet(key: String): Set<String> = prefs.getStringSet(key, null)?.toSet() ?: emptySet()
        override fun setStringSet(key: String, value: Set<String>?) {
            prefs.edit().also { e -> if (value == null) e.remove(key) else e.putStringSet(key, value) }.apply()
        }
    }).also { l ->
        // Existing prefs or cached list files mean this is not a first run.
        val nonEmptyInstall = prefs.all.isNotEmpty() || (cacheDir.list()?.isNotEmpty() == true)
        l.settleDefault(nonEmptyInstall)
    }

    fun active() = lists.active()

    fun setActive(id: String) = lists.setActive(id)
    fun update(id: String, name: String, url: String) = lists.update(id, name, url).also {
        if (it is IptvLists.Saved.Ok) it.oldUrl?.let { old -> cacheFile(old).delete() }
    }

    fun remove(id: String): Playlist? {
        val removed = lists.remove(id) ?: return null
        // Entries can share a URL; only drop the cached file once no
        // remaining entry points at it.
        if (lists.all().none { it.url == removed.url }) cacheFile(removed.url).delete()
        return removed
    }

    // --- favorites -------------------------------------------------------------

    fun favorites(): Set<String> = prefs.getStringSet(K_FAVS, emptySet())!!.toSet()

    fun toggleFavorite(url: String): Boolean {
        val set = favorites()
        val on = url !in set
        // A new set is written rather than mutating the one read from prefs.
        prefs.edit().putStringSet(K_FAVS, if (on) set + url else set - url).apply()
        return on
    }

    // --- last channel ---------------------------------------------------------

    var lastChannelUrl: String?
        get() = prefs.getString(K_LAST, null)
        set(v) = prefs.edit().putString(K_LAST, v).apply()

    // --- load: cache-first, refresh in background ----------------------------

    class Loaded(
        val playlist: Playlist,
        val channels: List<Channel>,
        /** True when [channels] came from the on-disk cache rather than a fresh download. */
        val fromCache: Boolean,
        val savedAt: Long,
    )

    /**
     * Delivers the cached list for [playlist] (if any) to [onResult] on the main
     * thread, then downloads a fresh copy when [force] is set, no usable cache
     * exists, or the cache is older than [MAX_AGE_MS]. [onError] receives
     * whether a cached list was already delivered.
     */
    fun load(
        playlist: Playlist,
        force: Boolean,
        onResult: (Loaded) -> Unit,
        onError: (Boolean, Exception) -> Unit,
    ) {
        io.execute {
            val file = cacheFile(playlist.url)
            // The cache only counts as shown if it parses to at least one channel. An unreadable
            // or empty file falls through to a download as if there were no cache.
            val hadCacheShown = file.exists() && run {
                val channels = runCatching { parseFile(file) }.getOrNull()
                if (channels.isNullOrEmpty()) false else {
                    main.post { onResult(Loaded(playlist, channels, true, file.lastModified())) }
                    true
                }
            }
            // Skip the refresh only when a cached list was delivered and is younger than 12 h (12
            // × 3,600,000 = 43,200,000 ms). Otherwise the caller gets a second onResult with fresh
            // data.
            if (!force && hadCacheShown && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS) {
                return@execute
            }
            try {
                download(playlist.url, file)
                val channels = parseFile(file)
                if (channels.isEmpty()) throw IOException("empty playlist")
                main.post { onResult(Loaded(playlist, channels, false, file.lastModified())) }
            } catch (e: Exception) {
                Log.w(TAG, "load ${playlist.url} failed: $e")
                // The flag tells the caller whether a cached list is already on screen, so the
                // error need not replace it.
                main.post { onError(hadCacheShown, e) }
            }
        }
    }

    private fun parseFile(file: File): List<Channel> =
        file.bufferedReader(Charsets.UTF_8, 64 * 1024).use { M3uParser.parse(it) }

    /**
     * Equal URLs map to the same 40-hex-character name, so entries sharing a URL share one file.
     */
    private fun cacheFile(url: String) = File(cacheDir, sha1(url) + ".m3u")

    /** Downloads [url] into [dest], following up to [MAX_REDIRECTS] http(s) redirects. */
    private fun download(url: String, dest: File) {
        var current = URL(url)
        // At most six responses are tried. If all six are redirects, the loop ends and the request
        // fails.
        for (hop in 0 until MAX_REDIRECTS) {
            val conn = current.openConnection() as HttpURLConnection
            try {
                // Redirects are followed by hand so each hop is counted and its protocol checked.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("User-Agent", USER_AGENT)
                conn.setRequestProperty("Accept", "*/*")
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location") ?: throw IOException("redirect without Location")
                    // A relative Location is resolved against the URL that returned it.
                    current = URL(current, location)
                    if (current.protocol != "http" && current.protocol != "https") {
                        throw IOException("bad redirect $current")
                    }
                    continue
                }
                if (code !in 200..299) throw IOException("HTTP $code")
                // A missing or non-numeric Content-Length reads as 0 and passes this check.
                // copyCapped still enforces the cap while reading.
                val declared = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
                if (declared > MAX_BYTES) throw IOException(TOO_BIG)

                cacheDir.mkdirs()
                // Never touch [dest] until a complete replacement exists: a
                // failed refresh must keep the previously-saved list intact.
                val tmp = File.createTempFile(dest.nameWithoutExtension, ".tmp", cacheDir)
                try {
                    conn.inputStream.use { input -> tmp.outputStream().use { out -> copyCapped(input, out) } }
                    // A zero-length body is rejected, leaving any previous cache untouched.
                    if (tmp.length() == 0L) throw IOException("empty body")
                    // renameTo can fail when dest already exists. The old file is deleted only
                    // after the new body is complete, and the rename is then retried once.
                    if (!tmp.renameTo(dest)) {
                        dest.delete()
                        if (!tmp.renameTo(dest)) throw IOException("cache write failed")
                    }
                } finally {
                    // After a successful rename tmp no longer exists, so this only removes a
                    // leftover on failure.
                    tmp.delete()
                }
                return
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("too many redirects")
    }

    private fun copyCapped(input: InputStream, out: OutputStream) {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // The total is checked before writing, so tmp never exceeds MAX_BYTES (25 × 1024 ×
            // 1024 = 26,214,400 bytes).
            if (total > MAX_BYTES) throw IOException(TOO_BIG)
            out.write(buf, 0, n)
        }
    }

    companion object {
        private const val TAG = "GalreMexIptv"
        private const val K_FAVS = "favorites"
        private const val K_LAST = "last"
        const val USER_AGENT = "GalreMexApp IPTV"
        const val TOO_BIG = "La lista pesa m\u00e1s de 25 MB"
        private const val MAX_BYTES = 25L * 1024 * 1024
        private const val MAX_REDIRECTS = 6
        private const val TIMEOUT_MS = 20_000
        private const val MAX_AGE_MS = 12L * 3_600_000L

        /**
         * Daemon threads do not keep the process alive, and at most three loads run at once.
         */
        private val io = Executors.newFixedThreadPool(3) { r -> Thread(r, "iptv-io").apply { isDaemon = true } }
        private val main = Handler(Looper.getMainLooper())

        /** Lowercase hex SHA-1 of [s], used as the cache file name. */
        private fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
