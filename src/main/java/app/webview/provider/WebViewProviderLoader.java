/*
 * Resolves the FeatureProvider exposed as provider once, while the class is initialised. It asks
 * WebViewGlueCommunicator for an InvocationHandler and wraps it in a dynamic proxy implementing
 * WebViewProviderFactoryBoundaryInterface, using BoundaryInterfaceReflectionUtil's class loader; a
 * null handler leaves the boundary null. ClassNotFoundException gives an EmptyFeatureProvider with
 * no features. The three reflection failures are rethrown as RuntimeException, so the class fails
 * to initialise.
 */
package app.webview.provider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public class WebViewProviderLoader {
    public static final FeatureProvider provider;
    static {
        FeatureProvider p;

        // Without the WebView glue classes no features are reported.
        try {
            InvocationHandler h = WebViewGlueCommunicator.fetchGlueProviderFactoryImpl();
            WebViewProviderFactoryBoundaryInterface boundary = null;
            if (h != null) {
                boundary = (WebViewProviderFactoryBoundaryInterface)(
                    Proxy.newProxyInstance(
                        BoundaryInterfaceReflectionUtil.class.getClassLoader(),
                        new Class[] { WebViewProviderFactoryBoundaryInterface.class },
                        h
                    )
                );
            }
            p = new BoundaryFeatureProvider(boundary);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            p = new EmptyFeatureProvider();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        provider = p;
    }
}
