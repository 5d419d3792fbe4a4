package tv.galremex.app.iptv

/** A remembered IPTV list. The cache is keyed by [url], so two entries on the
 *  same URL share one cached file. */
data class Playlist(
    val id: String,
    val name: String,
    val url: String,
    /** True for lists provided by the app; false for the user's own. */
    val builtIn: Boolean,
    /** Where the list came from; may be null. */
    val source: String? = null,
)
