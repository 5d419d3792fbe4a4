/*
 * Plays the session's channel list full screen in an ExoPlayer and switches channels on remote
 * keys, controller buttons and the next and previous commands. onStart builds the player and hands
 * the PlayerView a ZapPlayer wrapper, so the controller's next and previous buttons end up in zap,
 * as do channel keys and D-pad up and down. zap moves index, stops playback and posts start, which
 * loads the channel at index through mediaSource. The listener reacts to playback state: it shows
 * the time bar only for non-live media of known length, and on errors it tries one re-seek to the
 * live window or one HLS retry before showing a message. index, forcedHls, typedUrl and
 * retriedLiveWindow are shared across these paths, and onStop releases the player, so start does
 * nothing until onStart runs again.
 */
package tv.galremex.app.iptv

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import tv.galremex.app.R

/**
 * Fullscreen Media3 player that zaps through the session's channel list with
 * channel/D-pad keys and the controller's next/previous buttons. Time controls
 * are hidden for live streams and streams of unknown duration.
 */
class IptvPlayerActivity : Activity() {

    /**
     * Created in onStart and released and nulled in onStop; start, togglePause and the error
     * handler return early while it is null.
     */
    private var player: ExoPlayer? = null
    private lateinit var view: PlayerView
    private lateinit var overlay: View
    private lateinit var overlayNumber: TextView
    private lateinit var overlayName: TextView
    private lateinit var overlayGroup: TextView
    private lateinit var errorText: TextView
    /**
     * Created in addActions even when the controller row is missing. On phones pauseButton is
     * created but not added to the row.
     */
    private var pauseButton: TextView? = null
    private var muteButton: TextView? = null
    private var favButton: TextView? = null
    private lateinit var store: IptvStore

    /**
     * Position of the shown channel in channels; read from IptvSession.index in onCreate and
     * written back by start.
     */
    private var index = 0
    private var isTv = false
    /**
     * Lets a behind-live-window error re-seek only once per load; start and STATE_READY clear it,
     * so a later drift can retry again.
     */
    private var retriedLiveWindow = false
    /**
     * Set by the HLS retry in onPlayerError so the rebuilt source is typed as m3u8; zap clears it
     * so the next channel is typed by its URL again.
     */
    private var forcedHls = false
    /**
     * True when mediaSource fixed a MIME type, either from the URL's extension or because
     * forcedHls was set. The HLS retry therefore sets it too, so a second format error goes to the
     * error message.
     */
    private var typedUrl = false
    /**
     * Kept in the activity rather than the player, so a player rebuilt in onStart starts with the
     * same volume.
     */
    private var muted = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both runnables are fields so removeCallbacks can cancel the exact instance that was posted.
     */
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    private val startCurrent = Runnable { start() }

    // Keys whose Down was handled in dispatchKeyEvent; their Up is swallowed too.
    private val consumedKeys = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity needs at least one channel; with an empty list it closes before any view or
        // store is set up.
        if (IptvSession.channels.isEmpty()) { finish(); return }
        store = IptvStore(this)
        isTv = isTvDevice(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.iptv_player)
        view = findViewById(R.id.iptv_player_view)
        overlay = findViewById(R.id.iptv_overlay)
        overlayNumber = findViewById(R.id.iptv_overlay_number)
        overlayName = findViewById(R.id.iptv_overlay_name)
        overlayGroup = findViewById(R.id.iptv_overlay_group)
        errorText = findViewById(R.id.iptv_error)
        index = IptvSession.index
        overlayNumber.typeface = IptvFonts.display(this)
        overlayName.typeface = IptvFonts.label(this)
        overlayGroup.typeface = IptvFonts.label(this)
        errorText.typeface = IptvFonts.label(this)
        view.setShowFastForwardButton(false)
        view.setShowRewindButton(false)
        // Phones: next/previous arrows sit at the centre of the controller. TV
        // zaps with the remote's keys instead.
        view.setShowNextButton(!isTv)
        view.setShowPreviousButton(!isTv)
        // The controller hides 4000 ms after it is shown. Auto-show is off, so it appears only
        // through showController calls or the view's own touch handling.
        view.setControllerShowTimeoutMs(4000)
        view.setControllerAutoShow(false)
        // Needs view to be assigned and inflated, because it looks up the controller's button row
        // inside it.
        addActions()
        if (!isTv) {
            // Phones: inset the channel bar from the corner.
            val lp = overlay.layoutParams as FrameLayout.LayoutParams
            lp.marginStart = dp(16)
            lp.topMargin = dp(16)
        }
    }

    override fun onStart() {
        super.onStart()
        // Checked again because the session list may have been emptied while the activity was
        // stopped.
        if (IptvSession.channels.isEmpty()) { finish(); return }
        immersive()
        val exo = ExoPlayer.Builder(this)
            // Let the player manage audio focus.
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        exo.addListener(listener)
        // Re-applies the mute state kept across stop and start to the new player.
        exo.volume = if (muted) 0f else 1f
        player = exo
        // The listener sits on the real player, but the view gets the wrapper, so its next and
        // previous buttons call zap.
        view.player = ZapPlayer(exo)
        // Starts hidden; onPlaybackStateChanged shows it once the media is READY and is neither
        // live nor of unknown duration.
        setTimeBarVisible(false)
        start()
        showOverlay()
    }

    override fun onStop() {
        // Drops a pending zap so it cannot call start after the player is released.
        handler.removeCallbacks(startCurrent)
        player?.release()
        player = null
        // The isInitialized check covers the case where onCreate returned before view was
        // assigned.
        if (::view.isInitialized) view.player = null
        super.onStop()
    }

    /** The channel list currently open. */
    private val channels: List<Channel> get() = IptvSession.channels

    /**
     * Loads the channel at index. It also saves that index to the session and the URL to the store
     * as the last channel, then clears the retry flag and the error text. An out-of-range index
     * does nothing.
     */
    private fun start() {
        val p = player ?: return
        val ch = channels.getOrNull(index) ?: return
        IptvSession.index = index
        store.lastChannelUrl = ch.url
        retriedLiveWindow = false
        errorText.visibility = View.GONE
        setTimeBarVisible(false)
        // Replaces any previous source; prepare and playWhenReady then start the load.
        p.setMediaSource(mediaSource(ch, forcedHls))
        p.prepare()
        p.playWhenReady = true
        Log.i(TAG, "play #${index + 1} ${ch.name} ${ch.url}")
    }

    /**
     * Types the URL by its path only, lowercased, with the query excluded. For example, a path of
     * /live/Stream.M3U8?token=1 parses to /live/stream.m3u8 and gets the m3u8 type. A path ending
     * in .mpd gets the DASH type, and anything else is left for ExoPlayer to detect.
     */
    private fun mediaSource(ch: Channel, forceHls: Boolean): MediaSource {
        // A new factory is built for each channel, so each channel's user agent and Referer apply
        // only to its own requests; BROWSER_UA is used when the channel has none.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ch.userAgent ?: BROWSER_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12000)
            .setReadTimeoutMs(15000)
        // A Referer header is sent only when the channel defines one.
        ch.referrer?.let { http.setDefaultRequestProperties(mapOf("Referer" to it)) }
        val path = Uri.parse(ch.url).path.orEmpty().lowercase()
        val confirmedMime = if (forceHls) MimeTypes.APPLICATION_M3U8 else when {
            path.endsWith(".m3u8") || path.endsWith(".m3u") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null  // json, api endpoints, extensionless: let ExoPlayer probe
        }
        // This side effect is what onPlayerError checks to decide whether an HLS retry is allowed.
        typedUrl = confirmedMime != null
        val item = MediaItem.Builder()
            .setUri(ch.url)
            .apply { confirmedMime?.let { setMimeType(it) } }
            .build()
        return DefaultMediaSourceFactory(http).createMediaSource(item)
    }

    /**
     * Wraps around the list: Kotlin's mod takes the sign of the divisor, so with 10 channels,
     * index 0 and delta -1 give 9, and index 9 with delta 1 gives 0.
     */
    private fun zap(delta: Int) {
        if (channels.isEmpty()) return
        index = (index + delta).mod(channels.size)
        forcedHls = false
        showOverlay()
        errorText.visibility = View.GONE
        // Stops the old channel at once, instead of letting it play while the delayed start is
        // pending.
        player?.apply { stop(); clearMediaItems() }
        // Pressing the key again within 350 ms cancels and re-posts the delay, so only the channel
        // reached last is loaded.
        handler.removeCallbacks(startCurrent)
        handler.postDelayed(startCurrent, 350)
    }

    // region controller actions
    private fun addActions() {
        // Nullable because the controller layout might not contain this id; the pills are then
        // built but never shown.
        val row = view.findViewById<ViewGroup?>(androidx.media3.ui.R.id.exo_basic_controls)
        pauseButton = actionPill { togglePause() }
        muteButton = actionPill { toggleMute() }
        favButton = actionPill { toggleFavorite() }
        if (row == null) {
            Log.w(TAG, "no exo_basic_controls: controller actions not added")
            return
        }
        // On TV a pause pill replaces the built-in play/pause button, which is hidden below;
        // phones keep the built-in button and get only mute and favourite.
        val actions = if (isTv) listOf(pauseButton!!, muteButton!!, favButton!!)
        else listOf(muteButton!!, favButton!!)
        actions.forEachIndexed { i, b ->
            b.id = View.generateViewId()
            // Inserting at i puts the pills, in list order, ahead of the row's existing children.
            row.addView(b, i, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginEnd = dp(8)
            })
        }
        // Chain left/right focus across the pills; the first one's left points at itself.
        actions.forEachIndexed { i, b ->
            val prev = actions.getOrNull(i - 1) ?: b
            b.nextFocusLeftId = prev.id
            (actions.getOrNull(i + 1))?.let { b.nextFocusRightId = it.id }
        }
        if (isTv) {
            view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.visibility = View.GONE
        }
        // Sets the initial icons and labels; the updates return early for pills that are null.
        updatePauseButton()
        updateMuteButton()
        updateFavoriteButton()
    }

    /**
     * After running its action, a pill calls showController, which keeps the controller visible
     * and restarts its hide timeout.
     */
    private fun actionPill(onClick: () -> Unit): TextView = TextView(this).apply {
        typeface = IptvFonts.label(this@IptvPlayerActivity)
        textSize = 14f
        val colors = getColorStateList(R.color.iptv_on_pill)
        setTextColor(colors)
        compoundDrawableTintList = colors
        compoundDrawablePadding = dp(6)
        gravity = Gravity.CENTER
        maxLines = 1
        setBackgroundResource(R.drawable.iptv_pill)
        setPadding(dp(14), 0, dp(16), 0)
        isFocusable = true
        isClickable = true
        setOnClickListener {
            onClick()
            view.showController()
        }
    }

    private fun setPill(b: TextView, icon: Int, text: String) {
        b.text = text
        // The text doubles as the content description, so screen readers announce the same words.
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        b.contentDescription = text
    }

    private fun togglePause() {
        val p = player ?: return
        p.playWhenReady = !p.playWhenReady
        updatePauseButton()
    }

    private fun updatePauseButton() {
        val b = pauseButton ?: return
        // Comparing with false treats a missing player as playing, so the pill shows Pause before
        // a player exists.
        val playing = player?.playWhenReady != false
        setPill(b,
            if (playing) R.drawable.iptv_ic_pause else R.drawable.iptv_ic_play,
            if (playing) "Pausa" else "Reproducir")
    }

    private fun toggleMute() {
        muted = !muted
        player?.volume = if (muted) 0f else 1f
        updateMuteButton()
    }

    private fun updateMuteButton() {
        val b = muteButton ?: return
        // The icon shows what the button will do: volume up while muted, volume off while sound is
        // on.
        setPill(b,
            if (muted) R.drawable.iptv_ic_volume_up else R.drawable.iptv_ic_volume_off,
            if (muted) "Activar sonido" else "Silenciar")
        b.isActivated = muted
    }

    private fun updateFavoriteButton() {
        val b = favButton ?: return
        val url = channels.getOrNull(index)?.url
        // Favourites are keyed by channel URL; with no channel at index the pill shows as not a
        // favourite.
        val on = url != null && store.favorites().contains(url)
        b.text = if (on) "★  Favorito" else "☆  Favorito"
        b.isActivated = on
        b.contentDescription = if (on) "Quitar de favoritos" else "Agregar a favoritos"
    }

    private fun toggleFavorite() {
        val ch = channels.getOrNull(index) ?: return
        // The return value decides the toast: true is read as the channel having been added.
        val added = store.toggleFavorite(ch.url)
        updateFavoriteButton()
        Toast.makeText(this,
            if (added) "Agregado a favoritos" else "Quitado de favoritos",
            Toast.LENGTH_SHORT).show()
    }
    // endregion

    private fun showOverlay(sticky: Boolean = false) {
        // A sticky call keeps the bar visible until a later non-sticky call posts a new hide. Any
        // pending hide is cancelled first, so every call starts a fresh 3000 ms timer.
        val ch = channels.getOrNull(index) ?: return
        updateFavoriteButton()
        overlayNumber.text = (index + 1).toString()
        overlayName.text = ch.name
        // The availability tags are left out of the group line.
        val tags = ch.tags.filter { it != "Geo-blocked" && it != "Not 24/7" }
        val group = ch.groups.firstOrNull()
        overlayGroup.text = (listOfNotNull(group?.let(::iptvGroupLabel)) + tags)
            .joinToString(" · ")
        overlay.visibility = View.VISIBLE
        handler.removeCallbacks(hideOverlay)
        if (!sticky) handler.postDelayed(hideOverlay, 3000)
    }

    /** Shows or hides the controller's progress bar and time; hidden for live streams. */
    private fun setTimeBarVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space in the controller's layout.
        val vis = if (visible) View.VISIBLE else View.INVISIBLE
        view.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.visibility = vis
        view.findViewById<View>(androidx.media3.ui.R.id.exo_time)?.visibility = vis
    }

    /** Zaps on channel and D-pad up/down keys and opens the controller on OK. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Down we handled ourselves; absorb its matching Up as well.
        if (event.action == KeyEvent.ACTION_UP && consumedKeys.remove(code)) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Fully visible, not merely showing, decides whether up and down zap or move focus
            // inside the controller.
            val controllerVisible = view.isControllerFullyVisible()
            // Channel keys always zap; D-pad up/down zap only while the
            // controller is hidden.
            val zap = when (code) {
                KeyEvent.KEYCODE_CHANNEL_UP -> 1
                KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
                KeyEvent.KEYCODE_DPAD_UP -> if (!controllerVisible) 1 else 0
                KeyEvent.KEYCODE_DPAD_DOWN -> if (controllerVisible) 0 else -1
                else -> 0
            }
            if (zap != 0) {
                // Remembered so the matching Up is swallowed at the top of this method.
                consumedKeys.add(code)
                zap(zap)
                return true
            }
            // With the controller hidden, OK (and left/right on TV) opens it.
            if (!controllerVisible && (
                    code == KeyEvent.KEYCODE_DPAD_CENTER ||
                    code == KeyEvent.KEYCODE_ENTER ||
                    (isTv && (code == KeyEvent.KEYCODE_DPAD_LEFT ||
                            code == KeyEvent.KEYCODE_DPAD_RIGHT)))) {
                consumedKeys.add(code)
                view.showController()
                // The focus request is posted so it runs after the controller has been shown and
                // laid out.
                if (isTv) pauseButton?.post { pauseButton?.requestFocus() }
                showOverlay()
                return true
            }
        }
        // Every other key, including Up events not recorded above, goes through normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    /** Back hides the controller first when it is showing. */
    @Deprecated("Back on phones and the remote's Back on TVs")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // With the controller hidden, Back falls through to the default, which closes the
        // activity.
        if (view.isControllerFullyVisible()) {
            view.hideController()
            return
        }
        super.onBackPressed()
    }

    private val listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            Log.i(TAG, "first frame #${index + 1} ${channels.getOrNull(index)?.name}")
        }

        // Keeps the pause pill in step when playback is paused from outside the pill, such as the
        // built-in button or audio becoming noisy.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updatePauseButton()

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) {
                retriedLiveWindow = false
                // Recovery after an error: the error text goes away and the sticky overlay is
                // replaced by one that hides on a timer.
                if (errorText.visibility == View.VISIBLE) {
                    errorText.visibility = View.GONE
                    showOverlay()
                }
                // Live streams and unknown durations have no time bar.
                val current = player
                // Media that is not live but has no known duration, with duration equal to
                // C.TIME_UNSET, is treated as live here.
                val live = current?.isCurrentMediaItemLive == true ||
                    current?.duration == C.TIME_UNSET
                setTimeBarVisible(!live)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors that arrive when no player is held are ignored.
            val p = player ?: return
            Log.w(TAG, "error ${error.errorCodeName} on ${channels.getOrNull(index)?.url}", error)
            // Order matters: the live-window re-seek comes first, then one HLS retry for untyped
            // URLs, and anything else shows the message.
            when {
                error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
                    !retriedLiveWindow -> {
                    retriedLiveWindow = true
                    // Moves to the default position, the live edge for a live stream; prepare is
                    // needed again because the error leaves the player idle.
                    p.seekToDefaultPosition()
                    p.prepare()
                }
                // Retry format failures as HLS only when the URL's extension
                // did not already fix the stream type.
                !typedUrl && error.errorCode in FORMAT_ERRORS -> {
                    forcedHls = true
                    // start rebuilds the source typed as HLS, which also sets typedUrl, so a
                    // second format failure reaches the error branch.
                    start()
                }
                else -> {
                    errorText.text =
                        if (isTv) "Este canal no está disponible ahora · ▲▼ para cambiar"
                        else "Este canal no está disponible ahora · ⏮ ⏭ para cambiar"
                    errorText.visibility = View.VISIBLE
                    // Hides the controller so the message is visible, and keeps the channel number
                    // and name on screen until the user zaps or playback recovers.
                    view.hideController()
                    showOverlay(sticky = true)
                }
            }
        }
    }

    /**
     * Forwards to the real player, but always reports next/previous as
     * available and turns them into channel zaps.
     */
    private inner class ZapPlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * Adding these commands makes the PlayerView show next and previous as enabled even for a
         * single item.
         */
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .addAll(
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                )
                .build()

        /**
         * Returns the same answer as getAvailableCommands, so the two queries agree.
         */
        override fun isCommandAvailable(command: Int): Boolean = when (command) {
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> true
            else -> super.isCommandAvailable(command)
        }

        override fun seekToNext() = zap(1)
        override fun seekToPrevious() = zap(-1)
        override fun seekToNextMediaItem() = zap(1)
        override fun seekToPreviousMediaItem() = zap(-1)
        /**
         * Always true, because zap wraps around the list.
         */
        override fun hasNextMediaItem() = true
        override fun hasPreviousMediaItem() = true
    }

    /**
     * Hides the status and navigation bars; with immersive sticky, a swipe reveals them only
     * briefly.
     */
    private fun immersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are re-applied each time the window gets focus back.
        if (hasFocus) immersive()
    }

    override fun onDestroy() {
        // Removes any pending hideOverlay or startCurrent so neither runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Multiplies by screen density and truncates: at a density of 2.0, dp(16) gives 32 px; at 1.5,
     * dp(6) gives 9.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "GalreMexIptv"
        // Sent as the User-Agent for any channel that does not set its own.
        private const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"
        // Container failures worth one retry with the stream forced to HLS.
        private val FORMAT_ERRORS = setOf(
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        )
    }
}
