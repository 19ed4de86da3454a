/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a controller that returns no
 * settings and ignores the client it is given.
 */
package ca.callenex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Host part: Robolectric has no ServiceWorkerController, which Capacitor's Bridge asks for at start.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new object is made on every call and nothing is stored, so a client set on one is
        // never seen again.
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
