package tv.galremex.app.iptv

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log

/** Brand typefaces for the LA CANCHA.TV wordmark, loaded from the
 *  app's assets once and cached. */
internal object IptvFonts {

    private var cachedDisplay: Typeface? = null
    private var cachedLabel: Typeface? = null

    /** The wordmark display face, Barlow Condensed ExtraBold. Loaded
     *  once; falls back to DEFAULT_BOLD if the asset can't be loaded. */
    fun display(context: Context): Typeface =
        cachedDisplay ?: load(context, "fonts/BarlowCondensed-ExtraBold.ttf", Typeface.DEFAULT_BOLD)
            .also { cachedDisplay = it }

    /** The label face, Barlow SemiBold. Loaded once; falls back to
     *  DEFAULT if the asset can't be loaded. */
    fun label(context: Context): Typeface =
        cachedLabel ?: load(context, "fonts/Barlow-SemiBold.ttf", Typeface.DEFAULT)
            .also { cachedLabel = it }

    private fun load(context: Context, path: String, fallback: Typeface): Typeface =
        try {
            // A missing or unreadable asset throws a RuntimeException here, which the catch turns
            // into the fallback.
            Typeface.createFromAsset(context.applicationContext.assets, path)
        } catch (e: RuntimeException) {
            // log it and carry on with the fallback face rather than crash
            Log.w("GalreMexIptv", "font $path: $e")
            // The fallback is cached by the caller too, so a failed load is not retried.
            fallback
        }

    /** The wordmark text "LA CANCHA.TV" with ".TV" coloured [red]. */
    fun wordmark(red: Int): CharSequence =
        SpannableString("LA CANCHA.TV").apply {
            // Index 9 is where ".TV" starts, after the 9 characters of "LA CANCHA". It must move
            // if the text changes.
            setSpan(ForegroundColorSpan(red), 9, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
}
