package tv.galremex.app

/** A beat that rises to a single non-zero [peak] and falls back to zero. */
class Pulse(val t0: Float, val d: Float, val peak: Float, val attack: Float) {

    fun at(t: Float): Float {
        val x = (t - t0) / d
        if (x <= 0f || x >= 1f) return 0f
        if (x < attack) {
            val r = 1f - x / attack
            return peak * (1f - r * r)
        }
        val r = 1f - (x - attack) / (1f - attack)
        return peak * r * r
    }
}
