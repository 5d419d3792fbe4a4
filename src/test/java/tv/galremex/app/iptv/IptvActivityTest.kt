/*
 * Robolectric tests drive IptvActivity against playlists that SiteStub.put writes and that are
 * then fetched from localhost:8765. Each test saves a list, makes it the active one and builds the
 * activity. It then polls the main looper until the grid holds the expected channels, and checks
 * the screen and the state that IptvSession and IptvStore keep. The extension helpers read the
 * grid's adapter items, the chip row and the CardHolder tags of laid-out cards, so card() only
 * works after a layout pass.
 */
package tv.galremex.app.iptv

import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import site.SiteStub
import tv.galremex.app.R

/**
 * Every test runs on a 960 by 540 dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class IptvActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * SiteStub.ensure runs before every test, ahead of any SiteStub.put.
     */
    @Before fun start() = SiteStub.ensure()

    private fun m3u(vararg channels: Pair<String, String>) = "#EXTM3U\n" + channels.joinToString("") { (name, group) ->
        "#EXTINF:-1 group-title=\"$group\",$name\nhttp://localhost:8765/s/${name.replace(' ', '-')}.m3u8\n"
    }

    // Movies outnumber sports; "Sports" and "sport" are one category once labelled.
    private val list = m3u("Canal Noticias" to "News", "Cine Uno" to "Movies", "Cine Dos" to "Movies",
        "Cine Tres" to "Movies", "Fútbol Total" to "Sports", "Gol Plus" to "sport")

    /** IptvActivity with an own list on the stand-in as the active one. */
    private fun open(file: String, tv: Boolean = false): IptvActivity {
        // The cast to Saved.Ok makes the test fail at once if the store refuses the URL.
        val store = IptvStore(app)
        val saved = store.lists.add("Mi lista", "http://localhost:8765/lists/$file") as IptvLists.Saved.Ok
        store.setActive(saved.playlist.id)
        // The leanback feature has to be set before the build, because the activity reads it while
        // it is created.
        if (tv) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        return Robolectric.buildActivity(IptvActivity::class.java).setup().get()
    }

    /**
     * Each round advances the looper clock 20 ms and sleeps 20 ms of real time so background loads
     * can post back. After 500 rounds it fails with an error that names [what].
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        repeat(500) {
            // Also lets a frame pass, so the grid lays out.
            main.idleFor(Duration.ofMillis(20))
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun IptvActivity.grid() = findViewById<GridView>(R.id.iptv_grid)
    /**
     * Reads the adapter rather than the child views, so it also lists channels that are scrolled
     * out of view.
     */
    private fun IptvActivity.shown() = (0 until grid().count).map { (grid().getItemAtPosition(it) as Channel).name }
    private fun IptvActivity.chips() = (findViewById<ViewGroup>(R.id.iptv_chips).getChildAt(0) as ViewGroup)
        .let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
    /**
     * Matches by prefix because each chip label carries its count, as in "Deportes · 2".
     */
    private fun IptvActivity.chip(label: String) = chips().first { it.text.startsWith(label) }.performClick()
    private fun IptvActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only laid-out children have a CardHolder tag, so i must be a visible position.
     */
    private fun IptvActivity.card(i: Int) = grid().getChildAt(i).tag as IptvActivity.CardHolder

    @Test fun showsTheListByCategoryAndPlaysACard() {
        SiteStub.put("lists/main.m3u", list)
        val a = open("main.m3u")
        waitFor("channels") { a.grid().count == 6 }
        // "Sports" and "sport" merge into one chip of 2. That chip sits before Películas, which
        // has 3 channels, so the order is not by count.
        assertEquals(listOf("Todos · 6", "Deportes · 2", "Películas · 3", "Noticias · 1"),
            a.chips().map { it.text.toString() })
        assertEquals("Mi lista · 6 canales · actualizada ahora", a.text(R.id.iptv_subtitle))
        assertEquals("Cine Uno", a.card(1).name.text.toString())
        assertEquals("CU", a.card(1).initials.text.toString())

        // Clicking a card hands the player the whole list, the clicked index and the list name
        // through IptvSession, and stores that channel's URL as the last one.
        a.grid().performItemClick(a.grid().getChildAt(1), 1, 1)
        assertEquals(IptvPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("Cine Uno", IptvSession.current!!.name)
        assertEquals(6, IptvSession.channels.size)
        assertEquals("Mi lista", IptvSession.listName)
        assertEquals(IptvSession.current!!.url, IptvStore(app).lastChannelUrl)
    }

    @Test fun cachedCopyFirstThenFreshOnRefresh() {
        SiteStub.put("lists/cache.m3u", m3u("Uno" to "News", "Dos" to "News"))
        val first = open("cache.m3u")
        // The first activity downloads the two-channel copy that the second activity reads.
        waitFor("first load") { first.all.size == 2 }
        SiteStub.put("lists/cache.m3u", m3u("Uno" to "News", "Dos" to "News", "Tres" to "News"))
        // A young cached copy shows without a download.
        val a = Robolectric.buildActivity(IptvActivity::class.java).setup().get()
        waitFor("cached copy") { a.all.size == 2 }
        // The real sleep and idle give any background download time to land. Still finding 2
        // channels afterwards shows the cached copy was not replaced.
        Thread.sleep(300)
        main.idle()
        assertEquals(2, a.all.size)
        a.findViewById<View>(R.id.iptv_refresh).performClick()
        waitFor("fresh copy") { a.all.size == 3 }
        assertEquals("Lista actualizada · 3 canales", ShadowToast.getTextOfLatestToast())
        // A failed refresh keeps the list on screen and says so.
        Files.delete(SiteStub.root().resolve("lists/cache.m3u"))
        a.findViewById<View>(R.id.iptv_refresh).performClick()
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "No pudimos actualizar la lista" }
        assertEquals(3, a.grid().count)
    }

    @Test fun errorStateRetryAndStaleLoads() {
        // With no file the server answers 404, and that code appears in the message.
        Files.deleteIfExists(SiteStub.root().resolve("lists/late.m3u"))
        val a = open("late.m3u")
        val retry = a.findViewById<View>(R.id.iptv_retry)
        waitFor("error state") { retry.visibility == View.VISIBLE }
        assertEquals("No pudimos cargar la lista\n\nEl servidor respondió HTTP 404.", a.text(R.id.iptv_message))
        assertEquals(View.GONE, a.findViewById<View>(R.id.iptv_progress).visibility)

        SiteStub.put("lists/late.m3u", m3u("Uno" to "News"))
        retry.performClick()
        waitFor("channels") { a.grid().count == 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.iptv_state).visibility)

        // Results of a load that a newer one replaced are dropped.
        val stale = a.loadToken
        a.loadActive(false)
        val other = Channel("Otro", "http://localhost:8765/s/otro.m3u8", null, listOf("News"), null, null, null, emptyList())
        LoadActiveLoadedHandler(stale, a, false)(IptvStore.Loaded(IptvStore(app).active(), listOf(other), false, 0))
        LoadActiveErrorHandler(stale, a, true)(true, java.io.IOException("x"))
        Thread.sleep(300)
        main.idle()
        assertEquals(listOf("Uno"), a.shown())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun searchAndChipsFilter() {
        SiteStub.put("lists/filter.m3u", list)
        val a = open("filter.m3u")
        waitFor("channels") { a.all.size == 6 }
        val search = a.findViewById<EditText>(R.id.iptv_search)
        // Search ignores case, so "CINE" matches all three "Cine" channels, and the group line
        // reports the count.
        search.setText("CINE")
        assertEquals(listOf("Cine Uno", "Cine Dos", "Cine Tres"), a.shown())
        assertEquals("Todos los canales · 3 canales con “CINE”", a.text(R.id.iptv_group))
        // The chip and the search combine, and nothing matches both. Clearing the search keeps
        // Deportes selected, so its two channels show.
        a.chip("Deportes")
        assertEquals(emptyList<String>(), a.shown())
        assertEquals("Ningún canal coincide", a.text(R.id.iptv_message))
        search.setText("")
        assertEquals(listOf("Fútbol Total", "Gol Plus"), a.shown())
        assertEquals(View.GONE, a.findViewById<View>(R.id.iptv_state).visibility)
        assertEquals(listOf(false, true, false, false), a.chips().map { (it as android.widget.Checkable).isChecked })
        a.chip("Todos")
        assertEquals(6, a.shown().size)
    }

    @Test fun favoritesByLongPressAndTvHold() {
        SiteStub.put("lists/fav.m3u", list)
        val phone = open("fav.m3u")
        waitFor("channels") { phone.grid().count == 6 }
        val url = phone.all[0].url
        // Each long press toggles the favorite, so the second press removes it and hides the star
        // again.
        phone.grid().onItemLongClickListener.onItemLongClick(phone.grid(), phone.grid().getChildAt(0), 0, 0)
        main.idle()
        assertTrue(url in IptvStore(app).favorites())
        assertEquals(View.VISIBLE, phone.card(0).star.visibility)
        assertEquals("Agregado a favoritos", ShadowToast.getTextOfLatestToast())
        phone.grid().onItemLongClickListener.onItemLongClick(phone.grid(), phone.grid().getChildAt(0), 0, 0)
        main.idle()
        assertFalse(url in IptvStore(app).favorites())
        assertEquals(View.GONE, phone.card(0).star.visibility)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val c = Robolectric.buildActivity(IptvActivity::class.java).setup()
        val a = c.get()
        waitFor("channels") { a.grid().count == 6 }
        val grid = a.grid()
        assertTrue(grid.hasFocus())
        // The downTime and eventTime parameters let a press last a chosen time. Here 100 ms counts
        // as a quick press.
        fun key(action: Int, down: Long, at: Long) =
            grid.dispatchKeyEvent(KeyEvent(down, at, action, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        grid.setSelection(1)
        main.idle()
        // A quick press plays.
        var t = SystemClock.uptimeMillis()
        key(KeyEvent.ACTION_DOWN, t, t)
        key(KeyEvent.ACTION_UP, t, t + 100)
        assertEquals(IptvPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(1, IptvSession.index)
        // Back from the player, which zapped on: that channel is focused.
        IptvSession.index = 2
        c.pause().stop().restart().start().resume()
        waitFor("focus") { grid.selectedItemPosition == 2 }
        assertTrue(grid.hasFocus())
        // Held: the bar grows, then the favorite toggles while still held; the release plays nothing.
        t = SystemClock.uptimeMillis()
        key(KeyEvent.ACTION_DOWN, t, t)
        // After 900 ms the hold bar shows but the favorite is not yet set. After IptvHold.HOLD_MS
        // more it toggles while the key is still down, and the release starts no player.
        main.idleFor(Duration.ofMillis(900))
        assertEquals(View.VISIBLE, a.card(2).hold.visibility)
        assertFalse(a.all[2].url in IptvStore(app).favorites())
        main.idleFor(Duration.ofMillis(IptvHold.HOLD_MS))
        assertTrue(a.all[2].url in IptvStore(app).favorites())
        key(KeyEvent.ACTION_UP, t, SystemClock.uptimeMillis())
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(View.VISIBLE, a.card(2).star.visibility)
    }

    @Test fun updateCheckGivesTheControlBack() {
        // The finally block removes version.json so later tests never find it.
        SiteStub.put("app/version.json", """{"versionCode":3,"versionName":"1.0.2","url":"x.apk"}""")
        try {
            SiteStub.put("lists/upd.m3u", m3u("Uno" to "News"))
            val a = open("upd.m3u")
            val header = a.findViewById<ViewGroup>(R.id.iptv_header)
            val check = (0 until header.childCount).map { header.getChildAt(it) }
                .first { it is TextView && it.text == "Actualizar app" }
            check.performClick()
            // The button stays disabled while the check runs and is enabled again once the result
            // toast is shown.
            assertFalse(check.isEnabled)
            waitFor("result") { ShadowToast.getTextOfLatestToast() == "Ya tienes la versión más reciente (v1.0.2)" }
            assertTrue(check.isEnabled)
        } finally {
            Files.deleteIfExists(SiteStub.root().resolve("app/version.json"))
        }
    }
}
