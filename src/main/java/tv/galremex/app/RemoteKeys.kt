package tv.galremex.app

import android.view.KeyEvent
import android.webkit.WebView

/**
 * Translates remote-control keycodes delivered on keydown/keyup into
 * KeyboardEvents dispatched on the page's focused element.
 *
 * It takes the KeyEvent itself rather than a keyCode so the browser's `repeat`
 * flag can be set from the event's repeat count.
 */
object RemoteKeys {

    /** Whether remote keys get injected at all. */
    @Volatile var enabled = true

    /** The Android keycodes carry no DOM key name or keyCode of their own, so this table fills both. */
    private data class Key(val key: String, val keyCode: Int)

    private val KEYS = mapOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to Key("MediaPlayPause", 179),
        KeyEvent.KEYCODE_MEDIA_PLAY to Key("MediaPlayPause", 179),
        KeyEvent.KEYCODE_MEDIA_PAUSE to Key("MediaPlayPause", 179),
        KeyEvent.KEYCODE_MENU to Key("ContextMenu", 93),
        KeyEvent.KEYCODE_CHANNEL_UP to Key("ChannelUp", 33),
        KeyEvent.KEYCODE_CHANNEL_DOWN to Key("ChannelDown", 34),
    )

    /** Returns true if [event] was a remote key we handled (consume it). */
    fun handle(web: WebView, event: KeyEvent): Boolean {
        if (!enabled) return false
        val mapped = KEYS[event.keyCode] ?: return false

        val eventType = when (event.action) {
            KeyEvent.ACTION_DOWN -> "keydown"
            KeyEvent.ACTION_UP -> "keyup"
            else -> return true
        }
        web.evaluateJavascript(js(eventType, mapped, event.repeatCount > 0), null)
        return true
    }

    /**
     * @param repeat Whether this is an auto-repeat rather than a fresh press.
     */
    private fun js(type: String, k: Key, repeat: Boolean): String =
        """
        (function () {
          var t = document.activeElement || document.body || document.documentElement;
          t.dispatchEvent(new KeyboardEvent('$type', { key: '${k.key}', code: '${k.key}', keyCode: ${k.keyCode},
            which: ${k.keyCode}, repeat: $repeat, bubbles: true, cancelable: true, composed: true }));
        })();
    """
}
