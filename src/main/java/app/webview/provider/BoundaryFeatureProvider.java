package app.webview.provider;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Implementation of {@link FeatureProvider} which calls through to a {@code boundary}
 * {@link org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface}.
 */
public class BoundaryFeatureProvider implements FeatureProvider {
    /**
     * Every call goes straight to this boundary, and nothing is cached, so each result reflects
     * what the boundary reports at that moment.
     */
    public WebViewProviderFactoryBoundaryInterface boundary;
    public BoundaryFeatureProvider(WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public String[] supportedFeatures() {
        return boundary.getSupportedFeatures();
    }
}
