package org.chromium.support_lib_glue;

import android.os.Build;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the WebView engine's side of androidx.webkit (the host's part, which
 * Robolectric lacks): androidx.webkit loads this class through {@link WebView#getWebViewClassLoader()}
 * and calls {@link #createWebViewProviderFactory()}. It offers only WEB_MESSAGE_LISTENER and keeps
 * the listener a page's messages go to, so a test can post them as the engine would.
 */
public final class SupportLibReflectionUtil {

    /** The last listener added: its name, allowed origins and handler. */
    public static String name;
    public static String[] originRules;
    public static InvocationHandler listener;

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView": return webView();
                default: return null;
            }
        };
    }

    private static InvocationHandler webView() {
        return (proxy, method, args) -> {
            if (method.getName().equals("addWebMessageListener")) {
                name = (String) args[0];
                originRules = (String[]) args[1];
                listener = (InvocationHandler) args[2];
            }
            return null;
        };
    }

    /** Hands androidx.webkit this class's loader as the engine's. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        @Implementation(minSdk = Build.VERSION_CODES.P)
        protected static ClassLoader getWebViewClassLoader() {
            return SupportLibReflectionUtil.class.getClassLoader();
        }
    }
}
