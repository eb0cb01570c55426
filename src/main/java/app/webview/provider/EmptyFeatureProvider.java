package app.webview.provider;

/**
 * A FeatureProvider which returns no features.
 */
public class EmptyFeatureProvider implements FeatureProvider {
    /**
     * One shared zero-length array returned on every call; it has no elements that a caller could
     * alter.
     */
    public static final String[] EMPTY = new String[0];

    @Override
    public String[] supportedFeatures() {
        return EMPTY;
    }
}
