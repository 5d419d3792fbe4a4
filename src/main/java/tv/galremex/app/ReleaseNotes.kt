package tv.galremex.app

/** Turns release notes into a short list of bullet points. */
object ReleaseNotes {

    /** Never show more than this many bullets, no matter what the source sends. */
    const val MAX_POINTS = 6

    /** A bullet past this length is clipped. */
    private const val MAX_POINT_CHARS = 140

    private val MARK = Regex("^[-*•·]+\\s*")

    /**
     * The note chosen by [language] if it has text, otherwise the other one;
     * blank when neither has any.
     */
    fun pick(es: String?, en: String?, language: String): String {
        val primary = if (language == "en") en else es
        val secondary = if (language == "en") es else en
        return primary?.takeIf { it.isNotBlank() }
            ?: secondary?.takeIf { it.isNotBlank() }
            ?: ""
    }

    /**
     * Splits a notes string into its bullets. Each part is trimmed, cleaned with
     * [MARK] and trimmed again, and empty parts are dropped. Long parts are clipped
     * and the count is capped at [MAX_POINTS].
     */
    fun points(notes: String): List<String> =
        notes.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            .map { it.trim().replace(MARK, "").trim() }
            .filter { it.isNotEmpty() }
            .map { if (it.length > MAX_POINT_CHARS) it.take(MAX_POINT_CHARS - 1).trimEnd() + "…" else it }
            .take(MAX_POINTS)
}
