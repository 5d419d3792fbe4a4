package tv.galremex.app.iptv

/**
 * A string key/value store, behind an interface so [IptvLists] doesn't depend
 * on a concrete storage.
 */
interface IptvPrefs {
    fun string(key: String): String?

    fun setString(key: String, value: String?)

    fun stringSet(key: String): Set<String>

    /**
     * A null value clears the key; restoreBuiltIns relies on this to unhide every built-in.
     */
    fun setStringSet(key: String, value: Set<String>?)
}
