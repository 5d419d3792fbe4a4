package tv.galremex.app.iptv

import java.io.Reader
import java.io.StringReader

/**
 * Parser M3U para IPTV. Best-effort: detecta `#EXTINF` y lee sus atributos.
 * Las líneas de comentario con grupo u opciones http-* se aplican al canal
 * siguiente.
 *
 * Solo acepta http:// y https:// como destino. Descarta páginas de YouTube /
 * Twitch (no son transmisiones directas) y en una misma lista dos canales
 * nunca repiten la misma URL.
 */
object M3uParser {

    const val MAX_LINE = 8192
    const val MAX_CHANNELS = 50000
    const val DEFAULT_GROUP = "Otros"

    // Hosts de páginas de streaming, nunca el stream real.
    private val pageHosts = listOf("youtube.com", "", "twitch.tv")

    private val suffix = Regex("""(\[([^\[\]]+)]|\(([^()]+)\)|([\u24b6-\u24e9]))$""")

    // Letras en círculo que se traducen a su etiqueta.
    private val circled = mapOf(
        '\u24c8' to "Not 24/7",
        '\u24bc' to "Geo-blocked",
        '\u24ce' to "YouTube",
        '\u24c9' to "Twitch",
    )

    fun parse(text: String): List<Channel> = parse(StringReader(text))

    fun parse(reader: Reader): List<Channel> {
        val out = ArrayList<Channel>()
        // Una misma URL no se repite dentro de la lista; la clave es la línea
        // de la URL tal como viene.
        val seen = HashSet<String>()

        var pending: Info? = null
        var pendingGroup: String? = null // grupo suelto del canal pendiente
        var pendingUA: String? = null    // opciones http-* del canal pendiente
        var pendingRef: String? = null

        reader.use { r ->
            r.forEachLine { raw ->
                if (out.size >= MAX_CHANNELS) return@forEachLine false
                val line = raw.trim().trimStart(*charArrayOf()).trim()
                if (line.isEmpty()) return@forEachLine true

                when {
                    line[0] == '#' -> when {
                        line.startsWith("#EXTINF", ignoreCase = true) -> {
                            val info = parseInfo(line)
                            // Un nombre con este prefijo no abre canal.
                            pending = if (info.name.startsWith("---", ignoreCase = true)) {
                                null
                            } else {
                                info
                            }
                        }
                        line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                            pendingGroup = line.substring(8).trim().ifEmpty { null }
                        }
                        line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                            val opt = line.substring(11).trim()
                            optValue(opt, "http-user-agent")?.let { pendingUA = it }
                            optValue(opt, "http-referrer")?.let { pendingRef = it }
                            optValue(opt, "http-referer")?.let { pendingRef = it } // variante común con una sola r
                        }
                    }
                    else -> {
                        // Cualquier línea que no es comentario consume el #EXTINF
                        // pendiente; solo las URL http(s) que no son páginas
                        // agregan canal.
                        val info = pending
                        val extGrp = pendingGroup
                        pending = null
                        pendingGroup = null
                        val host = hostOf(line)
                        if (host != null &&
                            !pageHosts.any { host == it || host.endsWith(".$it") } &&
                            seen.add(line)
                        ) {
                            // El nombre crudo puede traer etiquetas como sufijo:
                            // se separan. El host es el fallback para un #EXTINF
                            // que viene sin nombre.
                            val (nombre, tags) = cleanName(info?.name?.ifEmpty { null } ?: host)
                            val groupTitle = info?.attrs?.get("group-title")?.takeIf { it.isNotBlank() }
                                ?: extGrp
                            val grupos = splitGroups(groupTitle)
                            // Solo se toma si es una URL http(s) válida.
                            val logo = info?.attrs?.get("tvg-logo")?.takeIf { hostOf(it) != null }
                            val tvgId = info?.attrs?.get("tvg-id")?.takeIf { it.isNotEmpty() }
                            out.add(
                                Channel(
                                    nombre.ifEmpty { host },
                                    line,
                                    logo,
                                    grupos,
                                    tvgId,
                                    // Las opciones http-* previas al canal mandan; si
                                    // no vinieron, se usan los atributos del #EXTINF.
                                    pendingUA ?: info?.attrs?.get("http-user-agent")?.takeIf { it.isNotEmpty() },
                                    pendingRef ?: info?.attrs?.get("http-referrer")?.takeIf { it.isNotEmpty() },
                                    tags,
                                ),
                            )
                        }
                        // Las opciones http-* solo aplican a la línea que sigue.
                        pendingUA = null
                        pendingRef = null
                    }
                }
                true
            }
        }
        return out
    }

    /** Lee líneas (separadas por \n) sin cargar el texto entero. */
    private inline fun java.io.Reader.forEachLine(onLine: (String) -> Boolean) {
        val buf = CharArray(64 * 1024)
        val sb = StringBuilder(256)
        var skip = false // la línea en curso excedió MAX_LINE: se descarta entera
        while (true) {
            val read = read(buf)
            if (read < 0) break
            var start = 0
            for (i in 0 until read) {
                if (buf[i] == '\n') {
                    if (!skip) {
                        if (sb.length + (i - start) > MAX_LINE) skip = true else sb.append(buf, start, i - start)
                    }
                    if (!skip && !onLine(sb.toString())) return
                    sb.setLength(0); start = i + 1; skip = false
                }
            }
            if (!skip && start < read) {
                if (sb.length + (read - start) > MAX_LINE) { sb.setLength(0); skip = true }
                else { sb.append(buf, start, read - start) }
            }
        }
        if (!skip && sb.isNotEmpty()) onLine(sb.toString())
    }

    /** "#EXTINF:-1 tvg-id=\"a,b\" …, Nombre" → atributos + nombre real tras la
     *  última coma. Respeta comillas (la coma dentro de "A,B" no separa). */
    private fun parseInfo(line: String): Info {
        val colon = line.indexOf(':').let { if (it < 0) line.length else it + 1 }
        val rest = line.substring(colon)
        var comma = -1
        var inQuotes = false
        for (i in rest.indices) {
            val ch = rest[i]
            if (ch == '"') inQuotes = !inQuotes
            else if (ch == ',' && !inQuotes) comma = i
        }
        val attrSection = if (comma >= 0) rest.substring(0, comma) else rest
        val name = if (comma >= 0) rest.substring(comma + 1).trim() else ""
        return Info(parseAttrs(attrSection), name)
    }

    /** key="value" / key=value; las claves se guardan en minúscula. */
    private fun parseAttrs(s: String): Map<String, String> {
        val attrs = HashMap<String, String>(8)
        var i = 0
        val len = s.length
        while (i < len) {
            val eq = s.indexOf('=', i)
            if (eq < 0) break
            var ks = eq - 1
            while (ks >= i && s[ks] == ' ') ks--
            var ke = ks
            while (ke >= i && s[ke] != ' ' && s[ke] != '\t') ke--
            val key = s.substring(ke + 1, ks + 1).lowercase()
            var j = eq + 1
            while (j < len && s[j] == ' ') j++
            val value: String
            if (j < len && s[j] == '"') {
                val end = s.indexOf('"', j + 1)
                value = if (end < 0) s.substring(j + 1) else s.substring(j + 1, end)
                i = if (end < 0) len else end + 1
            } else {
                var k = j
                while (k < len && s[k] != ' ' && s[k] != '\t') k++
                value = s.substring(j, k)
                i = k
            }
            if (key.isNotEmpty()) attrs[key] = value.trim()
        }
        return attrs
    }

    /** Valor de una opción `http-user-agent=X` / `http-referrer=Y`, o null si no es ésta. */
    private fun optValue(opt: String, key: String): String? {
        if (!opt.startsWith(key, ignoreCase = true)) return null
        return opt.substring(key.length).trimStart().takeIf { it.startsWith("=") }
            ?.substring(1)?.trim()?.trim(*charArrayOf())?.ifEmpty { null }
    }

    /**
     * group-title o grupo suelto → lista de grupos, recortados, sin vacíos ni
     * repetidos. Sin ninguno, [DEFAULT_GROUP].
     */
    private fun splitGroups(raw: String?): List<String> {
        val gs = raw?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()
        return if (gs.isNullOrEmpty()) listOf(DEFAULT_GROUP) else gs
    }

    /**
     * Separa del nombre las etiquetas de sufijo y devuelve (limpio, etiquetas),
     * con las etiquetas en el orden en que aparecían. Las letras en círculo se
     * traducen a su etiqueta. Si no queda nombre, se usa el original recortado.
     */
    internal fun cleanName(raw: String): Pair<String, List<String>> {
        var s = raw.trim()
        val tags = ArrayList<String>(2)
        while (true) {
            val m = suffix.find(s) ?: break
            val tag = m.groups[2]?.value
                ?: m.groups[3]?.value?.trim()
                ?: m.groups[4]?.value?.let { circled[it[0]] ?: it }
            if (tag != null) tags.add(0, tag)
            s = s.substring(0, m.range.first).trimEnd()
            if (s.isEmpty()) break
        }
        return (if (s.isEmpty()) raw.trim() else s) to tags
    }

    /** Host en minúsculas de una URL http(s), o null. */
    internal fun hostOf(url: String): String? {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) return null
        val scheme = url.substring(0, schemeEnd)
        if (!scheme.equals("http", true) && !scheme.equals("https", true)) return null
        val rest = url.substring(schemeEnd + 3)
        var end = rest.length
        for (i in rest.indices) {
            val c = rest[i]
            if (c == '/' || c == '?' || c == '#') {
                end = i
                break
            }
        }
        val hostport = rest.substring(0, end)
        val host = hostport.substringAfterLast('@')
            .let { h -> if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBefore(':') }
        return host.ifEmpty { null }?.takeIf { ' ' !in it }?.lowercase()
    }

    private class Info(val attrs: Map<String, String>, val name: String)
}
