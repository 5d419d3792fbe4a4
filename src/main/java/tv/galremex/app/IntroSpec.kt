/*
 * Holds the intro animation's timeline as Beat and Pulse values, plus the fixed start and end
 * values and the helpers that turn a clamped progress into a drawn quantity. END folds every
 * beat's end into one latest time. The Pulse has no end(), so its end is taken as t0 + d. The
 * staggered word and tv beats are given their letter counts.
 */
@file:JvmName("IntroSpecKt")

package tv.galremex.app

import kotlin.math.max
import kotlin.math.min

/**
 * Timeline beats and fixed constants of the intro animation.
 */
object IntroSpec {

    // ── beats ─────────────────────────────────────────────────────────────

    val pitch = Beat(0f, 520f, 0.4f, 0f, 0.2f, 1f)

    val stripes = Beat(0f, 2300f, 0.3f, 0.5f, 0.25f, 1f)

    /** The C-curve draws on. */
    val cDraw = Beat(180f, 560f, 0.5f, 0f, 0.2f, 1f)

    val spot = Beat(640f, 380f, 0.3f, 1.35f, 0.6f, 1f)

    val halfway = Beat(640f, 520f, 0.65f, 0f, 0.35f, 1f)

    /** The L tips in and rolls upright. */
    val lRot = Beat(720f, 760f, 0.22f, 1f, 0.3f, 1f)
    /**
     * Shares every argument with lRot, so the rotation and the scale move in step.
     */
    val lScale = Beat(720f, 760f, 0.22f, 1f, 0.3f, 1f)
    val lAlpha = Beat(720f, 260f, 0.4f, 0f, 0.6f, 1f)

    val hairline = Beat(1040f, 240f, 0.2f, 0f, 0f, 1f)

    val sweep = Beat(1060f, 720f, 0.4f, 0f, 0.3f, 1f)

    /** Faint bloom pulse. */
    val bloom = Pulse(1120f, 760f, 0.08f, 0.35f)

    /** The word rises. */
    val rise = Beat(1380f, 680f, 0.6f, 0f, 0.2f, 1f)

    /** Per-glyph stagger on the word. */
    val word = Beat(1500f, 500f, 0.2f, 0.9f, 0.25f, 1f, 18f)
    /**
     * Starts with word but runs longer and has no stagger argument.
     */
    val tracking = Beat(1500f, 800f, 0.2f, 0.9f, 0.25f, 1f)

    /** The same stagger for the TV letters. */
    val tv = Beat(1700f, 500f, 0.2f, 0.9f, 0.25f, 1f, 18f)

    val lineGap = Beat(1500f, 520f, 0.65f, 0f, 0.35f, 1f)

    /** The latest end of any beat. */
    val END = listOf(
        pitch.end(), stripes.end(), cDraw.end(), spot.end(), halfway.end(), lRot.end(), lScale.end(), lAlpha.end(),
        hairline.end(), sweep.end(), bloom.t0 + bloom.d, rise.end(), word.end(LETTERS_LA), tracking.end(),
        tv.end(LETTERS_TV), lineGap.end(),
    ).max()

    // ── crossfade ─────────────────────────────────────────────────────────

    const val CROSSFADE_MS = 300L
    val crossfadeEase = CubicBezier(0.4f, 0f, 0.2f, 1f)

    // ── constants ─────────────────────────────────────────────────────────

    const val STRIPES_FROM = -14f
    const val STRIPES_TO = 0f

    const val L_ROT_FROM = 35f
    const val L_ROT_TO = 0f
    const val L_SCALE_FROM = 1.05f
    const val L_SCALE_TO = 1f
    const val L_SHADE_BASE = 0.82f
    const val L_SHADE_GAIN = 0.10f
    const val L_DEPTH = 10f

    const val C_TIP_PEAK = 0.22f
    const val C_TIP_SPAN = 34f

    const val SWEEP_ANGLE = 20f

    const val TRACKING_FROM = 0.05f
    const val TRACKING_TO = 0f

    const val WORD_RISE = 0.55f
    /**
     * These counts are passed to word.end and tv.end in END, so they set how far the staggered
     * beats reach.
     */
    const val LETTERS_LA = 8
    const val LETTERS_TV = 3

    const val SWEEP_WIDTH = 150f
    const val SWEEP_PEAK = 0.30f

    const val CAM_DIST = 3.6f

    const val MAX_HOLD_MS = 6000L

    /**
     * For example, 1.3 gives 1 and -0.2 gives 0.
     */
    fun clamp01(x: Float) = min(1f, max(0f, x))

    /**
     * Not clamped: with L_ROT_FROM and L_ROT_TO, t = 0.5 gives 17.5, and a t above 1 overshoots.
     */
    fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}

/**
 * Same bounds as IntroSpec.clamp01, as an extension on the receiver.
 */
internal fun Float.clamp01() = min(1f, max(0f, this))
