package tv.galremex.app.iptv

import tv.galremex.app.BuildConfig
import tv.galremex.app.Updater

/** Result handler for a manual update check: calls [done] first, then
 *  toasts when this build is already the newest or the check failed.
 *  Other results add nothing here. */
internal class UpdateResultHandler(
    private val done: () -> Unit,
    private val activity: IptvActivity
) : (Updater.Result) -> Unit {
    override fun invoke(result: Updater.Result) {
        // Runs for every result, including those that show no message.
        done()
        // Only these two results produce a message; any other shows nothing from this handler.
        when (result) {
            Updater.Result.LATEST -> activity.toast(
                "Ya tienes la versión más reciente (v${BuildConfig.VERSION_NAME})"
            )
            Updater.Result.ERROR -> activity.toast(
                "No pudimos buscar actualizaciones. Revisa tu conexión."
            )
            else -> {}
        }
    }
}
