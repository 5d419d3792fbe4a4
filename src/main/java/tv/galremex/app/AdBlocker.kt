package tv.galremex.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host blocklist shipped as an asset and loaded on its own background thread.
 * Until the list is ready, lookups wait briefly once and then let requests through.
 */
object AdBlocker {

    private const val TAG = "GalreMexBlock"
    private const val FIRST_WAIT_MS = 300L
    @Volatile private var domains: Set<String>? = null

    /** Set once the list is built (or failed to build). */
    private val ready = CountDownLatch(1)
    private val started = AtomicBoolean()
    @Volatile private var gaveUp = false

    /**
     * compareAndSet lets only the first call start a loader thread; later calls return at once,
     * even if that load failed.
     */
    fun loadAsync(context: Context) {
        if (!started.compareAndSet(false, true)) return
        // Only the asset manager is captured, so the loader thread never holds the passed Context.
        val assets = context.applicationContext.assets
        Thread(
            {
                try {
                    val t0 = SystemClock.uptimeMillis()
                    val set = HashSet<String>(80_000)
                    assets.open("blocklist.txt").bufferedReader().useLines { lines ->
                        lines.forEach { if (it.isNotEmpty() && it[0] != '#') set.add(it) }
                    }
                    domains = set
                    Log.i(
                        TAG,
                        "loaded ${set.size} domains in ${SystemClock.uptimeMillis() - t0} ms (background)",
                    )
                } catch (e: Exception) {
                    // Fail open: without a list nothing is blocked.
                    Log.e(TAG, "blocklist failed to load — nothing is blocked", e)
                } finally {
                    // Counted down in finally so waiters are released even when loading throws;
                    // domains then stays null.
                    ready.countDown()
                }
            },
            "blocklist",
        ).start()
    }

    fun isBlocked(host: String): Boolean {
        // A null list after the wait means fail open: the host is allowed.
        val list = domains ?: awaitList() ?: return false
        // Match the host and every parent domain: cdn.ads.doubleclick.net must hit.
        var h = host.lowercase()
        while (!list.contains(h)) {
            val dot = h.indexOf('.')
            // Stops before a bare top-level label: "a.b.com" tries "a.b.com" and "b.com", then
            // returns false without checking "com".
            if (dot < 0 || h.indexOf('.', dot + 1) < 0) return false
            h = h.substring(dot + 1)
        }
        return true
    }

    private fun awaitList(): Set<String>? {
        // gaveUp is not atomic, so several lookups arriving together may each wait up to 300 ms
        // before it is set.
        if (!gaveUp && !ready.await(FIRST_WAIT_MS, TimeUnit.MILLISECONDS)) {
            gaveUp = true // one warning; later lookups no longer wait
            Log.w(TAG, "blocklist not ready after $FIRST_WAIT_MS ms — allowing requests until it is")
        }
        return domains
    }

    val blocked = AtomicInteger()
    val byHost = ConcurrentHashMap<String, AtomicInteger>()

    fun count(host: String) {
        blocked.incrementAndGet()
        // The ConcurrentMap getOrPut may build a spare counter under contention, but callers
        // increment the stored one.
        byHost.getOrPut(host) { AtomicInteger() }.incrementAndGet()
        Log.i(TAG, "blocked $host")
    }
}
