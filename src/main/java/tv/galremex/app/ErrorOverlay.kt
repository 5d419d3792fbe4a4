package tv.galremex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Native "page failed" screen shown over the web view. It tells being offline apart from a
 * broken page, and retries in three ways: the Retry button, a callback when the default
 * network comes back, and a small poll ([POLL_MS]) that also fires an automatic retry on an
 * exponential back-off ([RetryBackoff]) while the device is online.
 */
class ErrorOverlay(
    context: Context,
    private val tvMode: Boolean,
    /** Called when a retry is due. */
    private val onRetry: () -> Unit,
) : FrameLayout(context) {

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lastAttempt = 0L
    private var nextRetryAt = 0L

    private val main = Handler(Looper.getMainLooper())
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val title = text(if (tvMode) 34f else 24f, Color.WHITE, bold = true)
    private val body = text(if (tvMode) 20f else 15f, context.getColor(R.color.text_dim), bold = false)
    private val retry = Button(context)

    init {
        visibility = GONE
        setBackgroundColor(context.getColor(R.color.bg))
        // full-window click sink, so presses do not reach the web view underneath
        isClickable = true

        val stack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = dp(32)
            setPadding(pad, pad, pad, pad)
        }
        val logoPx = dp(if (tvMode) 128 else 96)
        stack.addView(
            ImageView(context).apply { setImageResource(R.drawable.logo) },
            LinearLayout.LayoutParams(logoPx, logoPx).apply { bottomMargin = dp(28) },
        )
        stack.addView(title, wrap().apply { bottomMargin = dp(10) })
        stack.addView(
            body,
            LinearLayout.LayoutParams(dp(if (tvMode) 640 else 320), WRAP_CONTENT)
                .apply { bottomMargin = dp(32) },
        )
        retry.apply {
            setText(R.string.retry)
            isAllCaps = false
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tvMode) 24f else 17f)
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.button_bg)
            // Drops the button's default press and elevation animation.
            stateListAnimator = null
            minWidth = dp(if (tvMode) 280 else 200)
            minHeight = dp(if (tvMode) 72 else 52)
            setPadding(dp(28), 0, dp(28), 0)
            isFocusable = true
            // On TV the button must take focus in touch mode too, or requestFocus() in show()
            // would do nothing there.
            isFocusableInTouchMode = tvMode
            setOnClickListener { onRetry() }
        }
        stack.addView(retry, wrap())
        addView(stack, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    private val backoff = RetryBackoff()
    private var wasOnline = true

    /** The poll: notices a network that came back, fires the due back-off retry, re-words the face. */
    private val tick = object : Runnable {
        override fun run() {
            // Once hidden the poll ends here without reposting itself, so a tick already queued
            // cannot keep it alive.
            if (!showing) return
            val online = online()
            // An offline-to-online change counts as "network back" and restarts the back-off.
            // Otherwise an online screen retries whenever the back-off step falls due.
            if (online && !wasOnline) {
                retryNow("network back (poll)", true)
            } else if (online && SystemClock.uptimeMillis() >= nextRetryAt) {
                retryNow("backoff", false)
            }
            // The words are swapped only when the online state changes, not on every three-second
            // tick.
            if (online != wasOnline) say(!online)
            wasOnline = online
            main.postDelayed(this, POLL_MS)
        }
    }

    val showing: Boolean get() = visibility == VISIBLE

    /** Show the error screen; the words are refreshed even when it is already showing. */
    fun show() {
        // The words are set before the early return so a second show() still reflects the current
        // network.
        val offline = !online()
        say(offline)
        if (showing) return
        Log.i(TAG, "error overlay shown (offline=$offline)")
        visibility = VISIBLE
        // Keeps the overlay above any view added to the parent after it.
        bringToFront()
        // Gives the Retry button focus, so a D-pad OK press retries at once.
        retry.requestFocus()
        watch(true)
    }

    /** The offline face and the broken-page face differ only in these two strings. */
    private fun say(offline: Boolean) {
        title.setText(if (offline) R.string.offline_title else R.string.error_title)
        body.setText(if (offline) R.string.offline_body else R.string.error_body)
    }

    /** Remove the error screen. */
    fun hide() {
        if (!showing) return
        Log.i(TAG, "error overlay hidden")
        visibility = GONE
        watch(false)
    }

    /** Stop the retry machinery WITHOUT hiding the screen. */
    fun release() {
        watch(false)
    }

    /** Stops any running poll and network callback, then starts them again when [on]. */
    private fun watch(on: Boolean) {
        // Tearing down first makes watch(true) repeatable without doubling the poll or the
        // callback.
        main.removeCallbacks(tick)
        // Unregistering is wrapped because the platform throws for a callback it does not hold.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        if (!on) return
        wasOnline = online()
        // Zero keeps the first retry after showing out of the dedupe window.
        lastAttempt = 0L
        backoff.reset()
        // The first automatic retry waits one back-off step after the screen appears.
        nextRetryAt = SystemClock.uptimeMillis() + backoff.next()
        main.postDelayed(tick, POLL_MS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // registering reports the current network at once; when already online that is no news
            var skipFirst = wasOnline
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Network callbacks arrive off the main thread, so state is only read and
                    // written on the main looper.
                    main.post {
                        if (skipFirst) {
                            skipFirst = false
                            return@post
                        }
                        if (showing) retryNow("network back", true)
                    }
                }
            }
            cm.registerDefaultNetworkCallback(networkCallback)
            callback = networkCallback
        }
    }

    /** Retries unless one ran within [DEDUPE_MS], and schedules the next automatic one. */
    private fun retryNow(why: String, reset: Boolean) {
        val now = SystemClock.uptimeMillis()
        // Set even when deduped, so the poll does not report the same return a second time; the
        // words turn to the online face here, since the poll's swap no longer sees the change.
        if (reset) {
            wasOnline = true
            say(false)
        }
        // A callback and a poll noticing the same return a couple of seconds apart cause one
        // retry, not two.
        if (now - lastAttempt < DEDUPE_MS) {
            Log.i(TAG, "retry ($why) deduped")
            return
        }
        if (reset) backoff.reset()
        lastAttempt = now
        val next = backoff.next()
        nextRetryAt = now + next
        // Integer division, so a 1500 ms step logs as "1 s".
        Log.i(TAG, "retry ($why); next automatic one in ${next / 1000} s")
        onRetry()
    }

    /**
     * No active network, or one without internet capability, counts as offline.
     */
    private fun online(): Boolean = cm.getNetworkCapabilities(cm.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    // --- tiny layout helpers ----------------------------------------------------------------

    private fun text(sp: Float, color: Int, bold: Boolean) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.15f)
    }

    private fun wrap() = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    /**
     * Truncates. At density 1.5, 32 dp gives 48 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val DEDUPE_MS = 5000L
        private const val POLL_MS = 3000L
        private const val TAG = "GalreMexApp"
    }
}
