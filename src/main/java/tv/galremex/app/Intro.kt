package tv.galremex.app

import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Plays the logo intro in a full-size view on top of [root] and removes it after the fade.
 * There is no tap-to-skip.
 *
 * The state machine is the whole contract:
 *   PLAYING -- the clock is running;
 *   HOLDING -- it reached the end before the page did: the final frame stays on screen;
 *   FADING  -- the view's alpha is animating to 0;
 *   DONE    -- view detached, animator released. Terminal.
 *
 * The page becoming ready can happen in any phase, in any order relative to the clock, and only
 * one fade out can ever be in flight.
 */
class Intro private constructor(
    private val activity: Activity,
    private val root: ViewGroup,
) {
    private enum class State { PLAYING, HOLDING, FADING, DONE }

    private val view = IntroView(activity)
    private val main = Handler(Looper.getMainLooper())
    private val choreographer = Choreographer.getInstance()

    private var state = State.PLAYING
    private var pageReady = false

    /** Animation clock in milliseconds, advanced by the animator in bounded steps. */
    private var clock = 0f

    private val freezeMs = DebugHarness.introFreezeMs(activity.intent)

    private val startedAt = SystemClock.uptimeMillis()
    private val end = IntroSpec.END

    /** If the page never reports ready, don't leave the logo on screen: fade out anyway. */
    private val holdTimeout = Runnable {
        Log.i(TAG, "page not ready ${IntroSpec.MAX_HOLD_MS} ms after the animation: fading out anyway")
        fadeOut()
    }

    // ----------------------------------------------------------------------------------------------
    // Frame throttling. A long frame would make the clock jump; instead it advances by at most
    // MAX_STEP_MS per update, but never falls more than MAX_LAG_MS behind the animator's total time.
    // ----------------------------------------------------------------------------------------------

    init {
        // The intro covers root in both directions.
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Frame statistics stay off.
        view.statsEnabled = false

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                // Detached mid-intro: stop the animator, the fade and the timeout so none of them
                // keeps touching a released view.
                if (state != State.DONE) cleanUp()
            }
        })

        val reducedMotion = reducedMotion()

        when {
            freezeMs != null -> {
                Log.i(TAG, "debug: frozen at $freezeMs ms")
                view.setTime(freezeMs.toFloat())
                // No hold timeout is posted, and ready() and dismiss() return early while frozen,
                // so this frame stays until the view is detached.
                state = State.HOLDING
            }
            reducedMotion -> {
                Log.i(TAG, "reduced motion: final frame, fade in")
                view.setTime(end)
                view.alpha = 0f
                // Only alpha changes from here on, so the fade composites the cached layer.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Remove first so the fade-in starts only once.
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                        // Skip the fade-in if a fade-out has already begun. Completion goes
                        // through animationEnded, so this path holds or fades out exactly like the
                        // animated one.
                        if (state == State.PLAYING) fade(1f, eased = false) { animationEnded() }
                        return true
                    }
                })
            }
            else -> {
                // Draw frame zero first; the clock starts once it has been drawn.
                view.setTime(0f)
                view.onFirstDraw = { startAnimator() }
            }
        }
    }

    private fun startAnimator() {
        // If the intro was dismissed or detached before frame zero was drawn, the clock never
        // starts.
        if (state != State.PLAYING) return
        val animator = TimeAnimator()
        animator.setTimeListener { anim, totalTime, deltaTime ->
            val catchUp = (totalTime - MAX_LAG_MS).toFloat()
            // The clock moves by at most 64 ms per update but never trails the animator's total
            // time by more than 1500 ms. Example: with totalTime 3000 and clock 1000, a 200 ms
            // frame gives max(1064, 1500) = 1500.
            clock = maxOf(clock + minOf(deltaTime, MAX_STEP_MS).toFloat(), catchUp)
            if (clock >= end) {
                anim.cancel()
                view.setTime(end)
                animationEnded()
            } else {
                view.setTime(clock)
            }
        }
        animator.start()
        this.animator = animator
    }

    /**
     * Properties declared below the init block are initialized after it runs. They must only be
     * written from callbacks that fire later, never from init itself.
     */
    private var animator: TimeAnimator? = null
    private var lastUpdateNanos = 0L
    private var maxIntervalNanos = 0L
    private var slowFrames = 0
    private var updates = 0

    /** Records frame intervals: the worst one and the number of slow frames. */
    private fun pace() {
        val now = SystemClock.elapsedRealtimeNanos()
        if (lastUpdateNanos != 0L) {
            val interval = now - lastUpdateNanos
            if (interval > maxIntervalNanos) maxIntervalNanos = interval
            if (interval > SLOW_FRAME_NANOS) slowFrames++
        }
        lastUpdateNanos = now
        updates++
    }

    // ----------------------------------------------------------------------------------------------

    internal fun animationEnded() {
        if (state != State.PLAYING) return
        // A ready() during PLAYING only recorded the flag, so the fade-out starts here.
        if (pageReady) {
            fadeOut()
        } else {
            Log.i(TAG, "holding on the final frame until the page is ready")
            state = State.HOLDING
            view.setTime(end) // settle exactly on the final frame
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Removed in fadeOut and cleanUp, so it fires only if the page is still not ready 6000
            // ms after the end.
            main.postDelayed(holdTimeout, IntroSpec.MAX_HOLD_MS)
        }
    }

    val done: Boolean
        get() = state == State.DONE

    /** Main thread only. */
    fun ready() {
        // Repeated calls do nothing. During PLAYING this only records readiness; in FADING or DONE
        // it changes nothing.
        if (pageReady || freezeMs != null) return
        pageReady = true
        Log.i(TAG, "page ready after ${SystemClock.uptimeMillis() - startedAt} ms ($state)")
        if (state == State.HOLDING) fadeOut()
    }

    /**
     * Fade the intro out now, whatever the animator was doing. Used when the error screen shows.
     */
    fun dismiss() {
        // Also allowed while PLAYING. The animator keeps running underneath, and animationEnded
        // then returns early because the state is FADING. bringToFront keeps the fading intro
        // above siblings added to root after it.
        if (freezeMs != null || state == State.FADING || state == State.DONE) return
        Log.i(TAG, "error screen: fading out now ($state)")
        view.bringToFront()
        fadeOut()
    }

    /**
     * Returns true to swallow the key while the intro is up. Home, power, sleep/wake and volume keys
     * always pass through.
     */
    fun onKey(event: KeyEvent): Boolean {
        if (state == State.DONE) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_VOLUME_MUTE,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP -> false // let the system have them
            KeyEvent.KEYCODE_BACK -> {
                // Back finishes the activity on the release of an uncancelled press. The down
                // event is swallowed too.
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    Log.i(TAG, "back during the intro: finishing")
                    activity.finish()
                }
                true
            }
            else -> true // no tap-to-skip: swallow every other key until the intro is gone
        }
    }

    // ----------------------------------------------------------------------------------------------

    private fun fadeOut() {
        // fadeOut is reached from ready(), dismiss(), the hold timeout and animationEnded. This
        // guard keeps a second caller from restarting the fade.
        if (state == State.FADING || state == State.DONE) return
        state = State.FADING
        main.removeCallbacks(holdTimeout)
        // The only motion left is an alpha fade: no reason to re-render the logo every frame.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        fade(0f, eased = true) { finish() }
    }

    private fun finish() {
        Log.i(TAG, "gone after ${SystemClock.uptimeMillis() - startedAt} ms")
        // cleanUp sets DONE before removeView detaches the view, so the detach listener does not
        // run cleanUp a second time.
        cleanUp()
        root.removeView(view)
    }

    private fun cleanUp() {
        state = State.DONE
        main.removeCallbacks(holdTimeout)
        choreographer.removeFrameCallback(fadeFrame)
        fadeDone = null
        view.onFirstDraw = null
        animator?.cancel()
        animator = null
        view.release()
    }

    // ----------------------------------------------------------------------------------------------
    // Fades run on a Choreographer frame callback.
    // ----------------------------------------------------------------------------------------------

    private var fadeFrom = 0f
    private var fadeTo = 0f
    private var fadeEased = true
    private var fadeStartNanos = -1L
    private var fadeDone: (() -> Unit)? = null

    private val fadeFrame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The start time is taken from the first frame that runs, so a late first frame still
            // begins at progress 0. The fade lasts 300 ms: 150 ms in, an uneased fade from 1 to 0
            // is at alpha 0.5.
            if (fadeStartNanos < 0) fadeStartNanos = frameTimeNanos
            val elapsed = (frameTimeNanos - fadeStartNanos) / 1_000_000f
            val progress = IntroSpec.clamp01(elapsed / IntroSpec.CROSSFADE_MS)
            val eased = if (fadeEased) IntroSpec.crossfadeEase.at(progress) else progress
            view.alpha = IntroSpec.lerp(fadeFrom, fadeTo, eased)
            if (progress < 1f) {
                choreographer.postFrameCallback(this)
            } else {
                // Clear the callback before calling it. The fade-in's callback can start the
                // fade-out, which stores a new callback here, and clearing it afterwards would
                // drop that one.
                val done = fadeDone
                fadeDone = null
                done?.invoke()
            }
        }
    }

    private fun fade(to: Float, eased: Boolean, done: () -> Unit) {
        // Cancel any fade already posted so only one runs. Starting from the current alpha lets a
        // fade-out take over a half-done fade-in without a jump.
        choreographer.removeFrameCallback(fadeFrame)
        fadeFrom = view.alpha
        fadeTo = to
        fadeEased = eased
        fadeStartNanos = -1L
        fadeDone = done
        choreographer.postFrameCallback(fadeFrame)
    }

    private fun reducedMotion(): Boolean {
        if (DebugHarness.introReducedMotion(activity.intent)) return true
        // A missing setting reads as 1f, meaning normal animation.
        if (Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) {
            return true
        }
        // areAnimatorsEnabled exists only from API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()
    }

    companion object {
        private const val TAG = "GalreMexIntro"
        private const val MAX_STEP_MS = 64L
        private const val MAX_LAG_MS = 1500L
        private const val SLOW_FRAME_NANOS = 25_000_000L

        /** Attach the intro over [root] and start it. */
        fun start(activity: Activity, root: ViewGroup): Intro = Intro(activity, root)
    }
}
