/*
 * Exercises the updater end to end against the local SiteStub site, which serves version.json and
 * APK files. A check runs from MainActivity's resume or from Updater.checkNow on a plain Activity,
 * and the tests drive the AlertDialogs it shows. They then read installer sessions, broadcasts to
 * UpdateStatusReceiver and toasts. The site answers on real threads, so waitFor alternates
 * main-looper idles with real sleeps. The After hook deletes version.json so that later tests
 * starting MainActivity are not offered an update.
 */
package tv.galremex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import site.SiteStub
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    /**
     * The Robolectric application; its package manager, shadow, preferences and strings are what
     * every helper reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads packageInstaller again from the package manager.
     */
    private val installer get() = app.packageManager.packageInstaller

    @Before fun start() = SiteStub.ensure()

    // Other tests start MainActivity too: leave no newer version behind.
    @After fun clean() { Files.deleteIfExists(SiteStub.root().resolve("app/version.json")) }

    /**
     * Writes version.json with the given versionCode, a fixed versionName 1.0.3 and notes in "es"
     * and "en"; version(4) names galremex-1.0.3.apk.
     */
    private fun version(code: Int, url: String = "galremex-1.0.3.apk") = SiteStub.put(
        "app/version.json",
        """{"versionCode":$code,"versionName":"1.0.3","url":"$url",""" +
            """"notes":{"es":"Canales nuevos\nMenos cortes","en":"New channels"}}""",
    )

    /**
     * Gives up after 500 rounds of idle, check and a 20 ms sleep, so at least about 10 s of real
     * time, and names the awaited thing in the AssertionError. The check follows the idle so that
     * a result posted to the main looper is already seen.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // Real time: Robolectric's clock stands still while the stand-in answers.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null and so do
     * title() and message().
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun title() = dialog()?.let { shadowOf(it).title?.toString() }
    private fun message() = dialog()?.let { shadowOf(it).message?.toString() }
    /**
     * Fails with a NullPointerException when no dialog is showing; the idle runs whatever the
     * button's handler posted.
     */
    private fun click(which: Int) {
        dialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun sessions() = installer.allSessions
    // Robolectric's installer answers a commit at once through its IntentSender, without a status.
    private fun committed() = shadowOf(app).broadcastIntents.any {
        it.component?.className == UpdateStatusReceiver::class.java.name
    }

    /**
     * Spanish resources, so the offer's message is expected to carry the "es" notes.
     */
    @Config(qualifiers = "es")
    @Test fun updateIsOfferedDownloadedAndInstalled() {
        SiteStub.put("app/galremex-1.0.3.apk", "PK fake apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // MainActivity's resume runs the automatic check: it fails without the version file…
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first, failing check shows up only as a GalreMexApp log line ending in "→ ERROR".
        waitFor("failed check") { ShadowLog.getLogsForTag("GalreMexApp").any { it.msg.endsWith("→ ERROR") } }
        // …and the next resume checks again.
        version(4)
        // Pausing and resuming reruns the automatic check, now with version.json in place.
        c.pause().resume()
        waitFor("offer") { title() == text(R.string.update_title, "1.0.3") }
        assertTrue(message()!!.contains("Canales nuevos"))
        // Accepting the offer starts the download; the commit follows once the APK from the site
        // has arrived.
        click(DialogInterface.BUTTON_POSITIVE)
        waitFor("committed session") { committed() }
        Thread.sleep(100) // lets that answer reach the main looper first
        shadowOf(Looper.getMainLooper()).idle()
        // The committed session must belong to this app's own package.
        val id = sessions()[0].sessionId
        assertEquals(app.packageName, sessions()[0].appPackageName)
        assertTrue(ShadowToast.showedToast(text(R.string.update_done)))
        // The installer's status, through the IntentSender the session was committed with.
        val sender: IntentSender = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver")
        sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(text(R.string.update_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun checkFailsOnAMissingOrMalformedFile() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fresh Updater on each call; the callback is awaited because the answer arrives from
        // another thread.
        fun check(): Updater.Result {
            var got: Updater.Result? = null
            Updater(activity).checkNow { got = it }
            waitFor("result") { got != null }
            return got!!
        }
        // No version.json exists yet, because the After hook removed it.
        assertEquals(Updater.Result.ERROR, check())
        SiteStub.put("app/version.json", "<html>not json</html>")
        assertEquals(Updater.Result.ERROR, check())
        // Neither failure may leave an update dialog behind.
        assertNull(dialog())
    }

    @Test fun installWaitsForThePermission() {
        SiteStub.put("app/galremex-1.0.3.apk", "PK fake apk")
        version(4)
        // Without install permission, accepting the offer must lead to the update_permission
        // explanation instead of a session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("offer") { title() != null }
        click(DialogInterface.BUTTON_POSITIVE)
        waitFor("permission") { message() == text(R.string.update_permission) }
        click(DialogInterface.BUTTON_POSITIVE)
        // The settings screen is opened for this package only, as package:<name>.
        val settings = shadowOf(c.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Back without the permission: explained again, nothing installed.
        c.pause().resume()
        // On resume the explanation is back at once, with no waitFor needed.
        assertEquals(text(R.string.update_permission), message())
        assertTrue(sessions().isEmpty())
        click(DialogInterface.BUTTON_POSITIVE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With the permission granted, the next resume goes on to the commit.
        c.pause().resume()
        waitFor("committed session") { committed() }
    }

    @Test fun cancelOrFailureInstallsNothing() {
        // Big enough that the download is still running when Cancel is pressed.
        SiteStub.put("app/big.apk", "x".repeat(4_000_000))
        // The offer's url is resolved on the site, so big.apk is served from app/big.apk.
        version(4, "big.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Updater(activity).checkNow {}
        waitFor("offer") { title() != null }
        // Clicked without an idle, so that runOneTask can run just that click's task.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // only "update now", not the download's news
        assertEquals(text(R.string.update_downloading), title())
        // The negative button of the downloading dialog cancels it.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertNull(dialog())
        // Gives the download thread time to end before the check that no session and no toast came
        // of it.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sessions().isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())

        // The APK the version file names is missing: the failure is said, nothing installed.
        version(4, "missing.apk")
        Updater(activity).checkNow {}
        waitFor("offer") { title() == text(R.string.update_title, "1.0.3") }
        click(DialogInterface.BUTTON_POSITIVE)
        // A missing APK ends in the update_failed toast, with no dialog left open.
        waitFor("failure") { ShadowToast.getTextOfLatestToast() == text(R.string.update_failed) }
        assertNull(dialog())
        assertTrue(sessions().isEmpty())
    }

    /**
     * English resources pick the "en" notes from the stored preferences.
     */
    @Config(qualifiers = "en")
    @Test fun whatsNewShowsOnceAfterAnUpdateInTheDevicesLanguage() {
        // What the previous version kept when it downloaded this one; its welcome was seen before.
        app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putInt("notes_code", 3)
            .putString("notes_es", "Canales en HD\nMenos cortes").putString("notes_en", "HD channels\nFewer drops").commit()
        // The welcome counts as seen, as on a device that ran the previous version.
        WelcomeOverlay.markShown(app)
        val s = Shell()
        // The page answers the welcome's probe with "idle", and the what's-new dialog is then
        // expected right away.
        s.finish("\"idle\"")
        assertEquals(text(R.string.whats_new_title, BuildConfig.VERSION_NAME), title())
        // Each stored line gets a "• " prefix, so "HD channels\nFewer drops" becomes "• HD
        // channels\n• Fewer drops".
        assertEquals("• HD channels\n• Fewer drops", message())
        click(DialogInterface.BUTTON_POSITIVE)
        // Once confirmed, the notes are no longer pending, so they show only once.
        assertFalse(Updater(s.act).whatsNewPending())
    }
}
