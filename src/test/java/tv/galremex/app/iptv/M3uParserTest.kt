/*
 * Parses one playlist that mixes valid entries, duplicates, unsupported links and malformed lines.
 * It checks which channels survive and their fields.
 */
package tv.galremex.app.iptv

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {

    @Test
    fun standardPlaylistGivesNamedTaggedChannels() {
        val text = """
            #EXTM3U x-tvg-url="http://epg.example/guide.xml"
            #EXTINF:-1 tvg-id="Canal5.mx" tvg-name="Canal 5, HD" tvg-logo="https://img.example/c5.png" group-title="News;Sports; News",Canal 5 ( 720p ) [Geo-blocked]
            #EXTGRP:Ignorado
            http://cdn.example/c5.m3u8
            #EXTINF:-1 tvg-logo="logo.png" group-title="",Deportes MX ${'\u24c8'}
            #EXTGRP:Fútbol
            #EXTVLCOPT:http-user-agent=Mozilla/5.0
            #EXTVLCOPT:http-referrer=https://ref.example/
            https://live.example/dep.m3u8
            #EXTINF:-1,Copia
            http://cdn.example/c5.m3u8
            #EXTINF:-1,Video
            https://www.youtube.com/watch?v=abc
            #EXTINF:-1 tvg-id="",
            https://cdn2.example:8080/play?id=1
            http://long.example/${"a".repeat(M3uParser.MAX_LINE)}
            #EXTINF:-1,--- Noticias ---
            http://sep.example/s.m3u8
        """.trimIndent()

        val chs = M3uParser.parse(text)

        assertEquals(listOf("Canal 5", "Deportes MX", "cdn2.example", "sep.example"), chs.map { it.name })
        // Groups are split on ";", trimmed and de-duplicated, and EXTGRP is ignored when a
        // group-title is present.
        assertEquals(
            Channel("Canal 5", "http://cdn.example/c5.m3u8", "https://img.example/c5.png",
                listOf("News", "Sports"), "Canal5.mx", null, null, listOf("720p", "Geo-blocked")),
            chs[0],
        )
        // EXTGRP fills in for an empty group-title. EXTVLCOPT supplies the user agent and
        // referrer, and the relative logo becomes null.
        assertEquals(
            Channel("Deportes MX", "https://live.example/dep.m3u8", null, listOf("Fútbol"), null,
                "Mozilla/5.0", "https://ref.example/", listOf("Not 24/7")),
            chs[1],
        )
        assertEquals(listOf(M3uParser.DEFAULT_GROUP), chs[2].groups)
        assertEquals(null, chs[2].tvgId)
    }
}
