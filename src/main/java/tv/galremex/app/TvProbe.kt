package tv.galremex.app

/** lectura de la prueba hecha a la pagina web  */
data class TvProbe(
    val player: String,
    val stream: String,
    val rect: CssRect?,
    val viewport: CssRect?,
    val at: Long,
    /** edad de la pagina */
    val loadedAgo: Long? = null,
    /** si el player se ve corriendo  */
    val playing: Boolean = false,
) {
    /**
     * Exact, case-sensitive match; any other player value is not an iframe.
     */
    val iframe: Boolean get() = player == "iframe"
}
