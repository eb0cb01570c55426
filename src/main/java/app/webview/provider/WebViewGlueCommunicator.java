/*
 * Reaches the support-library glue inside the WebView package by reflection and hands back its
 * provider factory as an InvocationHandler.
 */
package app.webview.provider;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

/**
 * Loads the provider factory of the WebView package's support-library glue. Without the glue
 * (no WebView class loader, or an old WebView) Class.forName throws ClassNotFoundException.
 */
public class WebViewGlueCommunicator {

    public static InvocationHandler fetchGlueProviderFactoryImpl() throws IllegalAccessException,
            InvocationTargetException, ClassNotFoundException, NoSuchMethodException {
        // Passing false loads the class without running its static initializers; invoke(null)
        // works because the factory method is called as a static method.
        Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil",
                false, WebView.getWebViewClassLoader());
        return (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }
}
