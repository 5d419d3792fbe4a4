package tv.galremex.app

/**
 * Decide cuándo tocar el player de la TV:
 *  - espera que la página se asiente antes del primer toque
 *  - reintenta cada cierto intervalo hasta un máximo de toques
 *  - si el player corría y se detiene, intenta reactivarlo
 */
class TvAutoPlay(
    /** Mínimo tiempo de vida de la página para considerar el player "realmente cargado". */
    private val settleMs: Long = 2500,
    /** intervalo entre reintentos una vez iniciada la carga */
    private val checkMs: Long = 4500,
    /** maximo de taps por carga. */
    private val maxTaps: Int = 3,
    /** tiempo maximo esperando que la pagina se asiente antes del primer tap */
    private val loadTimeoutMs: Long = 12_000,
    /** tiempo maximo sin ver reproducción antes de rendirse */
    private val giveUpMs: Long = 45_000,
    /** si el player empezo y luego quedo quieto por este tiempo se reactiva. */
    private val reviveAfterMs: Long = 6_000,
    /** disparos maximos para despertar un player apagado. */
    private val maxRevivals: Int = 2,
    ) {
    private var startedAt = -1L
    private var lastTap = -1L
    private var taps = 0
    private var lastPlaying = -1L
    private var revivals = 0
    /**
     * Starts finished, so shouldTap returns false until start() is called.
     */
    private var done = true

    /** hay una carga en curso y el watcher debe seguir chequeando. */
    val active: Boolean get() = !done

    fun start(now: Long) {
        startedAt = now
        lastTap = -1L
        taps = 0
        lastPlaying = -1L
        revivals = 0
        done = false
    }

    fun cancel() { done = true }

    /** registra que se toco el player en la página */
    fun onTapped(now: Long) {
        // Only the first tap after playback has been seen counts as a revival, because shouldTap
        // resets taps to 0 on every playing probe.
        if (taps == 0 && lastPlaying >= 0) revivals++  //si se durmio el player
        taps++
        lastTap = now
    }

    /** comprobar para disparar, dada la prueba actual */
    fun shouldTap(p: TvProbe, now: Long): Boolean {
        if (done) return false
        if (p.playing) {                 //alr corriendo
            lastPlaying = now
            // Resetting taps gives each later stall a fresh revival cycle with up to maxTaps
            // retries.
            taps = 0                // que arranque de nuevo
            return false
        }
        // Once playback has been seen, giveUpMs no longer applies; only maxRevivals ends the load.
        if (lastPlaying >= 0) {
            if (now - lastPlaying < reviveAfterMs) return false        //se acaba de dormir dejename respirar
            if (taps == 0) {                                 // primer toque para revivir
                if (revivals >= maxRevivals) {
                    done = true                              // mucho problema ya
                    return false
                }
                return true
            }
            // reintentos mientras se intenta revivir
            return taps < maxTaps && now - lastTap >= checkMs
        }
        // no hemos visto su playing todavia
        if (now - startedAt > giveUpMs) { done = true; return false }   // cancela
        if (taps >= maxTaps) return false                  // ya se gastaron los taps
        if (taps == 0) {
            // antes de tocar, deja que la página se asiente, salvo que se agote la espera
            val loadedAgo = p.loadedAgo
            // With the defaults, a missing loadedAgo delays the first tap until 12000 ms after
            // start; a page reported 2500 ms old allows it at once.
            if ((loadedAgo == null || loadedAgo < settleMs) && now - startedAt < loadTimeoutMs) return false
        } else {
            if (now - lastTap < checkMs) return false
        }
        return true
    }
}
