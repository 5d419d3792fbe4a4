/*
 * Draws a time-driven intro animation on a custom view: a green pitch backdrop uncovered by a
 * radial wipe, a growing halfway line, a red arc with a tilting extruded L, and a row of letters
 * rising into place. setTime stores the scene time and invalidates, and onDraw samples IntroSpec
 * curves at that time to decide what each pass draws. layout, run from onSizeChanged, builds the
 * half-resolution pitch bitmap, the reveal gradients and the 1/8 and 1/16 silhouette buffers;
 * onDraw draws nothing until the pitch bitmap exists, and release drops all of them. Paints,
 * matrices and rects are shared across passes within a frame, and the bloom pass reuses the source
 * rect the shadow pass computed earlier in the same frame.
 */
package tv.galremex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.PathParser
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Procedural intro renderer: pitch backdrop with a radial reveal, the C arc and the tilted L of the mark
 * with a shadow and a bloom, and the staggered word reveal — all driven by the scene time.
 */
class IntroView(context: Context) : View(context) {

    /** scene time; invalidate on change. */
    private var time = 0f

    /**
     * Returns early when the time is unchanged, so repeated calls with the same value cause no
     * redraw.
     */
    fun setTime(ms: Float) {
        if (ms == time) return
        time = ms
        invalidate()
    }

    companion object {
        /**
         * Opaque fill under a partly transparent pitch, and the edge colour of every reveal
         * gradient, so the wipe blends into it.
         */
        val BG = Color.rgb(11, 13, 17)

        /** pitch light stops: center, mid, edge, corner */
        private val PITCH = intArrayOf(
            Color.rgb(31, 107, 62), Color.rgb(18, 74, 43),
            Color.rgb(10, 42, 24), Color.rgb(6, 23, 13)
        )
        /**
         * RED_0 and RED_1 are the gradient ends of the full-colour arc.
         */
        private val RED_0 = Color.rgb(255, 95, 82)
        private val RED_1 = Color.rgb(217, 27, 43)
        /**
         * Flat colour for the silhouette arc; the shadow keeps only its alpha, but the additive
         * bloom adds its colour.
         */
        private val RED_MID = Color.rgb(236, 61, 62)

        /**
         * Transparent white, used as gradient ends so fades change only alpha instead of darkening
         * toward black.
         */
        private const val CLEAR_WHITE = 0x00FFFFFF
        /**
         * Caps the number of extrusion slabs drawn behind the L in each pass.
         */
        private const val MAX_SLABS = 8

        /** white with alpha a (0..1) */
        private fun white(a: Float) = Color.argb((IntroSpec.clamp01(a) * 255).roundToInt(), 255, 255, 255)
        /**
         * Gradient ends of the letters in the TV row.
         */
        private val RED_TV_0 = Color.rgb(255, 95, 82)
        private val RED_TV_1 = Color.rgb(225, 29, 46)

        /** number of precomputed reveal gradients (one extra for the final step) */
        private const val REVEAL_STEPS = 96
    }

    /**
     * Paths are parsed once; the first LETTERS_LA entries of letters come from WORD_LA, the rest
     * from WORD_TV.
     */
    private val lPath = PathParser.createPathFromPathData(IntroGeometry.L_PATH)
    private val letters = Array(IntroSpec.LETTERS_LA + IntroSpec.LETTERS_TV) { i ->
        PathParser.createPathFromPathData(
            if (i < IntroSpec.LETTERS_LA) IntroGeometry.WORD_LA[i] else IntroGeometry.WORD_TV[i - IntroSpec.LETTERS_LA]
        )
    }
    // pivot of the L: center of its box
    private val pu = (IntroGeometry.L_BOX[0] + IntroGeometry.L_BOX[2]) / 2f
    private val pv = (IntroGeometry.L_BOX[1] + IntroGeometry.L_BOX[3]) / 2f

    // geometry in viewBox units
    private val rMid = 182f
    /**
     * Circle of radius rMid around the C centre; the stroke is centred on it, so the ring spans
     * rMid plus and minus half the stroke width.
     */
    private val cOval = RectF(
        IntroGeometry.C_CX - rMid, IntroGeometry.C_CY - rMid, rMid + IntroGeometry.C_CX, rMid + IntroGeometry.C_CY
    )
    /**
     * Android angles run clockwise and the sweep is negative, so the arc grows counterclockwise:
     * at progress 0.5 it spans -42° to -180°, and at 1 it reaches -318°.
     */
    private val cStart = -42f               // arc start angle, degrees
    private val cFull = 276f                // full arc sweep, degrees
    /**
     * Bounds of the mark in viewBox units: layer bounds for the real pass, fill rect for the atop
     * tints and the area of the silhouette that gets blitted.
     */
    private val crestBounds = RectF(200f, 230f, 830f, 800f)
    // highlight sweep direction: 20°
    private val sweepDx = cos(Math.toRadians(IntroSpec.SWEEP_ANGLE.toDouble())).toFloat()
    private val sweepDy = sin(Math.toRadians(IntroSpec.SWEEP_ANGLE.toDouble())).toFloat()
    /**
     * Fixed in viewBox units, so the red gradient does not move as the arc grows.
     */
    private val redShader = LinearGradient(
        339.0755f, 282f, (cos(Math.toRadians(42.0)).toFloat() * 230f + 569.0755f - 339.0755f) * 0.3f + 339.0755f, 742f,
        RED_0, RED_1, Shader.TileMode.CLAMP
    )
    /**
     * White at 0°, transparent by C_TIP_SPAN degrees; drawC rotates 0° onto the arc's moving end,
     * and since the gradient runs clockwise, back along the drawn arc, the glow trails the tip.
     */
    private val tipShader = SweepGradient(
        IntroGeometry.C_CX, IntroGeometry.C_CY,
        intArrayOf(Color.WHITE, CLEAR_WHITE, CLEAR_WHITE),
        floatArrayOf(0f, IntroSpec.C_TIP_SPAN / 360f, 1f)
    )
    /**
     * Lives in glyph path units, because TV letters are drawn after canvas.scale(ls).
     */
    private val tvShader = LinearGradient(1024.28f, 313.99f, 1079.5801f, 407f,
        RED_TV_0, RED_TV_1, Shader.TileMode.CLAMP)
    /**
     * Band 2·SWEEP_WIDTH wide across the pair centre along the sweep direction, peaking in the
     * middle; CLAMP with transparent ends leaves everything outside the band untouched when onDraw
     * shifts it.
     */
    private val bandShader = LinearGradient(
        IntroGeometry.PAIR_CX - sweepDx * IntroSpec.SWEEP_WIDTH, IntroGeometry.PAIR_CY - sweepDy * IntroSpec.SWEEP_WIDTH,
        IntroGeometry.PAIR_CX + sweepDx * IntroSpec.SWEEP_WIDTH, IntroGeometry.PAIR_CY + sweepDy * IntroSpec.SWEEP_WIDTH,
        intArrayOf(
            CLEAR_WHITE, white(IntroSpec.SWEEP_PEAK * 0.18f), white(IntroSpec.SWEEP_PEAK),
            white(IntroSpec.SWEEP_PEAK * 0.18f), CLEAR_WHITE,
        ),
        floatArrayOf(0f, 0.32f, 0.5f, 0.68f, 1f), Shader.TileMode.CLAMP
    )
    /**
     * White up to the band's middle, clear past 0.62; CLAMP keeps all area behind the moving band
     * white, so whatever the band has passed reads as lit.
     */
    private val litShader = LinearGradient(
        IntroGeometry.PAIR_CX - sweepDx * IntroSpec.SWEEP_WIDTH, IntroGeometry.PAIR_CY - sweepDy * IntroSpec.SWEEP_WIDTH,
        IntroGeometry.PAIR_CX + sweepDx * IntroSpec.SWEEP_WIDTH, IntroGeometry.PAIR_CY + sweepDy * IntroSpec.SWEEP_WIDTH,
        intArrayOf(Color.WHITE, Color.WHITE, CLEAR_WHITE, CLEAR_WHITE),
        floatArrayOf(0f, 0.5f, 0.62f, 1f), Shader.TileMode.CLAMP
    )

    /**
     * Shared by the halfway line, the spot, the L faces and the white letters, so every user sets
     * its own colour, alpha and shader.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Alpha is set per use: the pitch fade, then 255 for the bloom downsample.
     */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isDither = true }
    private val revealPaint = Paint().apply { isDither = true }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Butt caps keep the arc ends flat cuts; the stroke width is the ring thickness.
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT; strokeWidth = IntroGeometry.C_ROUT - IntroGeometry.C_RIN
        shader = redShader
    }
    private val arcFlatPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // shader-free twin for the silhouette pass
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT; strokeWidth = IntroGeometry.C_ROUT - IntroGeometry.C_RIN
        color = RED_MID
    }
    private val tipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT; strokeWidth = IntroGeometry.C_ROUT - IntroGeometry.C_RIN
        shader = tipShader
    }
    /**
     * CLEAR only punches through to what lies under it on the current target, which is why onDraw
     * opens a layer for the C whenever the knock-out can run.
     */
    private val knockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // clears the L's outline out of the C; width animates with the hairline
        style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    /**
     * SRC_ATOP paints only over pixels already in the layer, so the band tints the mark and never
     * the backdrop.
     */
    private val atopBand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = bandShader; xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val atopLit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = litShader; xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
    private val tvPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = tvShader
    }
    // tints the silhouette black at 35% alpha
    private val shadowPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        alpha = (255 * 0.35f).roundToInt()
    }
    /**
     * ADD brightens whatever lies under the bloom instead of covering it.
     */
    private val bloomPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    }
    /**
     * Holds the band translation and later the tip rotation within the same frame.
     */
    private val tmpMatrix = Matrix()  // reused every frame
    private val lMatrix = Matrix()
    private val lValues = FloatArray(9)
    private val silMatrix = Matrix()
    private val dst = RectF()
    private val full = RectF()
    /**
     * Bloom source rect in sil16 pixels, always half of silSrc.
     */
    private val src16 = Rect()   // the bloom's half-size source: the silhouette slice /2
    /**
     * unitScale is the viewBox-to-screen factor; pxUnit is screen px per viewBox unit of a
     * 1080-unit height, used for the stripe shift.
     */
    private var unitScale = 1f      // viewBox px → screen px
    private var pxUnit = 1f
    private val silSrc = Rect()
    /**
     * REVEAL_STEPS + 1 gradients, indexed by pitch progress; empty until layout and after release.
     */
    private var reveal = arrayOf<RadialGradient>()

    // layout-derived
    private var wordScale = 0f
    private var rowScale = 0f
    private var cap = 0f
    private var gap = 0f
    private var viewWidth = 0f
    private var stripeW = 0f
    private var viewHeight = 0f
    private var revealStart = 0f
    private var revealEnd = 0f

    // cached pitch bitmap, rebuilt on size change only
    private var pitch: Bitmap? = null
    private var pitchMargin = 0f   // extra right gutter for the stripes' horizontal shift

    // low-res silhouette of the mark, reused for the shadow and the bloom
    private var sil: Bitmap? = null
    private var silCanvas: Canvas? = null
    /**
     * sliceSize is a multiple of 16, so the 1/8 and 1/16 buffers get whole sizes and the 1/8 size
     * is even.
     */
    private var sliceSize = 0       // full-res extent of the silhouette slice, a multiple of 16
    private var sil16: Bitmap? = null
    private var sil16Canvas: Canvas? = null

    /**
     * Carries the app name as its description but stays hidden from accessibility services.
     */
    init {
        isClickable = false
        contentDescription = context.getString(R.string.app_name)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are skipped, leaving the caches unbuilt so onDraw keeps returning early.
        if (w > 0 && h > 0) layout(w, h)
    }

    /** Drops the cached bitmaps and reveal gradients; [layout] rebuilds them on the next size change. */
    fun release() {
        pitch?.recycle(); pitch = null
        sil?.recycle(); sil = null; silCanvas = null
        sil16?.recycle(); sil16 = null; sil16Canvas = null
        reveal = emptyArray()
    }

    /**
     * When statsEnabled is set, onDraw adds its own duration to these counters; they are never
     * reset here.
     */
    var statsEnabled = false
    var drawCount = 0
        private set
    var drawNanosSum = 0L
        private set
    var drawNanosMax = 0L
        private set

    /**
     * Passes run in order: backdrop, halfway line, shadow, mark, bloom, letters, and finally the
     * one-shot first-draw hook.
     */
    override fun onDraw(canvas: Canvas) {
        // Without a pitch bitmap, nothing is drawn, not even the background.
        val pitch = this.pitch ?: return
        val t0 = if (statsEnabled) SystemClock.elapsedRealtimeNanos() else 0L
        val t = time
        // fh is the mark height at row scale; markTop centres the mark, gap and cap block
        // vertically, and wordY is that block's bottom.
        val fh = rowScale * 460f
        val markTop = (viewHeight - (fh + gap + cap)) / 2f
        val wordY = markTop + fh + gap + cap
        // ride moves the mark between two states: at 0 it sits at the view centre at wordScale, at
        // 1 it is centred at markTop + fh/2 at rowScale.
        val ride = IntroSpec.rise.at(t)
        val scale = IntroSpec.lerp(wordScale, rowScale, ride)
        val cx = viewWidth / 2f
        val cy = IntroSpec.lerp(viewHeight / 2f, fh / 2f + markTop, ride)
        val pitchA = IntroSpec.pitch.at(t)

        // ---- pitch ----
        if (pitchA < 1f) canvas.drawColor(BG)
        // While pitchA is below 1, BG was painted underneath; the pitch fades in over it.
        if (pitchA > 0f) {
            bitmapPaint.alpha = (255 * pitchA).roundToInt()
            // Shifts the stripes horizontally; the bitmap is pitchMargin wider than the view, so
            // the shift never exposes its right edge.
            val px = pxUnit * IntroSpec.lerp(IntroSpec.STRIPES_FROM, IntroSpec.STRIPES_TO, IntroSpec.stripes.at(t))
            dst.set(px, 0f, viewWidth + px + pitchMargin, viewHeight)
            canvas.drawBitmap(pitch, null, dst, bitmapPaint)
            // radial reveal wipe over the pitch
            val rPush = IntroSpec.lerp(-revealStart, revealEnd, pitchA)
            // Picks the nearest precomputed gradient, e.g. pitchA 0.5 → index 48; from pitchA of
            // about 0.995, the index reaches 96 and the wipe is no longer drawn.
            val iRev = (pitchA * REVEAL_STEPS).roundToInt()
            if (rPush < revealEnd && iRev < REVEAL_STEPS && reveal.isNotEmpty()) {
                revealPaint.shader = reveal[iRev]
                canvas.drawRect(full, revealPaint)
            }
        }

        // ---- halfway line, with a gap around the word row ----
        val hfA = IntroSpec.halfway.at(t)
        // Vertical line under the C centre, growing downward to hfA·viewHeight and leaving a gap
        // of b above and below the middle of the word row.
        if (hfA > 0f) {
            val thick = scale * 12f
            val y0 = hfA * viewHeight
            val hy = wordY - cap / 2f
            val b = (cap / 2f + cap * 0.75f) * IntroSpec.lineGap.at(t)
            val x0 = cx + (IntroGeometry.C_CX - IntroGeometry.PAIR_CX) * scale
            fill.color = white(0.12f)
            // The upper segment stops at the growth front or at the gap, whichever comes first.
            val fRise = min(y0, hy - b)
            if (fRise > 0f) {
                val h = thick / 2f
                canvas.drawRect(x0 - h, 0f, x0 + h, fRise, fill)
            }
            val fFall = hy + b
            // The lower segment appears only once the growth front has passed below the gap.
            if (y0 > fFall) {
                val h = thick / 2f
                canvas.drawRect(x0 - h, fFall, x0 + h, y0, fill)
            }
        }

        // ---- C then L ----
        val cA = IntroSpec.cDraw.at(t)
        // Negative spot values are treated as no spot.
        val cP = max(0f, IntroSpec.spot.at(t))
        val lA = IntroSpec.lAlpha.at(t)
        // Tilt angle in degrees, lerped between the L rotation limits, then taken as cosine and
        // sine for setLMatrix.
        val rad = Math.toRadians(IntroSpec.lerp(IntroSpec.L_ROT_FROM, IntroSpec.L_ROT_TO, IntroSpec.lRot.at(t)).toDouble())
        val cs = cos(rad).toFloat()
        val sn = sin(rad).toFloat()
        val sc = IntroSpec.lerp(IntroSpec.L_SCALE_FROM, IntroSpec.L_SCALE_TO, IntroSpec.lScale.at(t))
        val slab = IntroSpec.hairline.at(t)
        val live = t > IntroSpec.sweep.t0
        val sweepP = IntroSpec.sweep.at(t)
        // Band offset along the sweep direction, from -340 to 420 viewBox units.
        val bandPx = IntroSpec.lerp(-340f, 420f, sweepP)
        val slabSteps: Int
        // extrusion depth of the L grows with its tilt
        val slabDepth = sc * IntroSpec.L_DEPTH * IntroSpec.clamp01(abs(sn) * 4)
        // One slab per 0.9 screen px of depth, capped at 8, none below half a pixel: depth 3 gives
        // ceil(3.33) = 4 slabs, depth 10 gives 8.
        val depth = slabDepth * scale
        slabSteps = if (depth > 0.5f) min(MAX_SLABS, ceil(depth / 0.9f).toInt()) else 0

        // All mark passes are skipped while the C, the spot and the L are all invisible.
        val useShadow = cA > 0f || cP > 0f || lA > 0f
        // Band and lit gradients share the same shift, so the white region always trails the band
        // exactly.
        if (live) { tmpMatrix.setTranslate(sweepDx * bandPx, sweepDy * bandPx); bandShader.setLocalMatrix(tmpMatrix); litShader.setLocalMatrix(tmpMatrix) }

        // ---- shadow pass: the mark rendered at 1/8 scale, blitted upscaled and offset downwards ----
        val baseX = (cx - sliceSize / 2f).roundToInt().toFloat() // pixel-snapped slice origin
        val baseY = (cy - sliceSize / 2f).roundToInt().toFloat()
        val sc8 = silCanvas; val s8 = sil
        // The matrix applies in reverse order: a point minus the pair centre, times scale, plus
        // (ox, oy), divided by 8, so the pair centre lands at (ox/8, oy/8).
        if (useShadow && sc8 != null && s8 != null) {
            // The buffer is cleared each frame, because the silhouette is redrawn from scratch.
            s8.eraseColor(0)
            silMatrix.setScale(0.125f, 0.125f)
            val ox = cx - baseX
            val oy = cy - baseY
            silMatrix.preTranslate(ox, oy)
            silMatrix.preScale(scale, scale)
            silMatrix.preTranslate(-IntroGeometry.PAIR_CX, -IntroGeometry.PAIR_CY)
            sc8.setMatrix(silMatrix)
            // flat = true uses the shader-free arc, with no tip glow and no band, since only
            // coverage and a flat colour are needed.
            drawC(sc8, cA, cP, lA, slab, cs, sn, sc, flat = true, band = false)
            drawL(sc8, lA, cs, sn, sc, slabDepth, slabSteps, lit = false, flat = true)
            // blit only the crest region of the silhouette, padded and aligned to even pixels
            val size = s8.width
            // Crest bounds in silhouette pixels, padded by 2 before and 4 after and clamped; left
            // and top round down to even, right and bottom round up to even (7 → 6, 37 → 38), so
            // halving for the bloom stays exact.
            silSrc.set(
                (((scale * (crestBounds.left - IntroGeometry.PAIR_CX) + ox) / 8f).toInt() - 2).coerceIn(0, size) and 1.inv(),
                (((oy + scale * (crestBounds.top - IntroGeometry.PAIR_CY)) / 8f).toInt() - 2).coerceIn(0, size) and 1.inv(),
                ((((ox + scale * (crestBounds.right - IntroGeometry.PAIR_CX)) / 8f).toInt() + 4).coerceIn(0, size) + 1) and 1.inv(),
                ((((oy + (crestBounds.bottom - IntroGeometry.PAIR_CY) * scale) / 8f).toInt() + 4).coerceIn(0, size) + 1) and 1.inv()
            )
            if (silSrc.right > size) silSrc.right = size and 1.inv()
            if (silSrc.bottom > size) silSrc.bottom = size and 1.inv()
            // The shadow sits 10 viewBox units below the mark.
            val drop = scale * 10f
            // Maps the slice back to screen by multiplying by 8 from the snapped origin.
            dst.set(baseX + silSrc.left * 8f, baseY + silSrc.top * 8f + drop,
                baseX + silSrc.right * 8f, baseY + silSrc.bottom * 8f + drop)
            canvas.drawBitmap(s8, silSrc, dst, shadowPaint)
        }
        // ---- real mark ----
        if (useShadow) {
            canvas.save()
            canvas.translate(cx, cy)
            canvas.scale(scale, scale)
            canvas.translate(-IntroGeometry.PAIR_CX, -IntroGeometry.PAIR_CY)
            // The band shows only while the sweep is running; once it finishes, drawL switches the
            // L's front face to white.
            val banding = live && sweepP < 1f
            // The layer confines the CLEAR knock-out and the SRC_ATOP band to the C; without it
            // they would cut into or tint the pitch below.
            val cSave = (slab > 0f && lA > 0f) || banding
            if (cSave) canvas.saveLayer(crestBounds, null)
            drawC(canvas, cA, cP, lA, slab, cs, sn, sc, flat = false, band = banding)
            if (cSave) canvas.restore()
            // A separate layer makes the lit and band tints cover only the L's pixels.
            val lSave = lA > 0f && banding
            if (lSave) canvas.saveLayer(crestBounds, null)
            drawL(canvas, lA, cs, sn, sc, slabDepth, slabSteps, lit = live, flat = false)
            if (lSave) {
                // Lit first, then the band over it, so the band's peak stays visible on the white
                // area.
                canvas.drawRect(crestBounds, atopLit)
                canvas.drawRect(crestBounds, atopBand)
                canvas.restore()
            }
            canvas.restore()
        }
        // ---- bloom: the silhouette downsampled once more, added on top ----
        val b4 = IntroSpec.bloom.at(t)
        // Bloom also requires the silhouette from this frame; it reuses silSrc as set by the
        // shadow pass, under the same useShadow and buffer conditions.
        val s16 = sil16; val sc16 = sil16Canvas
        if (b4 > 0.002f && useShadow && s8 != null && s16 != null && sc16 != null) {
            // Filtered downsample of the whole 1/8 buffer into the 1/16 buffer.
            s16.eraseColor(0)
            dst.set(0f, 0f, s16.width.toFloat(), s16.height.toFloat())
            bitmapPaint.alpha = 255
            sc16.drawBitmap(s8, null, dst, bitmapPaint)
            // Same screen area as the shadow, without the drop.
            dst.set(baseX + silSrc.left * 8f, baseY + silSrc.top * 8f, baseX + silSrc.right * 8f,
                baseY + silSrc.bottom * 8f)
            src16.set(silSrc.left / 2, silSrc.top / 2, silSrc.right / 2, silSrc.bottom / 2)
            // Adds the blurrier 1/16 image at b4 and the sharper 1/8 image at 0.6·b4.
            bloomPaint.alpha = (b4 * 255).roundToInt()
            canvas.drawBitmap(s16, src16, dst, bloomPaint)
            bloomPaint.alpha = (b4 * 0.6f * 255).roundToInt()
            canvas.drawBitmap(s8, silSrc, dst, bloomPaint)
        }

        // ---- word + TV reveal: staggered letters rising into place ----
        if (t >= IntroSpec.word.t0) {
            // gapU is the horizontal offset per letter from the centre of the row; letter i shifts
            // by (i − mid)·gapU, e.g. with 7 letters, mid is 3 and the first letter moves by
            // −3·gapU.
            val ls = cap / IntroGeometry.WM_CAP // letter scale: viewBox units per glyph px
            val gapU = IntroSpec.lerp(IntroSpec.TRACKING_FROM, IntroSpec.TRACKING_TO, IntroSpec.tracking.at(t)) * cap
            val mid = (letters.size - 1) / 2f
            canvas.save()
            // The clip runs from 1.2 cap above wordY to 0.07 cap below it, hiding letters while
            // they still sit lower during their rise.
            canvas.clipRect(0f, wordY - cap * 1.2f, viewWidth, wordY - 1.2f * cap + cap * 1.27f)
            fill.color = Color.WHITE
            for (i in letters.indices) {
                val isTv = i >= IntroSpec.LETTERS_LA
                val row = if (isTv) IntroSpec.tv else IntroSpec.word
                // The stagger index restarts at 0 for the TV row.
                val si = if (isTv) i - IntroSpec.LETTERS_LA else i
                val stg = si * row.stagger
                // fade is linear progress and gates visibility; sz is the eased progress that
                // drives the lift, which is a full WORD_RISE·cap at 0 and none at 1.
                val fade = row.linear(t, stg)
                if (fade <= 0f) continue
                val sz = row.at(t, stg)
                val lift = (1 - sz) * IntroSpec.WORD_RISE * cap
                val mx = (i - mid) * gapU
                val p = if (isTv) tvPaint else fill
                // Alpha saturates once fade reaches about 0.385 (1/2.6).
                p.alpha = (255 * IntroSpec.clamp01(fade * 2.6f)).roundToInt()
                canvas.save()
                // Centres the glyph span WM_X0..WM_X1 on cx and puts glyph baseline WM_BASE on
                // wordY.
                canvas.translate(
                    cx - (IntroGeometry.WM_X0 + IntroGeometry.WM_X1) / 2f * ls + mx,
                    wordY - IntroGeometry.WM_BASE * ls + lift,
                )
                canvas.scale(ls, ls)
                canvas.drawPath(letters[i], p)
                canvas.restore()
            }
            canvas.restore()
            // fill was set opaque white above; this restores its alpha after the per-letter fades.
            fill.alpha = 255
        }
        // The draw time is measured from the start of onDraw to here, excluding the first-draw
        // hook.
        if (statsEnabled) {
            val dt = SystemClock.elapsedRealtimeNanos() - t0
            drawCount += 1; drawNanosSum += dt
            if (dt > drawNanosMax) drawNanosMax = dt
        }
        // one shot: cleared before it is invoked
        onFirstDraw?.let { onFirstDraw = null; it.invoke() }
    }

    /** first-draw hook — one-shot, nulled before the call */
    var onFirstDraw: (() -> Unit)? = null

    /**
     * cp is arc progress, sp the spot scale, la the L alpha and hl the hairline width factor; the
     * L knock-out uses the same tilt and scale as drawL, so the cut follows the L's outline.
     */
    private fun drawC(c: Canvas, cp: Float, sp: Float, la: Float, hl: Float,
                      cs: Float, sn: Float, s: Float, flat: Boolean, band: Boolean) {
        if (cp > 0f) {
            // Negative sweep grows the arc counterclockwise from cStart.
            val sweep = -cFull * cp
            c.drawArc(cOval, cStart, sweep, false, if (flat) arcFlatPaint else arcPaint)
            // highlight at the growing tip, fading out over the last 18% of the arc
            val ff = (1 - IntroSpec.clamp01((cp - 0.82f) / 0.18f)) * IntroSpec.C_TIP_PEAK
            // The tip glow fades over the last 18% of progress: at cp 0.91, it is (1 −
            // 0.5)·C_TIP_PEAK.
            if (!flat && ff > 0.005f) {
                // Rotates the gradient's 0° onto the current arc end.
                tmpMatrix.setRotate(cStart + sweep, IntroGeometry.C_CX, IntroGeometry.C_CY)
                tipShader.setLocalMatrix(tmpMatrix)
                tipPaint.alpha = (ff * 255).roundToInt()
                c.drawArc(cOval, cStart, sweep, false, tipPaint)
            }
        }
        if (sp > 0f) {
            fill.shader = null
            fill.color = Color.WHITE
            c.drawCircle(IntroGeometry.C_CX, IntroGeometry.C_CY, IntroGeometry.SPOT_R * sp, fill)
        }
        // Runs only when the L is visible, matching onDraw's layer condition for the real pass.
        if (hl > 0f && la > 0f) {
            setLMatrix(0f, cs, sn, s)
            c.save(); c.concat(lMatrix)
            knockPaint.strokeWidth = IntroGeometry.KNOCK * hl
            c.drawPath(lPath, knockPaint)
            c.restore()
        }
        // Drawn last, so SRC_ATOP finds the finished C in the layer.
        if (band) c.drawRect(crestBounds, atopBand)
    }

    /**
     * Slabs are drawn from back to front, each pushed deeper along z; the front face goes last at
     * z = 0.
     */
    private fun drawL(c: Canvas, la: Float, cs: Float, sn: Float, s: Float, depth: Float, slabs: Int, lit: Boolean, flat: Boolean) {
        // An invisible L also skips its slabs.
        if (la <= 0f) return
        val alpha = (la * 255).roundToInt()
        fill.shader = null
        for (i in slabs downTo 1) { // farthest → nearest
            val t = i.toFloat() / slabs
            // Farther slabs are darker: with 4 slabs and |sn| = 0.5, the back slab is 0.42 · 0.875
            // · 255 ≈ 94; small green and blue offsets give a cool tint.
            val v = (IntroSpec.lerp(0.62f, 0.42f, t) * (abs(sn) * 0.25f + 0.75f) * 255).roundToInt()
            fill.color = Color.argb(alpha, v, min(255, v + 2), min(255, v + 6))
            setLMatrix(t * depth, cs, sn, s)
            c.save(); c.concat(lMatrix)
            c.drawPath(lPath, fill)
            c.restore()
        }
        // Front-face grey varies with cos² of the tilt via the shade gain and base; in the real
        // pass, once the sweep is done, it becomes white.
        val top = (255 * (IntroSpec.L_SHADE_GAIN * cs * cs + IntroSpec.L_SHADE_BASE)).roundToInt()
        // front face turns pure white once the sweep has passed
        fill.color = if (lit && !flat && IntroSpec.sweep.at(time) >= 1f) Color.argb(alpha, 255, 255, 255)
            else Color.argb(alpha, top, min(255, top + 1), min(255, top + 3))
        setLMatrix(0f, cs, sn, s)
        c.save(); c.concat(lMatrix)
        c.drawPath(lPath, fill)
        c.restore()
    }

    /** Perspective transform of the L rotated about its vertical axis through (pu, pv), pushed back by z. */
    private fun setLMatrix(z: Float, cs: Float, sn: Float, s: Float) {
        // With z = 0, cs = 1 and sn = 0, the matrix reduces to a translation by (pu, pv); after
        // preScale and preTranslate, the L is simply scaled by s about its pivot.
        val pz = 1656f + z * cs
        lValues[0] = (1656f * cs - pu * sn) / pz; lValues[1] = 0f; lValues[2] = (z * 1656f * sn + pu * pz) / pz
        lValues[3] = -pv * sn / pz; lValues[4] = 1656f / pz; lValues[5] = pv
        lValues[6] = -sn / pz; lValues[7] = 0f; lValues[8] = 1f
        lMatrix.setValues(lValues)
        lMatrix.preScale(s, s)
        lMatrix.preTranslate(-pu, -pv)
    }

    /**
     * Consumes every touch, so nothing beneath the view receives them.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    /**
     * All sizes derive from fit: a 1080×2340 portrait view gets min(1, 1.25) = 1 and pxUnit =
     * 2340/1080 ≈ 2.17, while a 1920×1080 landscape view gets 1 and 1.
     */
    private fun layout(vw: Int, vh: Int) {
        viewWidth = vw.toFloat(); viewHeight = vh.toFloat()
        val portrait = vw < vh

        val vbW = if (portrait) 1080f else 1920f        // landscape 16:9 viewBox vs portrait
        val vbH = if (portrait) 2340f else 1080f
        // portrait fits against 80% of the reference height
        val fit = min(viewWidth / vbW, if (portrait) viewHeight / (vbH * 0.8f) else viewHeight / vbH)
        unitScale = fit
        pxUnit = vbH * fit / 1080f
        wordScale = (if (portrait) 1.06f else 0.8f) * fit
        rowScale = (if (portrait) 0.9f else 0.64f) * fit
        cap = (if (portrait) 80f else 58f) * fit
        gap = (if (portrait) 104f else 76f) * fit
        stripeW = (if (portrait) 170f else 150f) * fit
        // Radius of the pitch light gradient.
        val reach = (if (portrait) 0.5f else 0.4f) * max(viewWidth, viewHeight)
        // light center: halfway between the view center and the risen mark center, lifted by the mark size
        val markTop = (viewHeight - (460f * rowScale + gap + cap)) / 2f
        val cx = viewWidth / 2f
        val cy = (viewHeight / 2f + markTop + 230f * rowScale) / 2f - (wordScale + rowScale) * 81.92f / 2f

        // pitch light cached at half resolution: rebuilt only on size change
        pitchMargin = ceil(abs(IntroSpec.STRIPES_FROM) * pxUnit) + 2f
        // The old bitmap is recycled before the replacement is built.
        pitch?.recycle()
        // Half resolution in each axis; the canvas scale below lets drawing use full-size
        // coordinates.
        val pw = ceil((viewWidth + pitchMargin) / 2f).toInt()
        val ph = ceil(viewHeight / 2f).toInt()
        val bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            scale(pw / (viewWidth + pitchMargin), ph / viewHeight)
            drawRect(0f, 0f, viewWidth + pitchMargin, viewHeight, Paint().apply {
                isDither = true
                shader = RadialGradient(
                    cx, cy, reach,
                    PITCH, floatArrayOf(0f, 0.45f, 0.8f, 1f), Shader.TileMode.CLAMP
                )
            })
            val overlay = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = white(0.03f)
            }
            // stripes of width stripeW every 2·stripeW, aligned to the light center
            var x = cx - ceil(cx / stripeW / 2f + 2f) * 2f * stripeW
            // The first stripe starts a whole number of periods left of cx, so one stripe edge
            // sits exactly on the light centre; the loop covers the margin too.
            while (x < pitchMargin + viewWidth + stripeW) {
                // Stripe edges are rounded to whole pixels before drawing.
                val sx = x.roundToInt().toFloat()
                drawRect(sx, 0f, sx + stripeW.roundToInt(), viewHeight, overlay)
                x += 2f * stripeW
            }
        }
        pitch = bmp
        full.set(0f, 0f, viewWidth, viewHeight)

        // reveal gradients: transparent center growing out to the view corners
        revealEnd = hypot(viewWidth, viewHeight) / 2f + 40f * unitScale
        revealStart = revealEnd * 0.55f
        // Each step has a transparent centre out to rp and opaque BG at cr = revealStart + rp:
        // step 0 gives cr = 1 and a fully opaque cover; the last step has its transparent part
        // reaching past the half diagonal.
        reveal = Array(REVEAL_STEPS + 1) {
            val rp = IntroSpec.lerp(-revealStart, revealEnd, it / REVEAL_STEPS.toFloat())
            val cr = max(1f, revealStart + rp)
            RadialGradient(
                cx, cy, cr,
                intArrayOf(0xFFFFFF and BG, BG), floatArrayOf(IntroSpec.clamp01(rp / cr), 1f), Shader.TileMode.CLAMP
            )
        }

        // silhouette buffers: 1/8 and 1/16 of the slice, which is rounded up to a multiple of 16
        sliceSize = ceil(wordScale * 1.35f * 840f / 16f).toInt() * 16
        sil?.recycle(); sil16?.recycle()
        // For example, wordScale 0.8 gives ceil(907.2/16)·16 = 912, so the buffers are 114 and 57
        // pixels square.
        val d8 = sliceSize / 8
        sil = Bitmap.createBitmap(d8, d8, Bitmap.Config.ARGB_8888).also { silCanvas = Canvas(it) }
        val d16 = sliceSize / 16
        sil16 = Bitmap.createBitmap(d16, d16, Bitmap.Config.ARGB_8888).also { sil16Canvas = Canvas(it) }
    }
}
