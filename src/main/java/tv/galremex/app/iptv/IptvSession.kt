package tv.galremex.app.iptv

/**
 * The channel list being watched and the position in it, kept in memory.
 */
object IptvSession {
    var channels: List<Channel> = emptyList()
        private set
    /**
     * index has a public setter and is not clamped when set directly; an out-of-range index makes
     * current null.
     */
    var index = 0
    var listName = ""
        private set

    fun start(channels: List<Channel>, index: Int, listName: String) {
        this.channels = channels
        // Clamped into range. An empty list leaves index at 0, and current then reads null.
        this.index = index.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
        this.listName = listName
    }

    val current: Channel? get() = channels.getOrNull(index)
}
