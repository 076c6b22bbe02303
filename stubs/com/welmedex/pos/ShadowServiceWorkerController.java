package com.welmedex.pos;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the WebView provider's service-worker controller, which Robolectric lacks: the framework's
 * getInstance() fails there, and Capacitor's bridge calls it when it loads the WebView. Robolectric's WebView runs
 * no service workers, so the client that the bridge hands in is never called. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
