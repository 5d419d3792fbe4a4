package tv.galremex.app.iptv

import org.json.JSONException
import org.json.JSONObject

/**
 * Lógica PURA del emparejamiento de la app Android TV (sin red/UI/Android).
 *
 * Acá: normalizar/validar el código y la respuesta del server, armar el texto del QR, backoff.
 */
object TvPair {
    /** Alfabeto SIN caracteres ambiguos. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    const val CODE_LENGTH = 6
    const val POLL_MS = 3_000L
    const val MAX_BACKOFF_MS = 30_000L

    /** Código válido (6 chars del alfabeto) tal como llega. */
    fun isValidCode(code: String): Boolean {
        if (code.length != CODE_LENGTH) return false
        for (ch in code) {
            if (ALPHABET.indexOf(ch) < 0) return false
        }
        return true
    }

    /** Código con guion central para leerlo (XXX-XXX). */
    fun dashed(code: String): String =
        if (code.length <= 3) code else code.substring(0, 3) + "-" + code.substring(3)

    /** Texto del QR: origen + código, sin guion (lo que escanea el celular). */
    fun qrText(origin: String, code: String): String {
        val base = origin.trimEnd('/')
        return "$base/pair/$code"
    }

    /** Línea visible bajo el QR: origen sin esquema + código con guion. */
    fun shortText(origin: String, code: String): String {
        val host = origin.trimEnd('/').substringAfter("://").removePrefix("www.")
        return "$host/pair/${dashed(code)}"
    }

    /** Backoff exponencial con tope sobre el intervalo base. failures <= 0 → POLL_MS. */
    fun backoffMs(failures: Int): Long {
        if (failures <= 0) return POLL_MS
        val e = failures.coerceAtMost(4)
        val ms = POLL_MS shl e
        return ms.coerceAtMost(MAX_BACKOFF_MS)
    }

    class Session(val code: String, val token: String, val expiresInSec: Int)

    /** Resultado del poll: estado + (si ready) entrada de lista ya saneada. */
    sealed class Poll {
        object Waiting : Poll()
        object Expired : Poll()
        object Retry : Poll()
        class Ready(val name: String, val url: String) : Poll()
    }

    /** Parsea la respuesta de inicio del pairing; null si algo no valida (fail-closed). */
    fun parseSession(body: String?): Session? {
        val o = obj(body) ?: return null
        val code = o.optString("code").trim().uppercase()
        val token = o.optString("token").trim()
        val expires = o.optInt("expiresIn", 600)
        if (!isValidCode(code)) return null
        if (token.isEmpty() || token.length > 256 || !token.all { it.isLetterOrDigit() }) return null
        return Session(code, token, expires.coerceIn(30, 3600))
    }

    /**
     * Interpreta la respuesta del poll. Solo "ready" con URL no vacía da una entrada; el nombre
     * se sanea (recorta). Estados desconocidos/errores → Retry (nunca encolar nada raro).
     */
    fun parsePoll(httpCode: Int, body: String?): Poll {
        if (httpCode == 404 || httpCode == 410) return Poll.Expired
        if (httpCode !in 200..299) return Poll.Retry
        val o = obj(body) ?: return Poll.Retry
        return when (o.optString("status")) {
            "waiting" -> Poll.Waiting
            "expired" -> Poll.Expired
            "ready" -> {
                val url = o.optString("url").trim()
                if (url.isEmpty()) return Poll.Retry // ready sin URL usable → reintentar
                val name = o.optString("name").trim().take(120)
                Poll.Ready(name, url.take(IptvLists.MAX_URL + 1)) // tope defensivo por las dudas
            }
            else -> Poll.Retry
        }
    }

    private fun obj(body: String?): JSONObject? =
        if (body == null) null else try { JSONObject(body) } catch (e: JSONException) { null }
}
