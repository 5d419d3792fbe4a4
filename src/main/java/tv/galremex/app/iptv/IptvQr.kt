package tv.galremex.app.iptv

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Generate a QR code with ZXing's `QRCodeWriter`: a 4-module margin, error
 * correction level M, UTF-8 text.
 */
object IptvQr {

    /** A square bit matrix for [text]. */
    fun matrix(text: String): BitMatrix =
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.MARGIN to 4,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )

    /**
     * Render to an ARGB pixel buffer, [scale] pixels per module.
     */
    fun pixels(m: BitMatrix, scale: Int, dark: Int = 0xFF05060B.toInt(), light: Int = 0xFFFFFFFF.toInt()): IntArray {
        // A size of 0 was passed to encode, so the matrix is its minimum size, margin included,
        // and square. For example, 33 modules at scale 8 give 264×264 pixels.
        val size = m.width * scale
        val out = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // Integer division maps each pixel to its module, so each module becomes a
                // scale×scale block.
                out[row + x] = if (m[x / scale, y / scale]) dark else light
            }
        }
        return out
    }
}
