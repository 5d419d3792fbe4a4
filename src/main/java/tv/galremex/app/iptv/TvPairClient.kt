/*
 * Sends the two pairing HTTP requests to the given origin and leaves their interpretation to
 * TvPair. start posts an empty JSON object and throws IOException on a non-2xx status or a body
 * that parseSession rejects. poll puts the session code in the path and the URL-encoded token in
 * the query, and returns Retry on any IOException. Both use request, which opens one connection
 * per call and returns the status with at most 16 KiB of body text.
 */
package tv.galremex.app.iptv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente HTTP de los DOS endpoints de pairing: una sola petición por llamada,
 * sin reintentos (el caller usa backoff), timeout acotado. Las respuestas las interpreta TvPair.
 */
class TvPairClient(private val origin: String, private val timeoutMs: Int = 10_000) {

    @Throws(IOException::class)
    fun start(): TvPair.Session {
        val (code, body) = request("POST", "${origin.trimEnd(*charArrayOf())}/api/tv-pair", "{}")
        // Only a 2xx status reaches parsing, and retrying after this IOException is left to the
        // caller.
        if (code !in 200..299) throw IOException("HTTP $code")
        return TvPair.parseSession(body) ?: throw IOException("bad pairing response")
    }

    fun poll(session: TvPair.Session): TvPair.Poll {
        return try {
            val url = "${origin.trimEnd(*charArrayOf())}/api/tv-pair/${session.code}" +
                "?token=" + URLEncoder.encode(session.token, "UTF-8")
            val (code, body) = request("GET", url, null)
            TvPair.parsePoll(code, body)
        } catch (e: IOException) {
            // Network failures become Retry, so poll does not throw IOException and the caller's
            // backoff sets the next attempt.
            TvPair.Poll.Retry
        }
    }

    private fun request(method: String, url: String, jsonBody: String?): Pair<Int, String?> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs          // una sola petición; el backoff lo pone el caller
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", IptvStore.USER_AGENT)
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    val bytes = jsonBody.toByteArray(Charsets.UTF_8)
                    // Fixed-length mode sends the byte count as Content-Length instead of chunking
                    // the body.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            val code = c.responseCode
            // A status of 400 or above is read from errorStream, which can be null, and then the
            // body text is null.
            val stream = if (code >= 400) c.errorStream else c.inputStream
            // Lee como mucho 16 KiB del cuerpo
            val text = stream?.use { input ->
                val buf = ByteArray(16_384)
                var total = 0
                // Keeps reading because one read can return fewer bytes, and stops at -1 or a full
                // buffer, leaving anything past 16384 bytes unread.
                while (total < buf.size) {
                    val n = input.read(buf, total, buf.size - total)
                    if (n < 0) break
                    total += n
                }
                String(buf, 0, total, Charsets.UTF_8)
            }
            return code to text
        } finally {
            // disconnect runs even when a step above throws, so each call releases its connection.
            c.disconnect()
        }
    }
}
