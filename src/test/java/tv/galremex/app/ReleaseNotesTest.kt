/*
 * Checks that release notes take the English text only when the language is English and it isn't
 * blank, and split into one trimmed bullet per line under any line ending, cutting long lines to
 * 139 characters plus an ellipsis.
 */
package tv.galremex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ReleaseNotesTest {

    @Test
    fun pickFollowsLanguageAndFallsBack() {
        assertEquals("en", ReleaseNotes.pick("es", "en", "en"))
        assertEquals("es", ReleaseNotes.pick("es", "en", "es"))
        assertEquals("es", ReleaseNotes.pick("es", " ", "en"))
    }

    @Test
    fun pointsGivesOneCleanBulletPerLine() {
        val long = "x".repeat(200)
        assertEquals(
            listOf("Uno", "Dos", "Tres", "x".repeat(139) + "…"),
            ReleaseNotes.points("• Uno\r\n- Dos\n\n * Tres\r$long"),
        )
    }
}
