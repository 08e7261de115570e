/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a controller whose settings
 * are null and whose client setter does nothing, so startup code that touches service workers can
 * run.
 */
package de.belvira.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part that Robolectric lacks: a ServiceWorkerController with no service workers. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new instance is made on every call, so nothing set on one is seen by the next.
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
