package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's ServiceWorkerController, which Robolectric does not support.
 * Capacitor's Bridge hands it the client that serves the app's files to service workers; this one
 * keeps that client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
    private ServiceWorkerClient cliente;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient cliente) {
      this.cliente = cliente;
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLADOR;
  }
}
