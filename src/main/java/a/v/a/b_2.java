package a.v.a;

import android.os.Build;

import app.webview.provider.WebViewProviderLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The WebView features that the app checks: b is the feature's name, c the name that the WebView
 * package reports, d the first SDK whose framework supports it (-1 for none).
 */
public enum b_2 {
    FORCE_DARK("FORCE_DARK", Build.VERSION_CODES.Q);

    public final String b;
    public final String c;
    public final int d;

    b_2(String webViewFeature, int frameworkSdk) {
        b = name();
        c = webViewFeature;
        d = frameworkSdk;
    }

    // The features that the WebView package reports, read once on first use.
    public static class a_2 {
        public static final Set<String> a_5 =
                new HashSet<>(Arrays.asList(WebViewProviderLoader.provider.supportedFeatures()));
    }
}
