package tv.galremex.app

import kotlin.math.abs

// CSS-style cubic-bezier easing: maps x in [0, 1] to the curve's y.
class CubicBezier(x1: Float, private val y1: Float, x2: Float, private val y2: Float) {
    /**
     * Coefficients fix the endpoints: sx(1) = ax + bx + cx = 1, and likewise sy(1) = 1.
     */
    private val cx = 3 * x1.toDouble()
    private val bx = 3 * (x2 - x1).toDouble() - cx
    private val ax = 1 - cx - bx
    private val cy = 3 * y1.toDouble()
    private val by = 3 * (y2 - y1).toDouble() - cy
    private val ay = 1 - cy - by
    private fun sx(t: Double) = ((ax * t + bx) * t + cx) * t
    private fun sy(t: Double) = ((ay * t + by) * t + cy) * t
    private fun dx(t: Double) = (3 * ax * t + 2 * bx) * t + cx

    fun at(xIn: Float): Float {
        if (xIn <= 0f) return 0f
        if (xIn >= 1f) return 1f
        val x = xIn.toDouble()
        // Newton's method first; bisection is the fallback when the slope gets too flat
        // or Newton doesn't converge.
        var t = x
        // The first guess is t = x, exact for a linear curve.
        var i = 0
        while (i < 8) {
            val err = sx(t) - x
            if (abs(err) < 1e-7) return sy(t).toFloat()
            val d = dx(t)
            // A near-zero slope would make the Newton step huge.
            if (abs(d) < 1e-6) break
            t -= err / d
            i++
        }
        var lo = 0.0
        var hi = 1.0
        var tt = x
        var j = 0
        while (j < 40) {
            val xx = sx(tt)
            if (abs(xx - x) < 1e-7) return sy(tt).toFloat()
            // Bisection assumes sx rises with t over [0, 1].
            if (x > xx) lo = tt else hi = tt
            tt = (lo + hi) / 2
            j++
        }
        return sy(tt).toFloat()
    }
}
