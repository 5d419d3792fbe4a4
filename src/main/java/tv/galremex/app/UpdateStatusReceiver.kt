/*
 * Handles the status broadcasts a PackageInstaller session sends during a self-update. Depending
 * on the status, it opens the installer's confirmation screen, shows a success or failure toast,
 * or stays silent when the user aborted. The companion builds the IntentSender that the session is
 * committed with, pointing explicitly at this receiver inside this package.
 */
package tv.galremex.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * Carries the result of a self-update install session.
 */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE, so an intent without one ends in the
        // failure toast.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "update: session $session status $status ${message ?: ""}")
        when (status) {
            // The installer needs the user to confirm.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                runCatching {
                    // NEW_TASK is required because a receiver's Context is not an activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Log.w(TAG, "update: can't show the confirmation", it) }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, R.string.update_installed, Toast.LENGTH_LONG).show()
            PackageInstaller.STATUS_FAILURE_ABORTED -> Unit // the user declined; nothing to report
            else ->
                Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "GalreMexApp"
        private const val ACTION = "tv.galremex.app.UPDATE_STATUS"

        /** One receiver for every session; the session id keeps each PendingIntent apart. */
        fun sender(c: Context, sessionId: Int): IntentSender {
            val intent = Intent(ACTION)
                .setClass(c, UpdateStatusReceiver::class.java)
                .setPackage(c.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // From Android 12 a PendingIntent must declare its mutability, and a mutable one
                // lets the installer add the status extras read in onReceive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // When a session id is reused, FLAG_UPDATE_CURRENT replaces the extras on the existing
            // PendingIntent instead of creating another.
            val pending = PendingIntent.getBroadcast(
                c, sessionId, intent, flags,
            )
            return pending.intentSender
        }
    }
}
