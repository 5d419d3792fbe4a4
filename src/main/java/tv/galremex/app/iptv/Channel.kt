package tv.galremex.app.iptv

/** A channel entry in the list. */
data class Channel(
    val name: String,
    val url: String,
    val logo: String?,
    val groups: List<String>,
    val tvgId: String?,
    val userAgent: String?,
    val referrer: String?,
    val tags: List<String>
)
