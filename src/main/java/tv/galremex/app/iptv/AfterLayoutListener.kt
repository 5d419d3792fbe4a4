package tv.galremex.app.iptv

import android.view.View
import android.view.ViewTreeObserver

/** Run [action] once after the next layout pass of [view], then stop
 *  listening. */
class AfterLayoutListener(
    private val view: View,
    private val action: () -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed before running the action, so a layout pass that the action triggers cannot run
        // it again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        action()
    }
}
