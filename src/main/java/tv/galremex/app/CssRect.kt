package tv.galremex.app

/** A rectangle in CSS pixels. */
data class CssRect(val left: Double, val top: Double, val width: Double, val height: Double) {
    /**
     * Derived on read, so they are not constructor properties and take no part in equals or copy.
     */
    val right: Double get() = left + width
    val bottom: Double get() = top + height
}
