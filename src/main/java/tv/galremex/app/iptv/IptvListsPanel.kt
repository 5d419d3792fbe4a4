/*
 * Builds the IPTV lists panel in code inside the screen's list container, switching between a rows
 * view (pick, edit, remove, hide or restore playlists) and a form view for adding or editing one.
 * Every change goes through the activity's store or its lists object, and when the active list id
 * differs afterwards the activity reloads it. On a TV the add form also shows a pairing card: a
 * session is requested on one background thread, each result is posted back to the main looper,
 * and a repeating poll waits until a phone sends a name and URL, which is then saved like a typed
 * one. A generation counter, bumped whenever a session is dropped, makes answers for an abandoned
 * session do nothing.
 */
package tv.galremex.app.iptv

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import tv.galremex.app.R
import tv.galremex.app.Site

/**
 * The IPTV screen's lists panel, built in code on [R.id.iptv_list]: pick the active list, add,
 * edit and remove the user's own lists, hide a built-in and bring them all back. On a TV,
 * adding a list also shows the pairing card, so a phone can send the list ([TvPair]).
 */
class IptvListsPanel(private val activity: IptvActivity) {

    /**
     * The panel's visibility alone decides showing; its list container is emptied and refilled by
     * both the rows view and the form.
     */
    private val panel: View = activity.findViewById(R.id.iptv_panel)
    private val list: LinearLayout = activity.findViewById(R.id.iptv_list)
    /**
     * A getter, so each use reads the store's current lists object rather than one captured at
     * construction.
     */
    private val lists: IptvLists get() = activity.store.lists
    /**
     * Switches focus in touch mode, text sizes, and whether the add form gets a pairing card.
     */
    private val tv = activity.isTv
    /**
     * Background results and poll ticks are posted here, so all view and session state is only
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Its start and poll calls block, so they are only made from the io executor.
     */
    private val client = TvPairClient(Site.ORIGIN)

    // The add/edit form, while it is on screen.
    private var nameField: EditText? = null
    private var urlField: EditText? = null
    /**
     * Hidden until invalid() fills it; nulled with the other form views whenever the rows view is
     * rebuilt.
     */
    private var urlError: TextView? = null

    // The pairing card and its session. [pairing] is bumped whenever a session is dropped, so a
    // late answer for an old one is ignored.
    private var card: Card? = null
    /**
     * A reply or tick carries the value it saw at launch and is dropped if the counter has moved
     * since.
     */
    private var pairing = 0
    private var session: TvPair.Session? = null
    /**
     * Uptime millis, not wall-clock time, so a clock change cannot end or extend a session.
     */
    private var expiresAt = 0L
    /**
     * Counts consecutive Retry answers for the backoff; reset by a Waiting answer or a new
     * session.
     */
    private var failures = 0
    /**
     * One shared Runnable instance, so removeCallbacks(tick) cancels whichever poll is pending.
     */
    private val tick = Runnable { poll() }

    val showing: Boolean get() = panel.visibility == View.VISIBLE

    /**
     * Rebuilds the rows on every show, so they reflect the store as it is now.
     */
    fun show() {
        panel.visibility = View.VISIBLE
        rows()
    }

    /** True when the panel was showing and is now hidden. */
    fun hide(): Boolean {
        if (!showing) return false
        // The session is dropped before the views go, so no poll keeps running behind a hidden
        // panel.
        closeCard()
        panel.visibility = View.GONE
        // Hidden views can't keep focus, so it goes back to the mode control when that view
        // exists.
        activity.findViewById<View>(R.id.iptv_mode)?.requestFocus()
        return true
    }

    /** The screen stopped: polling stops; the card offers a new code. */
    fun stop() {
        // Does nothing when no card is up; otherwise pending replies and ticks are invalidated and
        // the card keeps a message plus the retry row, so pressing retry asks for a fresh code.
        if (card == null) return
        dropSession()
        failed("El emparejamiento se pausó.")
    }

    // ── The lists ──────────────────────────────────────────────────────────

    private fun rows() {
        // The rows view can be reached from the form (cancel, save, a removal) while a pairing
        // session is live, so the card is closed first.
        closeCard()
        list.removeAllViews()
        // The form views are gone once the container is cleared; nulling them keeps save() and a
        // late pairing answer from using them.
        nameField = null
        urlField = null
        urlError = null
        title("Listas")
        list.addView(row("+  Agregar lista") { form(null) }, below())
        // The restore row appears only when at least one built-in is hidden, with the count in its
        // label.
        val hidden = lists.hidden().size
        if (hidden > 0) {
            list.addView(row("Mostrar las listas ocultas ($hidden)") { change { lists.restoreBuiltIns() } }, below())
        }
        // Read once and used to mark, activate and focus the current row.
        val active = lists.active().id
        var activeRow: View? = null
        for (p in lists.all()) {
            val line = LinearLayout(activity)
            val mark = if (p.id == active) "✓  " else ""
            // Built-ins show their source or nothing; own lists show the URL's host, or the whole
            // URL when no host can be taken from it.
            val detail = if (p.builtIn) p.source ?: "" else M3uParser.hostOf(p.url) ?: p.url
            val pick = row("") { pick(p) }
            // The smaller span covers only the detail line: for a marked list named "Foo" with
            // detail "bar.tv" the text is 13 chars and the span runs from 7 to 13; an empty detail
            // gives an empty span.
            pick.text = SpannableString("$mark${p.name}\n$detail").apply {
                setSpan(RelativeSizeSpan(0.8f), length - detail.length, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Activated state lets the row's drawable and colour list style the active entry apart
            // from the rest.
            pick.isActivated = p.id == active
            if (p.id == active) activeRow = pick
            // Weight 1 with zero width gives the pick row all width the side buttons leave.
            line.addView(pick, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Own lists get Edit and Remove; a built-in gets Hide only when the lists object
            // allows it, otherwise no buttons at all.
            if (!p.builtIn) {
                line.addView(row("Editar") { form(p) }, side())
                // change() redraws and reloads when removing the list made another one active.
                line.addView(row("Quitar") { change { activity.store.remove(p.id) } }, side())
            } else if (lists.canHide(p.id)) {
                line.addView(row("Ocultar") { change { lists.hide(p.id) } }, side())
            }
            list.addView(line, below())
        }
        // On TV the D-pad starts on the active list; rows are focusable in touch mode there, so
        // the request takes.
        if (tv) activeRow?.requestFocus()
    }

    private fun pick(p: Playlist) {
        // Picking the list that is already active just closes the panel without a reload.
        if (lists.active().id != p.id) {
            activity.store.setActive(p.id)
            activity.loadActive(false)
        }
        hide()
    }

    /** Runs [action], redraws the rows, and loads the active list when it moved on. */
    private fun change(action: () -> Unit) {
        // The id is compared before and after the action, so a load only happens when the action
        // moved which list is active; the rows are redrawn first either way.
        val before = lists.active().id
        action()
        rows()
        if (lists.active().id != before) activity.loadActive(false)
    }

    // ── Add / edit ─────────────────────────────────────────────────────────

    private fun form(edit: Playlist?) {
        // The form replaces the rows in the same container; the views are added in on-screen
        // order.
        list.removeAllViews()
        title(if (edit == null) "Agregar lista" else "Editar lista")
        // Only adding on a TV shows the pairing card, above the fields; editing never pairs.
        if (edit == null && tv) card()
        val name = field("Nombre (opcional)", edit?.name, InputType.TYPE_CLASS_TEXT)
        val url = field(
            "Link de la lista (http:// o https://)", edit?.url,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
        )
        // Error line under the URL, hidden until a save or a sent list is rejected.
        val error = text(15f, activity.getColor(R.color.iptv_error))
        error.visibility = View.GONE
        list.addView(error, below())
        nameField = name
        urlField = url
        urlError = error
        url.imeOptions = EditorInfo.IME_ACTION_DONE
        // The listener returns true only for Done, consuming it and saving; other editor actions
        // return false and keep their default handling.
        url.setOnEditorActionListener { _, id, _ -> (id == EditorInfo.IME_ACTION_DONE).also { if (it) save(edit) } }
        val buttons = LinearLayout(activity)
        buttons.addView(row("Guardar") { save(edit) }, side())
        buttons.addView(row("Cancelar") { rows() }, side())
        list.addView(buttons, below())
        (if (edit == null) name else url).requestFocus()
    }

    private fun save(edit: Playlist?) {
        // Raw field text; checking and trimming are left to lists.add or store.update, which
        // answer with a Saved result.
        val name = nameField?.text.toString()
        val url = urlField?.text.toString()
        // New lists go through the lists object, edits through the store.
        val saved = if (edit == null) lists.add(name, url) else activity.store.update(edit.id, name, url)
        // Invalid keeps the form open with the message; a saved new list becomes active, while a
        // saved edit returns to the rows and reloads only if the edited list is the active one.
        when (saved) {
            is IptvLists.Saved.Invalid -> invalid(saved.message)
            is IptvLists.Saved.Ok -> if (edit == null) added(saved.playlist) else {
                rows()
                if (lists.active().id == edit.id) activity.loadActive(false)
            }
        }
    }

    /**
     * Shows the reason under the URL and puts focus back on that field so it can be corrected.
     */
    private fun invalid(message: String) {
        urlError?.apply {
            text = message
            visibility = View.VISIBLE
        }
        urlField?.requestFocus()
    }

    /** A new list becomes the active one and loads; the panel closes. */
    private fun added(p: Playlist) {
        // Shared by the typed form and a paired phone; hiding also closes the card, so no poll
        // follows.
        activity.store.setActive(p.id)
        activity.loadActive(false)
        hide()
        activity.toast("Lista agregada: ${p.name}")
    }

    // ── TV pairing ─────────────────────────────────────────────────────────

    private class Card(val qr: ImageView, val link: TextView, val code: TextView, val status: TextView,
                       val retry: TextView)

    /**
     * The card is a vertical box on a light background placed into the form, holding the QR image,
     * link, code, status and a retry row.
     */
    private fun card() {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.iptv_qr_card)
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // Dark text on the light card.
        val ink = activity.getColor(R.color.iptv_on_focus)
        /**
         * Sizes are in sp before text() scales them on TV; the code line is the largest, and the
         * retry row restarts pairing.
         */
        val c = Card(ImageView(activity), text(18f, ink), text(34f, ink), text(15f, ink),
            row("Reintentar") { startPairing() })
        val intro = text(16f, ink)
        intro.text = "Envía la lista desde tu celular: escanea el código o entra a"
        c.code.typeface = IptvFonts.display(activity)
        /**
         * A 200 dp square, the same target size qrBitmap() draws for.
         */
        box.addView(c.qr, LinearLayout.LayoutParams(dp(200), dp(200)).apply { bottomMargin = dp(12) })
        /**
         * Every text line is centred in the box; the retry row keeps its own size.
         */
        listOf(intro, c.link, c.code, c.status).forEach { v -> v.gravity = Gravity.CENTER; box.addView(v, below()) }
        box.addView(c.retry, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        list.addView(box, below())
        /**
         * The card must be stored before startPairing(), which returns at once when there is none.
         */
        card = c
        startPairing()
    }

    /** Asks for a new session off the main thread; a failed start shows why and offers a retry. */
    private fun startPairing() {
        val c = card ?: return
        // dropSession() bumps the counter before it is captured, so replies to any earlier request
        // no longer match.
        dropSession()
        val gen = pairing
        c.qr.visibility = View.INVISIBLE
        c.link.text = ""
        c.code.text = ""
        c.status.text = "Pidiendo un código…"
        c.retry.visibility = View.GONE
        // runCatching turns a thrown error into a Result on the io thread, so the failure reaches
        // the card as a message.
        io.execute {
            val result = runCatching { client.start() }
            main.post {
                // A newer session or a closed card has bumped the counter, so this answer is
                // discarded.
                if (gen != pairing) return@post
                result.onSuccess { paired(it) }
                    .onFailure { failed("No pudimos pedir un código (${it.message ?: it.javaClass.simpleName}).") }
            }
        }
    }

    private fun paired(s: TvPair.Session) {
        val c = card ?: return
        session = s
        failures = 0
        // For example a session valid for 600 s expires 600000 ms of uptime after it arrived.
        expiresAt = SystemClock.uptimeMillis() + s.expiresInSec * 1000L
        // The QR, the short link and the dashed code all come from the same session code.
        c.qr.setImageBitmap(qrBitmap(TvPair.qrText(Site.ORIGIN, s.code)))
        c.qr.visibility = View.VISIBLE
        c.link.text = TvPair.shortText(Site.ORIGIN, s.code)
        c.code.text = TvPair.dashed(s.code)
        c.status.text = "Esperando la lista…"
        // The first poll waits one normal interval.
        main.postDelayed(tick, TvPair.POLL_MS)
    }

    /**
     * Clears the code display and shows the retry row; the session is dropped by the caller when
     * needed, not here.
     */
    private fun failed(why: String) {
        val c = card ?: return
        c.qr.visibility = View.INVISIBLE
        c.link.text = ""
        c.code.text = ""
        c.status.text = why
        c.retry.visibility = View.VISIBLE
    }

    private fun poll() {
        // A null session means it was dropped, so a stray tick does nothing.
        val s = session ?: return
        // The session's time ran out: start a new one instead of asking about the old code.
        if (SystemClock.uptimeMillis() >= expiresAt) return startPairing()
        // Captured before the blocking call, so an answer that arrives after the session changed
        // is ignored.
        val gen = pairing
        io.execute {
            val answer = client.poll(s)
            main.post { if (gen == pairing) polled(answer) }
        }
    }

    private fun polled(answer: TvPair.Poll) {
        val c = card ?: return
        // Each answer schedules exactly one next step: Waiting and Retry repost the tick, Expired
        // restarts, and Ready either adds the list or refills the form.
        when (answer) {
            TvPair.Poll.Waiting -> {
                failures = 0
                c.status.text = "Esperando la lista…"
                main.postDelayed(tick, TvPair.POLL_MS)
            }
            TvPair.Poll.Retry -> {
                // Consecutive retries grow the wait: the first passes 1 to backoffMs, the next 2,
                // until a Waiting answer resets it.
                failures++
                c.status.text = "Sin respuesta del servidor, reintentando…"
                main.postDelayed(tick, TvPair.backoffMs(failures))
            }
            TvPair.Poll.Expired -> startPairing()
            is TvPair.Poll.Ready -> when (val saved = lists.add(answer.name, answer.url)) {
                is IptvLists.Saved.Ok -> added(saved.playlist)
                is IptvLists.Saved.Invalid -> {
                    // The sent list is put in the form, with the reason under the URL, and a
                    // new code lets the phone send it again.
                    nameField?.setText(answer.name)
                    // The form is still on screen while the card is, so the sent values land in
                    // its fields for the user to fix.
                    urlField?.setText(answer.url)
                    invalid(saved.message)
                    // A new code is needed because the old session has delivered its list.
                    startPairing()
                }
            }
        }
    }

    private fun dropSession() {
        // A poll already running on io still finishes, but its post finds a newer counter and is
        // dropped; the pending tick is removed.
        pairing++
        session = null
        main.removeCallbacks(tick)
    }

    private fun closeCard() {
        dropSession()
        // With no card, every card method returns early, so late results cannot touch removed
        // views.
        card = null
    }

    private fun qrBitmap(text: String): Bitmap {
        // The scale is a whole number of pixels per module, at least 1: at density 2 the target is
        // 400 px, a 29-module code gets scale 13 and a 377 px bitmap.
        val m = IptvQr.matrix(text)
        val scale = (dp(200) / m.width).coerceAtLeast(1)
        val size = m.width * scale
        // Bitmap.createBitmap reads width × height colours from the array, so pixels() must supply
        // size × size values.
        return Bitmap.createBitmap(IptvQr.pixels(m, scale), size, size, Bitmap.Config.ARGB_8888)
    }

    // ── Small view helpers ─────────────────────────────────────────────────

    private fun title(s: String) {
        // Section title in the display face, 24 sp before TV scaling.
        val t = text(24f, activity.getColor(R.color.iptv_text))
        t.typeface = IptvFonts.display(activity)
        t.text = s
        list.addView(t, below())
    }

    /** A focusable, clickable row on iptv_row. */
    private fun row(s: String, onClick: () -> Unit) = text(17f, 0).apply {
        // The 0 colour from text() is replaced by a state list, so focused and activated rows
        // change colour.
        text = s
        setTextColor(activity.getColorStateList(R.color.iptv_on_pill))
        setBackgroundResource(R.drawable.iptv_row)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        // A 48 dp minimum keeps each row a full touch target.
        minHeight = dp(48)
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        // On TV the rows take focus in touch mode too, so requestFocus() reaches them.
        isFocusableInTouchMode = tv
        // Clicks, taps and the D-pad centre key all reach the same callback.
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Each field is added to the container as it is built, so call order sets the form's order.
     */
    private fun field(hint: String, value: String?, type: Int) = EditText(activity).apply {
        this.hint = hint
        setText(value.orEmpty())
        inputType = type
        isSingleLine = true
        typeface = IptvFonts.label(activity)
        // TV fields use 20 sp and phones 16 sp; fields skip text()'s scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tv) 20f else 16f)
        setTextColor(activity.getColor(R.color.iptv_text))
        setHintTextColor(activity.getColor(R.color.iptv_text_dim))
        setBackgroundResource(R.drawable.iptv_field)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        list.addView(this, below())
    }

    private fun text(sp: Float, color: Int) = TextView(activity).apply {
        typeface = IptvFonts.label(activity)
        // On TV every size grows by a quarter: a 24 sp title becomes 30 sp, a 17 sp row 21.25 sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (tv) sp * 1.25f else sp)
        setTextColor(color)
    }

    /**
     * Full-width block with 8 dp below it, for stacked rows.
     */
    private fun below() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }

    /**
     * Wrapped item with 8 dp before it, for buttons in a line.
     */
    private fun side() = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) }

    /**
     * Truncates: at density 2.625, 12 dp is 31.5 px and becomes 31.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * In the companion object, so every panel in the process shares one thread; a poll queued
     * behind a slow start waits for it, and the daemon thread does not keep the process alive.
     */
    companion object {
        /** Pairing requests, one at a time, on a daemon thread. */
        private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "iptv-pair").apply { isDaemon = true } }
    }
}
