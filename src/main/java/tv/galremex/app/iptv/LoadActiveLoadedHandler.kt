package tv.galremex.app.iptv

/** onLoaded for [loadActive]: ignored unless [token] is still the
 *  current load. Otherwise prepares the loaded [Channel]s, swaps
 *  [IptvActivity.all], rebuilds the chips/grid, and on a forced live
 *  refresh of an already-shown list toasts how many channels came back. */
internal class LoadActiveLoadedHandler(
    private val token: Int,
    private val activity: IptvActivity,
    private val force: Boolean
) : (IptvStore.Loaded) -> Unit {
    override fun invoke(loaded: IptvStore.Loaded) {
        // A newer load has started, so this stale result must not overwrite its list.
        if (token != activity.loadToken) return
        activity.prepare(loaded.channels) { prepared ->
            if (token != activity.loadToken) return@prepare
            // Read before all is replaced; afterwards it would reflect the new list instead of
            // what was on screen.
            val showing = !loaded.fromCache && activity.all.isNotEmpty()
            activity.all = prepared
            activity.subtitle.text = activity.subtitleFor(loaded)
            activity.rebuildChips()
            activity.refilter(true)
            if (showing && force) {
                activity.toast("Lista actualizada · ${prepared.size} canales")
            }
        }
    }
}
