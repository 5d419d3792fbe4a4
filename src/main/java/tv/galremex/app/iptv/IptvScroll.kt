package tv.galremex.app.iptv

/**
 * How far to scroll so a child spanning [left]..[right] sits at least [margin]
 * inside a viewport [width] wide; 0 when it already does, negative to scroll
 * back. The margin shrinks for a child too wide to keep it on both sides.
 */
fun edgeScroll(left: Int, right: Int, width: Int, margin: Int): Int {
    // room is half the free space. For example, width 100, child 80 and margin 20 give room 10 and
    // inset 10.
    val room = ((width - (right - left)) / 2).coerceAtLeast(0)
    val inset = margin.coerceAtMost(room)
    return when {
        // The left edge is checked first, so a child wider than the viewport aligns its left side.
        left < inset -> left - inset
        right > width - inset -> right - (width - inset)
        else -> 0
    }
}
