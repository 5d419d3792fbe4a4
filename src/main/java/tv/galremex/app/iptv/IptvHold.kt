package tv.galremex.app.iptv

/** The hold button's timing model as plain arithmetic: the view layer
 *  only measures held time and calls these to decide what a press and
 *  its release mean. */
internal object IptvHold {

    /** Hold time before the progress starts to show; a quick tap never
     *  grows anything. */
    const val SHOW_AFTER_MS = 300L

    /** Hold time after which the hold counts as fired. */
    const val HOLD_MS = 1500L

    enum class Release {
        /** Released before the hold fired: a tap, play. */
        PLAY,
        /** Released after the hold fired: nothing more to do. */
        NOTHING
    }

    /** What a release means given how long it was held. */
    fun onRelease(heldMs: Long): Release =
        if (heldMs >= HOLD_MS) Release.NOTHING else Release.PLAY

    /** Whether the hold has fired, whether or not it has been released yet. */
    fun fired(heldMs: Long): Boolean = heldMs >= HOLD_MS

    /** Progress from 0 to 1 across the [SHOW_AFTER_MS, HOLD_MS] window,
     *  clamped outside it. */
    fun progress(heldMs: Long): Float = when {
        // At exactly 300 ms progress is still 0. At 900 ms it is 600 / 1200 = 0.5.
        heldMs <= SHOW_AFTER_MS -> 0f
        // Same threshold as fired and onRelease, so progress reaches 1 exactly when the hold
        // fires. At 1500 ms a release means nothing.
        heldMs >= HOLD_MS -> 1f
        else -> (heldMs - SHOW_AFTER_MS).toFloat() / (HOLD_MS - SHOW_AFTER_MS).toFloat()
    }
}
