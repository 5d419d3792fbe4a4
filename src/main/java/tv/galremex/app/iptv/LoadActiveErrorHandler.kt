package tv.galremex.app.iptv

/** onError for [loadActive]: ignored unless [token] is still the
 *  current load. A failed load with no cached list and nothing shown
 *  yet shows an error state with retry; otherwise a failed forced
 *  refresh toasts. */
internal class LoadActiveErrorHandler(
    private val token: Int,
    private val activity: IptvActivity,
    private val force: Boolean
) : (Boolean, Exception) -> Unit {
    override fun invoke(hasCache: Boolean, e: Exception) {
        // A newer load owns the screen now, so this failure is dropped.
        if (token != activity.loadToken) return
        // The error state appears only with nothing cached and nothing shown; otherwise the
        // current list stays visible.
        if (!hasCache && activity.all.isEmpty()) {
            activity.showState(
                false, "No pudimos cargar la lista",
                true, activity.errorDetail(e)
            )
        } else if (force) {
            activity.toast("No pudimos actualizar la lista")
        }
    }
}
