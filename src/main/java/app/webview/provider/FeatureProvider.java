package app.webview.provider;

/**
 * Supplies the names of the WebView features that are supported.
 */
public interface FeatureProvider {
    /**
     * @return the names of the supported features
     */
    public String[] supportedFeatures();
}
