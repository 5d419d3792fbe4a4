/*
 * The four overloads of m that take arguments each pass them unchanged to a platform constructor
 * and return the new object. Overload resolution by argument types picks the target. No state is
 * kept, so calls may come in any order.
 */
package androidx.core.graphics

/**
 * Static wrappers around constructors of platform classes, so that callers
 * do not reference these API types directly.
 */
public object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * JvmStatic lets Java callers call these as static methods without going through INSTANCE.
     */
    @JvmStatic
    public fun m(
        intent: android.content.Intent?,
    ): android.app.job.JobWorkItem = android.app.job.JobWorkItem(intent)

    /**
     * Arguments keep their order, and importance is passed on with no range check here.
     */
    @JvmStatic
    public fun m(
        channelId: String?,
        channelName: CharSequence?,
        importance: Int,
    ): android.app.NotificationChannel = android.app.NotificationChannel(
        channelId,
        channelName,
        importance,
    )

    /**
     * Extras may be null and reach the constructor as they are.
     */
    @JvmStatic
    public fun m(
        context: android.content.Context?,
        tag: String?,
        extras: android.os.Bundle?,
    ): android.media.session.MediaSession = android.media.session.MediaSession(context, tag, extras)

    /**
     * Returns an unbuilt builder, so callers still set its fields and call build.
     */
    @JvmStatic
    public fun m(
        context: android.content.Context?,
        id: String?,
    ): android.content.pm.ShortcutInfo.Builder = android.content.pm.ShortcutInfo.Builder(context, id)

    @JvmStatic
    public fun m() {
    }
}
