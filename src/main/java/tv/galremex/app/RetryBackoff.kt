package tv.galremex.app

import kotlin.math.min

/**
 * Exponential backoff with jitter.
 *
 * Each delay doubles the last, up to a cap, and is spread by a random jitter.
 * [reset] brings the next delay back to the start.
 */
class RetryBackoff(
    private val firstMs: Long = 15_000L,
    private val maxMs: Long = 120_000L,
    private val jitter: Double = 0.2,
    private val random: () -> Double = Math::random,
) {
    private var stepMs = firstMs

    /** Return to the first delay. */
    fun reset() {
        stepMs = firstMs
    }

    /** The delay to wait now; the next call returns the double, capped at [maxMs]. */
    fun next(): Long {
        val base = stepMs
        stepMs = min(base * 2, maxMs)
        // A uniform draw in [1 - jitter, 1 + jitter] around the base step.
        val factor = 1 + jitter * (2 * random() - 1)
        return (base * factor).toLong()
    }
}
