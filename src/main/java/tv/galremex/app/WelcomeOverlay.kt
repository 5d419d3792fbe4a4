package tv.galremex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import tv.galremex.app.iptv.IptvQr

/**
 * The one-time welcome shown over the web page: the app's Telegram and Instagram (buttons on a
 * phone, QR codes on a TV, where those apps can't open), the IPTV news, and two ways to close it.
 */
class WelcomeOverlay(
    context: Context,
    private val tvMode: Boolean,
    /** Opens a link outside the app. */
    private val onOpen: (Uri) -> Unit,
    /** Called when the welcome is to be closed. */
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    private val account = context.getString(R.string.app_name)
    private val done = button(R.string.welcome_done, R.drawable.button_bg)
    private val later = button(R.string.welcome_later, R.drawable.welcome_text_btn)

    /** True while the focused control is one that closes the welcome. */
    val closeFocused: Boolean get() = done.isFocused || later.isFocused

    init {
        visibility = GONE
        setBackgroundColor(0xCC000000.toInt())
        // full-window click sink, so presses do not reach the web view underneath
        isClickable = true

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.welcome_card)
            val pad = dp(if (tvMode) 28 else 24)
            setPadding(pad, pad, pad, pad)
        }
        card.addView(text(R.string.welcome_title, if (tvMode) 26f else 22f, Color.WHITE, true), below(8))
        card.addView(
            text(if (tvMode) R.string.welcome_body_tv else R.string.welcome_body, if (tvMode) 17f else 15f,
                context.getColor(R.color.text_dim), false),
            below(if (tvMode) 14 else 20),
        )
        val telegram = Uri.parse("https://t.me/$account")
        val instagram = Uri.parse("https://instagram.com/$account")
        if (tvMode) {
            val row = LinearLayout(context).apply { gravity = Gravity.CENTER_HORIZONTAL }
            row.addView(qr(telegram, R.string.welcome_telegram, R.string.welcome_telegram_sub))
            row.addView(qr(instagram, R.string.welcome_instagram, R.string.welcome_instagram_tv_sub))
            card.addView(row, below(14))
        } else {
            card.addView(link(telegram, R.string.welcome_telegram, R.string.welcome_telegram_sub,
                R.drawable.welcome_btn_telegram), LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(12) })
            card.addView(link(instagram, R.string.welcome_instagram, R.string.welcome_instagram_sub,
                R.drawable.welcome_btn_instagram), LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(20) })
        }
        card.addView(
            text(if (tvMode) R.string.welcome_iptv_tv else R.string.welcome_iptv, if (tvMode) 16f else 14f,
                Color.WHITE, false),
            below(if (tvMode) 16 else 24),
        )
        // Side by side on a TV, so the card fits a 540 dp high screen.
        val closing = LinearLayout(context).apply {
            orientation = if (tvMode) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        closing.addView(done, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            if (tvMode) rightMargin = dp(16) else bottomMargin = dp(8)
        })
        closing.addView(later)
        card.addView(closing)

        val scroll = ScrollView(context).apply { isFillViewport = false }
        scroll.addView(card, FrameLayout.LayoutParams(dp(if (tvMode) 720 else 320), WRAP_CONTENT))
        addView(scroll, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /** Shows the welcome; on a TV the close button takes the focus, so one OK closes it. */
    fun show() {
        visibility = VISIBLE
        bringToFront()
        Log.i(TAG, "welcome shown (tv=$tvMode)")
        if (tvMode) done.requestFocus()
    }

    /** A phone's link button: the network's name over its line, opening [uri] outside. */
    private fun link(uri: Uri, name: Int, sub: Int, bg: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(bg)
        setPadding(dp(20), dp(10), dp(20), dp(10))
        isFocusable = true
        isClickable = true
        // The focused face is white, so its words turn dark there.
        val colors = onFace()
        addView(text(name, 17f, 0, true).apply { setTextColor(colors); isDuplicateParentStateEnabled = true })
        addView(text(sub, 13f, 0, false).apply { setTextColor(colors); isDuplicateParentStateEnabled = true })
        setOnClickListener { onOpen(uri) }
    }

    /** A TV's QR for [uri] on welcome_qr_bg, with the network's name and line under it. */
    private fun qr(uri: Uri, name: Int, sub: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(20), 0, dp(20), 0)
        val pad = dp(10)
        addView(ImageView(context).apply {
            setImageBitmap(qrBitmap(uri.toString()))
            setBackgroundResource(R.drawable.welcome_qr_bg)
            setPadding(pad, pad, pad, pad)
            contentDescription = uri.toString()
        }, LinearLayout.LayoutParams(dp(140), dp(140)).apply { bottomMargin = dp(8) })
        addView(text(name, 17f, Color.WHITE, true), below(2))
        addView(text(sub, 13f, context.getColor(R.color.text_dim), false),
            LinearLayout.LayoutParams(dp(240), WRAP_CONTENT))
    }

    private fun qrBitmap(text: String): Bitmap {
        val m = IptvQr.matrix(text)
        val scale = (dp(120) / m.width).coerceAtLeast(1)
        val size = m.width * scale
        return Bitmap.createBitmap(IptvQr.pixels(m, scale), size, size, Bitmap.Config.ARGB_8888)
    }

    private fun button(label: Int, bg: Int) = Button(context).apply {
        setText(label)
        isAllCaps = false
        setTextColor(if (bg == R.drawable.button_bg) onFace() else ColorStateList.valueOf(Color.WHITE))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tvMode) 19f else 16f)
        typeface = Typeface.DEFAULT_BOLD
        setBackgroundResource(bg)
        stateListAnimator = null
        minWidth = dp(if (tvMode) 220 else 180)
        minHeight = dp(if (tvMode) 56 else 48)
        setPadding(dp(24), 0, dp(24), 0)
        isFocusable = true
        // On TV the button must take focus in touch mode too, or requestFocus() in show()
        // would do nothing there.
        isFocusableInTouchMode = tvMode
        setOnClickListener { onClose() }
    }

    /** White words, dark on the white focused and pressed faces. */
    private fun onFace() = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
        intArrayOf(DARK, DARK, Color.WHITE),
    )

    // --- tiny layout helpers ----------------------------------------------------------------

    private fun text(res: Int, sp: Float, color: Int, bold: Boolean) = TextView(context).apply {
        setText(res)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.15f)
    }

    private fun below(margin: Int) =
        LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(margin) }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "GalreMexApp"
        private const val DARK = 0xFF0B0F14.toInt()
        private const val PREFS = "welcome"
        private const val K_SHOWN = "shown"

        /** True until the welcome has been shown on this install. */
        fun due(context: Context): Boolean =
            !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_SHOWN, false)

        /** Records that the welcome has been shown. */
        fun markShown(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_SHOWN, true).apply()
        }
    }
}
