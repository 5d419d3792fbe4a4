package tv.galremex.app

/**
 * One animation beat — a start time and duration with its own cubic-bezier easing,
 * plus an optional stagger between consecutive items.
 */
class Beat(val t0: Float, val d: Float, x1: Float, y1: Float, x2: Float, y2: Float, val stagger: Float = 0f) {
    private val ease = CubicBezier(x1, y1, x2, y2)
    /**
     * Progress is clamped, so times before t0 give 0 and after t0 + d give 1; t0 = 1, d = 2, t = 2
     * eases 0.5.
     */
    fun at(t: Float): Float = ease.at(((t - t0) / d).clamp01())

    /** at() shifted by a fixed delay into the beat. */
    fun at(t: Float, delay: Float): Float = ease.at(((t - t0 - delay) / d).clamp01())

    /** Uneased position within the beat. */
    fun linear(t: Float, delay: Float = 0f): Float = ((t - t0 - delay) / d).clamp01()

    /** End time of this beat for [count] staggered items. */
    fun end(count: Int = 1) = t0 + d + stagger * (count - 1)
}
