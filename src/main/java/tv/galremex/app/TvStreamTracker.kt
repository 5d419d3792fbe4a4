package tv.galremex.app

/**
 * Detector simple de pasar a un video
 */
class TvStreamTracker {
    private var wasIframe = false
    private var stream: String? = null

    /**
    true cuando aparece un iframe nuevo o cambia su stream
     */
    fun onProbe(p: TvProbe?): Boolean {
        val isIframe = p?.iframe == true
        // True when an iframe follows a non-iframe or null probe, or its stream changes. isIframe
        // implies p is non-null.
        val justStarted = isIframe && !(wasIframe && p!!.stream == stream)
        wasIframe = isIframe
        stream = if (isIframe) p!!.stream else null
        return justStarted
    }

    /**
    olvida el estado
     */
    fun reset() { wasIframe = false; stream = null }
}
