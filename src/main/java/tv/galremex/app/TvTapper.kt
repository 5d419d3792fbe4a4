package tv.galremex.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Taps the TV page's iframe player (#tv-player) for the viewer.
 *
 * A poll probes the page every [POLL_MS]. When the stream behind the player changes,
 * auto play starts: [FRAME_WATCH] reports whether a `<video>` in a frame plays, and
 * TvAutoPlay decides when a synthetic touch on the player is due. A confirm key press
 * on a freshly measured player is turned into the same touch.
 */
class TvTapper(
    private val web: WebView,
    private val target: () -> View,
    private val onTvPage: () -> Boolean,
    /** Whether a tap may be sent right now. */
    private val canTap: () -> Boolean,
    /** Runs shortly after each tap. */
    private val afterTap: () -> Unit,
) {

    /**
     * All work runs on the main looper, and evaluateJavascript delivers its result on the UI
     * thread, so these fields are touched from one thread only and need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private val tracker = TvStreamTracker()

    private var lastPlaying = false
    /**
     * Kept as one instance so that removeCallbacks in stop() removes exactly the pending poll.
     */
    private val poll = Runnable { tick() }

    private var running = false
    private var inFlight = false

    private var probe: TvProbe? = null

    /** Stream currently being auto-tapped, or null. */
    private var autoStream: String? = null
    private val autoPlay = TvAutoPlay()


    /** A confirm press whose tap we own (keyDown said yes, keyUp will say go). */
    private var pressOwned = false

    fun start() {
        // Without this guard a second start() would post a second chain and poll twice as often.
        if (running) return
        running = true
        main.post(poll)
    }

    fun stop() {
        running = false
        pressOwned = false
        inFlight = false
        probe = null
        main.removeCallbacks(poll)
        cancelAuto()
    }

    /**
     * Feed a key event. Returns true when it should not reach the page: the down/up
     * pair of a press we turn into a tap travels together.
     */
    fun onConfirmKey(action: Int, repeatCount: Int): Boolean = when (action) {
        KeyEvent.ACTION_DOWN -> {
            if (repeatCount > 0) {
                pressOwned // swallow the repeat stream of a press we own
            } else {
                // A new press always starts unowned, so a claim left over from an interrupted
                // press can't swallow this one.
                pressOwned = false
                // The probe is replaced every 500 ms. FRESH_MS of 1100 still accepts it when one
                // poll was skipped or arrived late.
                val p = probe
                // Claim only what we can tap: fresh measurement of the homepage player.
                if (p != null && SystemClock.uptimeMillis() - p.at <= FRESH_MS
                    && p.iframe && onTvPage() && canTap() && p.rect != null && p.viewport != null
                ) {
                    pressOwned = true
                    true
                } else {
                    false
                }
            }
        }
        KeyEvent.ACTION_UP -> {
            if (pressOwned) {
                pressOwned = false
                cancelAuto() // a human took over — the backoff must not talk over it
                // If the probe has since lost its rect or viewport, tap() sends nothing, but the
                // press is still kept from the page.
                probe?.let { tap(it, "ok") }
                true
            } else {
                false
            }
        }
        else -> pressOwned
    }

    private fun tick() {
        if (!running) return
        // This is rescheduled before any early return, so polling goes on while off the TV page or
        // while a probe is pending.
        main.postDelayed(poll, POLL_MS)

        if (!onTvPage()) {
            probe = null // a stale measurement must not qualify taps on the next page
            tracker.reset() // back to TV later = fresh baseline
            cancelAuto()
            return
        }

        // At most one probe is outstanding, so a slow page skips polls instead of queuing them.
        if (inFlight) return
        inFlight = true
        // Each poll also keeps web focus where it belongs (the probe calls __lcappKeepFocus).
        web.evaluateJavascript(PROBE) { raw ->
            inFlight = false
            // stop() may have run while the script was evaluating, and its result must not revive
            // any state.
            if (!running) return@evaluateJavascript
            val now = SystemClock.uptimeMillis()
            // A null result also replaces the probe, so a failed or unparsable probe stops keyDown
            // from claiming presses.
            val p = TvTapMath.parse(raw, now).also { probe = it }

            // The !! below throws unless onProbe returns true only for a non-null probe.
            if (tracker.onProbe(p)) {
                startAuto(p!!.stream, now) // the only trigger — stream changed
            } else if (p?.iframe == true) {
                maybeAutoTap(p, now)
            } else {
                cancelAuto() // no iframe player: nothing to work on
            }
        }
    }

    private fun startAuto(stream: String, now: Long) {
        autoStream = stream
        autoPlay.start(now)
        // Reset so that the first "playing" report for the new stream is logged.
        lastPlaying = false
        // Forget playback reported for the previous stream.
        web.evaluateJavascript("window.__lcappMedia && window.__lcappMedia.reset()", null)
        Log.i(TAG, "auto play: new stream (${hostOf(stream)})")
    }

    private fun cancelAuto() {
        autoStream = null
        autoPlay.cancel()
    }

    /** Next tap on the active stream, when TvAutoPlay asks for one. */
    private fun maybeAutoTap(p: TvProbe, now: Long) {
        val stream = autoStream ?: return
        // Taps go only to the stream auto play started on. A probe showing another stream waits
        // for the tracker to report the change.
        if (!autoPlay.active || p.stream != stream) return
        // The page keeps "playing" true for 2500 ms after the last frame report, and frames report
        // every 1000 ms, so one or two lost reports don't flip it.
        if (p.playing != lastPlaying) {
            lastPlaying = p.playing
            Log.i(TAG, "auto play: frame ${if (p.playing) "playing" else "quiet"}")
        }
        if (!autoPlay.shouldTap(p, now)) {
            // The early return above skips inactive runs, so this logs once, on the poll where
            // shouldTap ended the run.
            if (!autoPlay.active) Log.i(TAG, "auto play: stopped")
            return
        }
        // This is checked after shouldTap, so a blocked tap never reaches onTapped and the backoff
        // doesn't advance.
        if (!canTap()) return
        if (tap(p, "auto")) autoPlay.onTapped(now)
    }

    /** A touch at what the probe just measured, scaled to the target view.
     *  Returns whether a tap was actually sent; the backoff only counts real ones. */
    private fun tap(p: TvProbe, why: String): Boolean {
        val t = target()
        val rect = p.rect ?: return false
        val viewport = p.viewport ?: return false
        val point = TvTapMath.tapPoint(rect, viewport, t.width, t.height)
        if (point == null) {
            Log.i(TAG, "tap ($why): #tv-player not on screen")
            return false
        }
        val (x, y) = point

        Log.i(TAG, "tap ($why) at ${x.toInt()},${y.toInt()} of ${t.width}x${t.height} " +
            "(${hostOf(p.stream)})")
        // Both events share this downTime, which ties the up to its down.
        val down = SystemClock.uptimeMillis()
        dispatch(t, down, down, MotionEvent.ACTION_DOWN, x, y)
        // The up follows the down by 60 ms, and afterTap runs about 360 ms after the down. True is
        // returned as soon as the down is sent.
        main.postDelayed({
            dispatch(t, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y)
            // Let the tap settle before afterTap runs.
            main.postDelayed({ afterTap() }, REFOCUS_DELAY_MS)
        }, TAP_UP_MS)
        return true
    }

    companion object {
        /** The probe: `p` tells this page kind, `k` the stream behind the player (the
         *  data-tv-stream attribute wins over the iframe src), `l` ms since the iframe's
         *  `load`, `m` whether [FRAME_WATCH] saw playback in a frame, `r` the #tv-player
         *  rect and `v` the visual viewport, both in CSS pixels. An iframe marked as
         *  failed yields `p: 'failed'`. */
        const val PROBE = """
            (function () {
              var h = document.documentElement;
              if (!h) return null;
              var d = h.dataset || {}, o = { p: d.tvPlayer || '' };
              try { if (window.__lcappKeepFocus) window.__lcappKeepFocus(); } catch (e) {}
              if (o.p !== 'iframe') return o;
              var el = document.getElementById('tv-player');
              if (!el) return o;
              var f = el.tagName === 'IFRAME' ? el : el.querySelector('iframe');
              if (f && f.getAttribute('data-lcapp-error')) return { p: 'failed' }; // nothing there to tap
              o.k = d.tvStream || (f && (f.getAttribute('src') || f.src)) || '';
              if (f && f.__lcappLoadedAt) o.l = Math.round(performance.now() - f.__lcappLoadedAt);
              try { o.m = window.__lcappMedia && window.__lcappMedia.playing() ? 1 : 0; } catch (e) {}
              var r = el.getBoundingClientRect();
              o.r = [r.left, r.top, r.width, r.height];
              var v = window.visualViewport;
              o.v = v ? [v.offsetLeft, v.offsetTop, v.width, v.height] : [0, 0, window.innerWidth, window.innerHeight];
              return o;
            })();
        """

        /** Top document only: on the TV page, takes focus back from an iframe that
         *  grabbed it, unless the page opts out with data-tv-keep-focus="off". */
        const val FOCUS_GUARD = """
            (function () {
              try {
                if (window.top !== window) return;
                var TV = /^\/(es|en)\/tv\/?$/;
                var reclaim = function () {
                  var h = document.documentElement;
                  if (!TV.test(location.pathname) || !h || h.getAttribute('data-tv-keep-focus') === 'off') return false;
                  var a = document.activeElement;
                  if (!a || a.tagName !== 'IFRAME') return false;
                  try { a.blur(); } catch (e) {}
                  try { window.focus(); } catch (e) {}
                  return true;
                };
                window.__lcappKeepFocus = reclaim;
                // The top window blurs when the focus moves into one of its frames.
                window.addEventListener('blur', function () { setTimeout(reclaim, 0); });
                var mark = function () { document.documentElement.setAttribute('data-lcapp-focus-guard', ''); };
                if (document.documentElement) mark(); else document.addEventListener('DOMContentLoaded', mark);
              } catch (e) {}
            })();
        """

        /** Top document only: records playback reported by [FRAME_MEDIA] (marked
         *  messages only), stamps each iframe's load time and marks failed frames. */
        const val FRAME_WATCH = """
            (function () {
              try {
                if (window.top !== window) return;
                var st = { playingAt: -1e9 };
                window.__lcappMedia = {
                  playing: function () { return performance.now() - st.playingAt < 2500; },
                  reset: function () { st.playingAt = -1e9; }
                };
                document.addEventListener('load', function (e) {
                  var t = e.target;
                  if (t && t.tagName === 'IFRAME') t.__lcappLoadedAt = performance.now();
                }, true);
                // MainActivity.frameFailed: an iframe's document didn't load (dead host, 403…).
                window.__lcappFrameError = function (url) {
                  var fs = document.getElementsByTagName('iframe');
                  for (var i = 0; i < fs.length; i++) if (fs[i].src === url) fs[i].setAttribute('data-lcapp-error', '1');
                  try { window.dispatchEvent(new CustomEvent('lcapp:frameerror', { detail: { url: url } })); } catch (e) {}
                };
                window.addEventListener('message', function (e) {
                  var d = e.data;
                  if (d && typeof d === 'object' && d.__lcappMedia === 1) st.playingAt = performance.now();
                });
              } catch (e) {}
            })();
        """

        /** Frames only: tells the top window once a second while a video plays. */
        const val FRAME_MEDIA = """
            (function () {
              try {
                if (window.top === window) return;
                setInterval(function () {
                  var vs = document.getElementsByTagName('video'), on = false;
                  for (var i = 0; i < vs.length; i++) {
                    var v = vs[i];
                    if (!v.paused && !v.ended && (v.currentSrc || v.src)) on = true;
                  }
                  if (on) window.top.postMessage({ __lcappMedia: 1 }, '*');
                }, 1000);
              } catch (e) {}
            })();
        """

        /**
         * Only the host is logged, never the full stream URL. A URL that can't be parsed or has no
         * host logs "?".
         */
        private fun hostOf(url: String): String =
            runCatching { Uri.parse(url).host }.getOrNull() ?: "?"

        /** One finger at [x],[y]; source SOURCE_TOUCHSCREEN (4098). */
        private fun dispatch(v: View, downTime: Long, time: Long, action: Int, x: Float, y: Float) {
            val props = MotionEvent.PointerProperties().apply {
                id = 0
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
            val coords = MotionEvent.PointerCoords().apply {
                this.x = x
                this.y = y
                pressure = 1f
                size = 1f
            }
            // One pointer, no meta or button state, precision 1, device id 0, and no edge or event
            // flags.
            val event = MotionEvent.obtain(
                downTime, time, action, 1, arrayOf(props), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
            )
            // obtain() hands out a pooled event, and recycle runs even when dispatch throws.
            try {
                v.dispatchTouchEvent(event)
            } finally {
                event.recycle()
            }
        }

        private const val TAG = "GalreMexApp"
        private const val POLL_MS = 500L
        /** A press claims the measurement only when it is this old or fresher. */
        private const val FRESH_MS = 1100L
        /** Synthetic down→up gap. */
        private const val TAP_UP_MS = 60L
        /** Delay between the synthetic up and afterTap. */
        private const val REFOCUS_DELAY_MS = 300L

    }
}
