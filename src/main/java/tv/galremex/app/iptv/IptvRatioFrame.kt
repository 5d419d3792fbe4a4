/*
 * Forces a 16:9 box by replacing the parent's height constraint with an exact one derived from the
 * offered width, then letting FrameLayout measure children.
 */
package tv.galremex.app.iptv

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Frame whose height is always 9/16 of the width it is given (16:9).
 */
class IptvRatioFrame @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Integer division truncates, so a width of 1000 gives 9000 / 16 = 562.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY),
        )
    }
}
