/*
 * Turns the page probe's JSON into a TvProbe and works out where to tap on screen so the touch
 * lands on the visible middle of the player. parse builds rects through rect and finite, which
 * drop anything that is not four finite numbers, and tapPoint clips the player rect to the
 * viewport before scaling.
 */
package tv.galremex.app

import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** calculo del punto de toque y parseo de la prueba */
object TvTapMath {

    /**
     * punto tap para el player
     */
    fun tapPoint(rect: CssRect, viewport: CssRect, viewW: Int, viewH: Int): Pair<Float, Float>? {
        if (viewW <= 0 || viewH <= 0 || viewport.width <= 0 || viewport.height <= 0) return null
        if (!finite(rect) || !finite(viewport)) return null

        // area real donde el player aparece
        val left = max(rect.left, viewport.left)
        val top = max(rect.top, viewport.top)
        val right = min(rect.right, viewport.right)
        val bottom = min(rect.bottom, viewport.bottom)
        if (right - left < 1 || bottom - top < 1) return null   //video esta por alla

        // factor de escala de css px a px de la vista.
        val scaleX = viewW / viewport.width
        // Example: viewport 400x300 css px in a 1200x900 view gives scale 3; a visible player
        // spanning 100 to 300 has centre 200, so the tap lands at x 600.
        val scaleY = viewH / viewport.height

        val cx = ((left + right) / 2 - viewport.left) * scaleX
        val cy = ((top + bottom) / 2 - viewport.top) * scaleY
        return cx.coerceIn(0.0, viewW - 1.0).toFloat() to
               cy.coerceIn(0.0, viewH - 1.0).toFloat()
    }

    /** parseo del json de la prueba */
    fun parse(json: String?, at: Long): TvProbe? {
        if (json.isNullOrBlank() || json == "null") return null
        return try {
            val o = JSONObject(json)
            // loadedAgo is kept only when finite and not negative; playing is true only when m is
            // exactly 1.
            TvProbe(
                player = o.optString("p", ""),
                stream = o.optString("k", ""),
                rect = rect(o.optJSONArray("r")),
                viewport = rect(o.optJSONArray("v")),
                at = at,
                loadedAgo = o.optDouble("l", Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() && it >= 0 }?.toLong(),
                playing = o.optInt("m", 0) == 1,
            )
        } catch (_: Exception) {
            // Malformed JSON gives null instead of throwing.
            null
        }
    }

    private fun rect(a: JSONArray?): CssRect? {
        // Missing entries become NaN, so finite rejects them below.
        if (a == null || a.length() != 4) return null
        val r = CssRect(
            a.optDouble(0, Double.NaN), a.optDouble(1, Double.NaN),
            a.optDouble(2, Double.NaN), a.optDouble(3, Double.NaN),
        )
        return r.takeIf { finite(it) }
    }

    private fun finite(r: CssRect) =
        !r.left.isInfinite() && !r.left.isNaN() && !r.top.isInfinite() && !r.top.isNaN() &&
            !r.width.isInfinite() && !r.width.isNaN() && !r.height.isInfinite() && !r.height.isNaN()
}
