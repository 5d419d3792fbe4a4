package tv.galremex.app.iptv

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's IPTV lists plus the built-in ones, kept in [IptvPrefs].
 *
 * Built-in lists are **locked** (you can't edit or delete them — you can only
 * activate one or hide it). Hidden built-ins are stored as a set of ids, and
 * the user's own lists as a JSON array.
 */
class IptvLists(
    private val prefs: IptvPrefs,
    private val builtIns: List<Playlist> = BUILT_IN,
    private val newId: () -> String = ::randomId,
) {


    /** The user's own lists, followed by the built-ins still visible (not hidden). */
    fun all(): List<Playlist> = user() + visibleBuiltIns()

    /** Built-ins that aren't hidden, in the shipped order. */
    fun visibleBuiltIns(): List<Playlist> {
        val hidden = hidden()
        return builtIns.filter { it.id !in hidden }
    }

    /** IDs of the built-ins the user has hidden. Unknown IDs are ignored on every read. */
    fun hidden(): Set<String> {
        // Hidden ids are checked against the shipped built-ins, so a stale id no longer in the
        // list never counts as hidden.
        val known = builtIns.map { it.id }.toHashSet()
        return prefs.stringSet(K_HIDDEN).filter { it in known }.toSet()
    }

    /** The user's own lists, in the order they were added. A corrupt blob reads as []. */
    fun user(): List<Playlist> {
        // A missing key reads as an empty array, and malformed JSON is caught and also read as
        // empty instead of throwing.
        val arr = runCatching { JSONArray(prefs.string(K_LISTS) ?: "[]") }.getOrElse { JSONArray() }
        val out = mutableListOf<Playlist>()
        for (i in 0 until arr.length()) {
            // Entries that aren't JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // The URL is trimmed before it is checked, matching how add and update store it. For a
            // repeated id, only the first row is kept.
            val parsed = Playlist(
                id = o.optString("id"),
                name = o.optString("name"),
                url = o.optString("url").trim(),
                builtIn = false,
            )
            // Drop rows without an id or with an unusable URL, and skip
            // duplicate ids.
            if (
                parsed.id.isEmpty() ||
                checkUrl(parsed.url) != null ||
                (out.any { it.id == parsed.id })
            ) continue

            // A blank name falls back to the host, as when the list was added.
            out += if (parsed.name.isBlank()) {
                // The fallback name is applied only on read; the stored row keeps its blank name
                // until the next saveUser.
                parsed.copy(name = defaultName(parsed.url))
            } else {
                parsed
            }
        }
        return out
    }

    /**
     * Searches only visible lists, so a hidden built-in, an unknown id or a null id gives null.
     */
    fun find(id: String?): Playlist? = id?.let { wanted -> all().firstOrNull { it.id == wanted } }

    /** Which list to watch, or `null` if nothing has ever been set. */
    fun activeId(): String? = prefs.string(K_ACTIVE)

    /** The active list, falling back so we never hand back nothing. */
    fun active(): Playlist {
        val all = all()
        // An unset active id means DEFAULT_ID. An active id that is hidden or deleted falls back
        // to the first visible list. If nothing is visible, it falls back to the first shipped
        // built-in, even a hidden one.
        val wanted = activeId() ?: DEFAULT_ID
        return all.firstOrNull { it.id == wanted }
            ?: all.firstOrNull()
            ?: builtIns.first()
    }

    /**
     * Picks the active list once, when none has been set yet: Deportes for an
     * existing install, the Spanish list for a fresh one.
     */
    fun settleDefault(existingInstall: Boolean) {
        // Runs only once. After an id is set, it is never replaced here, even if that list later
        // disappears; active() covers that case.
        if (activeId() != null) return
        setActive(if (existingInstall) LEGACY_DEFAULT_ID else DEFAULT_ID)
    }

    fun setActive(id: String) = prefs.setString(K_ACTIVE, id)

    // ── Built-in lists: read-only, but activatable and hideable ────────────

    /**
     * Hide a built-in. Saved as the *exception* to the all-visible default.
     *
     * Returns `false` when it can't be hidden. When the hidden one was the active
     * list, the active list moves to the first one left.
     */
    fun hide(id: String): Boolean {
        // Rejects user list ids, unknown or already hidden ids, and the last visible list.
        if (!canHide(id)) return false
        // This must be read before the hidden set is written, because afterwards active() can no
        // longer resolve to this id.
        val wasActive = active().id == id
        prefs.setStringSet(K_HIDDEN, hidden() + id)
        // canHide guaranteed at least two visible lists, so one is still left here.
        if (wasActive) setActive(all().first().id)
        return true
    }

    /** A visible built-in can only be hidden while another list would remain. */
    fun canHide(id: String): Boolean =
        visibleBuiltIns().any { it.id == id } && all().size > 1

    /** Bring back every built-in that was hidden. */
    fun restoreBuiltIns() = prefs.setStringSet(K_HIDDEN, null)

    // ── User lists ─────────────────────────────────────────────────────────

    /** Add a list. Returns it, or a rejection the UI can show under the box. */
    fun add(name: String, url: String): Saved {
        val err = checkUrl(url)
        if (err != null) return Saved.Invalid(err)

        // The "u-" prefix keeps user ids apart from the shipped built-in ids. A repeated random id
        // would be dropped by user() on read.
        val list = Playlist(
            id = "u-${newId()}",
            name = cleanName(name, url.trim()),
            url = url.trim(),
            builtIn = false,
        )
        // The store is re-read and the new list appended, so lists stay in the order they were
        // added.
        saveUser(user() + list)
        return Saved.Ok(list)
    }

    /**
     * Replace one of the user's lists. [Saved.Ok.oldUrl] is the previous URL
     * when it changed, otherwise `null`.
     */
    fun update(id: String, name: String, url: String): Saved {
        val err = checkUrl(url)
        if (err != null) return Saved.Invalid(err)

        // The URL is checked first, so an invalid URL on a deleted list reports the URL error, not
        // the missing list.
        val current = user()
        val old = current.firstOrNull { it.id == id }
            ?: return Saved.Invalid("Esa lista ya no existe")

        // The id is kept, so a list that was active stays active after the edit.
        val edited = old.copy(name = cleanName(name, url.trim()), url = url.trim())
        saveUser(current.map { if (it.id == id) edited else it })

        // Both URLs are trimmed, so an edit that only adds surrounding spaces does not count as a
        // change.
        val urlChanged = old.url != edited.url
        return Saved.Ok(edited, urlChanged, oldUrl = if (urlChanged) old.url else null)
    }

    /**
     * Delete a user list and hand back the removed row. An already-removed id
     * is a no-op that returns `null`.
     */
    fun remove(id: String): Playlist? {
        val current = user()
        // Built-in ids are never in user(), so removing one returns null.
        val gone = current.firstOrNull { it.id == id } ?: return null

        // Capture before rewriting the store: if we removed the active one, the
        // old id no longer exists by the time we ask.
        val wasActive = active().id == id
        saveUser(current - gone)
        // If every built-in was hidden and this was the last user list, the built-ins are shown
        // again, so first() below has a list.
        if (all().isEmpty()) restoreBuiltIns()
        if (wasActive) setActive(all().first().id)
        return gone
    }

    /**
     * The whole array is rewritten on each save. The "builtIn" field is written but user() never
     * reads it.
     */
    private fun saveUser(lists: List<Playlist>) {
        val arr = JSONArray()
        lists.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("url", p.url).put("builtIn", false))
        }
        prefs.setString(K_LISTS, arr.toString())
    }

    companion object {
        const val K_ACTIVE = "active"
        const val K_HIDDEN = "hidden"
        const val K_LISTS = "lists"
        const val DEFAULT_ID = "espanol"
        const val LEGACY_DEFAULT_ID = "deportes"

        /** Longest list name kept after cleaning. */
        const val MAX_NAME = 60

        /** Longest accepted list URL. */
        const val MAX_URL = 2048

        /** Base URL of the iptv-org playlists. */
        private const val ORG = "https://iptv-org.github.io/iptv"

        private fun org(id: String, name: String, path: String): Playlist =
            Playlist(id, name, "$ORG/$path.m3u", true, "iptv-org")

        /** The lists shipped in the APK. The first one is the last-resort fallback in [active]. */
        val BUILT_IN = listOf(
            org("deportes", "Deportes", "categories/sports"),
            org("espanol", "En español", "languages/spa"),
            org("mexico", "México", "countries/mx"),
            org("argentina", "Argentina", "countries/ar"),
            org("colombia", "Colombia", "countries/co"),
            org("peru", "Perú", "countries/pe"),
            org("chile", "Chile", "countries/cl"),
            org("venezuela", "Venezuela", "countries/ve"),
            org("ecuador", "Ecuador", "countries/ec"),
            org("guatemala", "Guatemala", "countries/gt"),
            org("espana", "España", "countries/es"),
            org("usa", "Estados Unidos", "countries/us"),
            org("noticias", "Noticias", "categories/news"),
            org("infantil", "Infantil", "categories/kids"),
            org("peliculas", "Películas", "categories/movies"),
            org("musica", "Música", "categories/music"),
            Playlist(
                "freetv", "Free-TV · Mundo",
                "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8",
                true, "Free-TV",
            ),
            Playlist(
                "todos", "Todos los canales",
                "$ORG/index.m3u",
                true, "iptv-org",
            ),
        )

        /** 10 hex chars, ≈40 bits. */
        private val random = SecureRandom()

        /**
         * 10 picks from 16 symbols give 16^10 ≈ 1.1 × 10^12 possible ids.
         */
        private fun randomId(): String = buildString {
            repeat(10) { append("0123456789abcdef"[random.nextInt(16)]) }
        }

        /** Null when [raw] is a usable stream URL, otherwise a message for the UI. */
        fun checkUrl(raw: String): String? {
            // Surrounding whitespace is accepted because it is trimmed here. Whitespace inside the
            // URL is rejected below.
            val url = raw.trim()
            return when {
                url.isEmpty() -> "Pega el link de la lista"
                url.length > MAX_URL -> "El link es demasiado largo"
                url.any { it.isWhitespace() } -> "El link no puede tener espacios"
                // A URL without "://" yields an empty scheme, so it fails this check. The scheme
                // comparison ignores case.
                url.substringBefore("://", "").let {
                    !it.equals("http", ignoreCase = true) && !it.equals("https", ignoreCase = true)
                } ->
                    "El link tiene que empezar con http:// o https://"
                // The host must be dotted, "localhost" or a bracketed IPv6 address.
                M3uParser.hostOf(url)?.let { it.contains('.') || it == "localhost" || it.startsWith("[") } != true ->
                    "Ese link no parece válido"
                else -> null
            }
        }

        /**
         * Collapse whitespace and cap the length at [MAX_NAME]; an empty result
         * falls back to [defaultName].
         */
        fun cleanName(name: String, url: String): String =
            name.trim().replace(Regex("\\s+"), " ")
                .take(MAX_NAME).trim()
                .ifEmpty { defaultName(url) }

        /** The URL's host without "www.", or "Mi lista" when it has none. */
        fun defaultName(url: String): String =
            (M3uParser.hostOf(url.trim()) ?: "Mi lista").removePrefix("www.")
    }

    /** Result of an add/update, so the screen can show the reason under the box. */
    sealed class Saved {
        /**
         * add() leaves urlChanged false and oldUrl null.
         */
        class Ok(
            val playlist: Playlist,
            val urlChanged: Boolean = false,
            val oldUrl: String? = null,
        ) : Saved()
        class Invalid(val message: String) : Saved()
    }
}
