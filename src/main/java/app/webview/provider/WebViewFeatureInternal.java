/*
 * Describes each WebView feature by its enum name, the name the WebView package uses and the first
 * SDK with framework support, and keeps the package's reported feature names in a set. The
 * constructor takes publicFeatureValue from name(), so it always equals the constant's own name.
 */
package app.webview.provider;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The WebView features that the app checks: publicFeatureValue is the feature's name,
 * internalFeatureValue the name that the WebView package reports, osVersion the first SDK whose
 * framework supports it (-1 for none).
 */
public enum WebViewFeatureInternal {
    FORCE_DARK("FORCE_DARK", Build.VERSION_CODES.Q);

    public final String publicFeatureValue;
    public final String internalFeatureValue;
    public final int osVersion;

    WebViewFeatureInternal(String webViewFeature, int frameworkSdk) {
        publicFeatureValue = name();
        internalFeatureValue = webViewFeature;
        osVersion = frameworkSdk;
    }

    // The features that the WebView package reports, read once on first use.
    public static class LazyHolder {
        /**
         * The HashSet keeps one entry per name, so a provider reporting a name twice still yields
         * a single member; lookups are by exact string.
         */
        public static final Set<String> WEBVIEW_APK_FEATURES =
                new HashSet<>(Arrays.asList(WebViewProviderLoader.provider.supportedFeatures()));
    }
}
