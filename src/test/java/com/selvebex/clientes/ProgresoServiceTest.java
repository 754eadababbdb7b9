/*
 * Builds the service that the manifest registers for Firebase messaging events and feeds it
 * RemoteMessage objects made from plain key-value bundles. Messages of tipo progreso post, update
 * or cancel the same order notification that the plugin shows, under the shared id. A message that
 * carries a notification part goes to the PushNotifications plugin's listener instead and posts no
 * progress notification.
 */
package com.selvebex.clientes;

import static com.selvebex.clientes.ProgresoPedidoPluginTest.VINCULO;
import static com.selvebex.clientes.ProgresoPedidoPluginTest.avisos;
import static com.selvebex.clientes.ProgresoPedidoPluginTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgresoServiceTest {

  private ProgresoService servicio;

  /** Starts the service that the manifest declares for Firebase's messages. */
  @Before
  public void iniciar() throws Exception {
    List<ResolveInfo> servicios = RuntimeEnvironment.getApplication().getPackageManager()
      .queryIntentServices(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.selvebex.clientes"), 0);
    // Exactly one service in this package must answer that action, and its class must extend
    // ProgresoService, or asSubclass throws.
    assertEquals(1, servicios.size());
    Class<? extends ProgresoService> clase =
      Class.forName(servicios.get(0).serviceInfo.name).asSubclass(ProgresoService.class);
    servicio = Robolectric.buildService(clase).create().get();
  }

  /** A push message as Firebase delivers it: its data, and "gcm.n." keys for a notification part. */
  private static RemoteMessage mensaje(String... claves) {
    Bundle datos = new Bundle();
    // Arguments are read as key and value pairs; an odd count throws at the last key.
    for (int i = 0; i < claves.length; i += 2) datos.putString(claves[i], claves[i + 1]);
    return new RemoteMessage(datos);
  }

  @Test
  public void progresoActualizaLaBarraYFinLaCierra() {
    String largo = "x".repeat(130);
    servicio.onMessageReceived(mensaje("tipo", "progreso", "vinculo", VINCULO, "title", largo,
      "body", "Llega pronto", "progreso", "40"));
    Notification aviso = avisos(servicio).getNotification(id(VINCULO));
    // A 130-character title is cut to its first 120 characters.
    assertEquals(largo.substring(0, 120), aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Llega pronto", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(40, aviso.extras.getInt(Notification.EXTRA_PROGRESS));

    // This message has no title and a progress that is not a number; the title falls back to Tu
    // pedido and the progress to 0, so each message rebuilds the notification rather than keeping
    // earlier values.
    servicio.onMessageReceived(mensaje("tipo", "progreso", "vinculo", VINCULO, "progreso", "casi"));
    aviso = avisos(servicio).getNotification(id(VINCULO));
    assertEquals("Tu pedido", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(0, aviso.extras.getInt(Notification.EXTRA_PROGRESS));

    servicio.onMessageReceived(mensaje("tipo", "progreso", "vinculo", VINCULO, "fin", "1"));
    assertEquals(0, avisos(servicio).size());
  }

  @Test
  public void unAvisoComunSigueAlPluginDePush() throws Exception {
    Bridge bridge = MainActivityTest.iniciar().getBridge();
    // The page listens, as it adds its listener; the listener's call stays open for each event.
    String escucha = MainActivityTest.postear(bridge, "PushNotifications", "addListener",
      "{\"eventName\":\"pushNotificationReceived\"}");

    // gcm.n.e set to 1 marks a notification part, and it takes precedence over tipo progreso,
    // which posts nothing here.
    servicio.onMessageReceived(mensaje("gcm.n.e", "1", "gcm.n.title", "Promo", "tipo", "progreso",
      "vinculo", VINCULO));
    String recibido = MainActivityTest.respuesta(bridge, escucha);
    assertTrue(recibido, recibido.contains("\"title\":\"Promo\""));
    assertEquals(0, avisos(servicio).size());
  }
}
