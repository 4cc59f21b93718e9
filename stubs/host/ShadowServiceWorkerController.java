// Stand-in for the phone's WebView: Robolectric has no WebView factory to make a
// ServiceWorkerController, so this shadow hands Capacitor's bridge one that
// takes its settings and client calls without a WebView behind them.
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    static class Controller extends ServiceWorkerController {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Settings come back null and the client is dropped, unlike the platform controller.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }
}
