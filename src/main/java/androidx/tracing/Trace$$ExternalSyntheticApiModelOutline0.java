/*
 * Static helpers that each wrap one platform call: building a surface transaction, a tracing
 * config builder or a named sync group, setting a decode color space, or setting a view's gesture
 * exclusion rectangles. They keep no state and need no call order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.SurfaceControl;
import android.webkit.TracingConfig;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String surfaceSyncGroup) {
        return new SurfaceSyncGroup(surfaceSyncGroup);
    }

    /**
     * Changes the given options in place, so decodes that use them request this color space.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
