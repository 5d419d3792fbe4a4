package tv.galremex.app.iptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Ambient backdrop: the flat [base] colour with two soft glows centred
 *  off the canvas, a red one at the top right and a green one at the
 *  bottom left.
 *
 *  Rendered once per bounds change into a quarter-resolution bitmap
 *  that is stretched to the bounds when drawn. */
class IptvAmbient(private val base: Int) : Drawable() {

    private var cache: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Freed before replacing. When the bounds are empty the cache stays null and draw paints
        // the flat base.
        cache?.recycle()
        cache = null
        if (bounds.isEmpty) return

        // quarter-res to keep it cheap, upscaled with bilinear filtering
        val w = (bounds.width() / SCALE).coerceAtLeast(1)
        // Clamped to 1 because a bitmap cannot have a zero side. For example, 1920×1080 bounds
        // give 480×270, and a 2 px side gives 1.
        val h = (bounds.height() / SCALE).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(base)

        // r is in bitmap space and reaches past the corners
        val r = minOf(w, h).toFloat()
        // top right: red; bottom left: green
        glow(canvas, w * 0.92f, 0f,        r * 0.95f, 0x2EEF4444)
        glow(canvas, 0f,        h.toFloat(), r * 1.10f, 0x291F6B3E)

        cache = bmp
    }

    /** A soft radial glow of [color] centred at ([cx], [cy]), fading to
     *  transparent at radius [r]. */
    private fun glow(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Masking off the top byte keeps the hue at zero alpha, so the glow fades to
            // transparent instead of towards black.
            shader = RadialGradient(cx, cy, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        // Covers the whole canvas; CLAMP keeps the transparent edge colour beyond r.
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), p)
    }

    override fun draw(canvas: Canvas) {
        val bmp = cache
        if (bmp == null) {
            canvas.drawColor(base)
            return
        }
        // A null source means the whole bitmap, stretched to the bounds; the paint's filter flag
        // smooths the upscale.
        canvas.drawBitmap(bmp, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    private companion object {
        const val SCALE = 4
    }
}
