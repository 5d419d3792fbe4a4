package tv.galremex.app.iptv

import android.content.res.ColorStateList
import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/** Once a real logo has loaded, hide the initials so they don't
 *  cover it and put the tile on the neutral logo colour. */
class CardImageListener(private val h: IptvActivity.CardHolder) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // On error or cancel nothing changes here, so the initials and the tile's own colour stay
        // as the fallback.
        h.initials.visibility = View.INVISIBLE
        h.logoBox.backgroundTintList =
            ColorStateList.valueOf(IptvActivity.LOGO_TILE)
    }
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {}
    override fun onStart(request: ImageRequest) {}
}
