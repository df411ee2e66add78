/*
 * Shadows ServiceWorkerController so that getInstance always returns one shared stub. The stub
 * hands out null service-worker settings and ignores any client it is given, so callers must
 * tolerate a null there.
 */
package pl.belrilio.radar;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a phone's WebView has a ServiceWorkerController, Robolectric has none. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
