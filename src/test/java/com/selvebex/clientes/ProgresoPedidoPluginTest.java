/*
 * Calls the ProgresoPedido plugin's mostrar and terminar methods through the bridge and inspects
 * the resulting notification in Robolectric's notification manager, looked up by the id that the
 * id helper derives from the link. VINCULO, avisos and id are also used by ProgresoServiceTest, so
 * the plugin and the push service must post under the same id.
 */
package com.selvebex.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ProgresoPedidoPluginTest {

  static final String VINCULO = "01J8ZQ4M7K2X9B3C5D6E7F8G9H";

  private MainActivity app;
  private Bridge bridge;

  @Before
  public void iniciar() throws Exception {
    app = MainActivityTest.iniciar();
    bridge = app.getBridge();
  }

  static ShadowNotificationManager avisos(android.content.Context contexto) {
    return shadowOf(contexto.getSystemService(NotificationManager.class));
  }

  /**
   * Keeps the low 16 bits of the hash and sets a fixed prefix whose own low 16 bits are zero, so a
   * hash of 0x12345678 gives 0x5E65678; links whose hashes share their low 16 bits get the same
   * id.
   */
  static int id(String vinculo) {
    return (vinculo.hashCode() & 0xFFFF) | 0x5E60000;
  }

  @Test
  public void mostrarDesdeLaPaginaYTerminar() throws Exception {
    // A progress of 150 shows as 100 (checked below), and -5 in the next test shows as 0, so the
    // value is held to the range 0 to 100.
    String respuesta = MainActivityTest.llamar(bridge, "ProgresoPedido", "mostrar",
      "{\"vinculo\":\"" + VINCULO + "\",\"titulo\":\"En camino\",\"detalle\":\"A 3 cuadras\"," +
        "\"progreso\":150}");
    assertTrue(respuesta, respuesta.contains("\"success\":true"));

    Notification aviso = avisos(app).getNotification(id(VINCULO));
    assertNotNull(aviso);
    assertEquals(ProgresoNotificacion.CANAL, aviso.getChannelId());
    assertNotNull(
      app.getSystemService(NotificationManager.class).getNotificationChannel(ProgresoNotificacion.CANAL)
    );
    assertEquals("En camino", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A 3 cuadras", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(100, aviso.extras.getInt(Notification.EXTRA_PROGRESS));
    assertTrue((aviso.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(R.drawable.ic_stat_gota, aviso.getSmallIcon().getResId());
    assertNotNull(aviso.getSmallIcon().loadDrawable(app));
    assertEquals(
      MainActivity.class.getName(),
      shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName()
    );

    respuesta = MainActivityTest.llamar(bridge, "ProgresoPedido", "terminar",
      "{\"vinculo\":\"" + VINCULO + "\"}");
    assertTrue(respuesta, respuesta.contains("\"success\":true"));
    assertEquals(0, avisos(app).size());
  }

  @Test
  public void mostrarSinTituloNiDetalleUsaLosDeSiempre() throws Exception {
    MainActivityTest.llamar(bridge, "ProgresoPedido", "mostrar",
      "{\"vinculo\":\"" + VINCULO + "\",\"progreso\":-5}");
    Notification aviso = avisos(app).getNotification(id(VINCULO));
    assertEquals("Tu pedido", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0, aviso.extras.getInt(Notification.EXTRA_PROGRESS));
  }

  @Test
  public void unVinculoMalFormadoNoMuestraNadaPeroResponde() throws Exception {
    // Dropping the first character and appending a hyphen keeps the length but breaks the link's
    // form; the call still succeeds while nothing is posted.
    String respuesta = MainActivityTest.llamar(bridge, "ProgresoPedido", "mostrar",
      "{\"vinculo\":\"" + VINCULO.substring(1) + "-\"}");
    assertTrue(respuesta, respuesta.contains("\"success\":true"));
    assertEquals(0, avisos(app).size());
  }
}
