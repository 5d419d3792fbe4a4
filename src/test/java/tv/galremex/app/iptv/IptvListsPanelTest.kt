/*
 * Tests the lists panel the way a user handles it, by finding widgets through their visible text.
 * PanelUi walks the view tree under iptv_list to find labels, pick rows and the two edit fields.
 * It also writes playlists whose channels all sit in one group. The test adds lists, edits the
 * active one, removes it, and picks and hides built-ins. Each time it checks which list becomes
 * active and that its channels load in order.
 */
package tv.galremex.app.iptv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.SiteStub
import tv.galremex.app.R
import tv.galremex.app.iptv.PanelUi.fill
import tv.galremex.app.iptv.PanelUi.label
import tv.galremex.app.iptv.PanelUi.list
import tv.galremex.app.iptv.PanelUi.tap
import tv.galremex.app.iptv.PanelUi.views
import tv.galremex.app.iptv.PanelUi.waitFor
import tv.galremex.app.iptv.PanelUi.m3u

/** The lists panel as a user sees and uses it (shared with TvPairingTest). */
internal object PanelUi {
    /**
     * Depth-first and parent before children. Hidden views are included, so callers filter with
     * isShown when needed.
     */
    fun IptvActivity.views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(R.id.iptv_list))
        return out
    }

    /**
     * Needs an exact text match on a shown TextView. If there is none, first throws
     * NoSuchElementException.
     */
    fun IptvActivity.label(text: String) =
        views().first { it is TextView && it.isShown && it.text.toString() == text } as TextView

    fun IptvActivity.tap(text: String) = label(text).performClick()

    /** The pick row of the list called [name] (its first line, after the active mark). */
    fun IptvActivity.list(name: String) = views().first {
        // The active row starts with "✓  " and has a second line, as in "✓  En español\niptv-org".
        // Only the first line, without that mark, is compared.
        it is TextView && it.isClickable && it.text.lines().first().removePrefix("✓  ") == name
    } as TextView

    fun IptvActivity.fill(name: String, url: String) {
        // The first two EditTexts in tree order are taken as name and URL, so the form must hold
        // at least two.
        val (n, u) = views().filterIsInstance<EditText>()
        n.setText(name)
        u.setText(url)
    }

    /**
     * Unlike the activity test's helper, this only runs pending looper tasks and never advances
     * the clock. It gives at most 500 rounds with 20 ms of real sleep between them.
     */
    fun waitFor(what: String, ok: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Every channel goes into the "News" group, and its URL is built from the bare name.
     */
    fun m3u(vararg names: String) = "#EXTM3U\n" +
        names.joinToString("") { "#EXTINF:-1 group-title=\"News\",$it\nhttp://localhost:8765/s/$it.m3u8\n" }
}

@RunWith(RobolectricTestRunner::class)
class IptvListsPanelTest {

    /** A button on the row of the list called [name]. */
    private fun IptvActivity.action(name: String, action: String) =
        (list(name).parent as ViewGroup).let { line ->
            (0 until line.childCount).map { line.getChildAt(it) as TextView }.first { it.text == action }
        }.performClick()

    /**
     * Passes only when the active list has the given name and its channels come in exactly the
     * given order.
     */
    private fun IptvActivity.loaded(name: String, vararg channels: String) = waitFor("$name loaded") {
        store.active().name == name && all.map { it.name } == channels.toList()
    }

    @Test fun listsAreAddedEditedRemovedHiddenAndPicked() {
        SiteStub.ensure()
        SiteStub.put("lists/uno.m3u", m3u("A1", "A2"))
        SiteStub.put("lists/dos.m3u", m3u("B1"))
        SiteStub.put("lists/tres.m3u", m3u("C1", "C2", "C3"))
        val a = Robolectric.buildActivity(IptvActivity::class.java).setup().get()
        val panel = a.findViewById<View>(R.id.iptv_panel)
        a.findViewById<View>(R.id.iptv_mode).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(a.list("En español").isActivated)
        assertEquals("✓  En español\niptv-org", a.list("En español").text.toString())
        // There is one "Ocultar" button per built-in list.
        assertEquals(IptvLists.BUILT_IN.size, a.views().count { it is TextView && it.text == "Ocultar" })

        // Add: a refused URL says why under the field; a good one becomes active and loads.
        a.tap("+  Agregar lista")
        // The ftp scheme is refused, and the reason shows under the field while the panel stays
        // open.
        a.fill("Uno", "ftp://localhost/uno.m3u")
        a.tap("Guardar")
        assertTrue(a.label("El link tiene que empezar con http:// o https://").isShown)
        a.fill("Uno", "http://localhost:8765/lists/uno.m3u")
        a.tap("Guardar")
        // A successful save closes the panel and makes the new list active.
        assertEquals(View.GONE, panel.visibility)
        a.loaded("Uno", "A1", "A2")

        a.findViewById<View>(R.id.iptv_mode).performClick()
        a.tap("+  Agregar lista")
        a.fill("Dos", "http://localhost:8765/lists/dos.m3u")
        a.tap("Guardar")
        a.loaded("Dos", "B1")

        // Edit the active list: the new URL loads under the new name.
        a.findViewById<View>(R.id.iptv_mode).performClick()
        a.action("Dos", "Editar")
        a.fill("Dos bis", "http://localhost:8765/lists/tres.m3u")
        a.tap("Guardar")
        assertTrue(a.list("Dos bis").isActivated)
        a.loaded("Dos bis", "C1", "C2", "C3")
        assertTrue(a.findViewById<TextView>(R.id.iptv_subtitle).text.startsWith("Dos bis · 3 canales"))

        // Removing the active list moves on to the first one left, which loads.
        a.action("Dos bis", "Quitar")
        assertTrue(a.views().none { it is TextView && it.text.startsWith("Dos bis") })
        assertTrue(a.list("Uno").isActivated)
        a.loaded("Uno", "A1", "A2")

        // Pick a built-in, then hide it: the active list moves on and loads.
        a.list("Deportes").performClick()
        assertEquals(View.GONE, panel.visibility)
        // After Deportes is picked, the test only waits for it to be active with an empty channel
        // list.
        waitFor("Deportes") { a.store.active().id == "deportes" && a.all.isEmpty() }
        a.findViewById<View>(R.id.iptv_mode).performClick()
        a.action("Deportes", "Ocultar")
        assertTrue(a.views().none { it is TextView && it.text.startsWith("Deportes") })
        a.loaded("Uno", "A1", "A2")
        a.action("En español", "Ocultar")
        // The count in the link, 2, covers Deportes and En español. Once they are shown, every row
        // has a second line, so the count is the built-ins plus "Uno".
        a.tap("Mostrar las listas ocultas (2)")
        assertEquals(IptvLists.BUILT_IN.size + 1, a.views().count { it is TextView && it.text.contains("\n") })

        // Back closes the panel.
        a.onBackPressed()
        assertEquals(View.GONE, panel.visibility)
        assertFalse(a.isFinishing)
    }
}
