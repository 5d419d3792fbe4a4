/*
 * Each method ignores the intent it is given and returns null or false, whatever extras that
 * intent carries.
 */
package tv.galremex.app

import android.content.Intent

/**
 * Release stubs: every debug hook is off.
 */
object DebugHarness {
    fun welcome(intent: Intent): String? = null
    fun introFreezeMs(intent: Intent): Long? = null
    fun introReducedMotion(intent: Intent): Boolean = false
    fun skipInstallPermission(intent: Intent): Boolean = false
    fun page(intent: Intent): Pair<String, String>? = null
}
