package com.selvebex.clientes;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe el aviso del seguimiento antes de que Android lo muestre: si trae la
 * orden de actualizar el progreso (y no un aviso común), lo convierte en la
 * notificación que se va llenando. Los demás avisos siguen su curso normal.
 */
public class ProgresoService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage mensaje) {
    Map<String, String> datos = mensaje.getData();
    // Si este aviso trae notification, dejarlo al camino acostumbrado. Solo
    // las órdenes silenciosas de avance se convierten en la barra.
    if (mensaje.getNotification() != null || !"progreso".equals(datos.get("tipo"))) {
      // Hands the message to the push plugin's normal handling.
      super.onMessageReceived(mensaje);
      return;
    }

    String vinculo = datos.get("vinculo");
    // "1" is the only value that ends tracking; any other value of fin updates the bar.
    if ("1".equals(datos.get("fin"))) {
      ProgresoNotificacion.terminar(this, vinculo);
      return;
    }

    int progreso = 0;
    try {
      // A missing or non-numeric value throws, so the bar shows 0.
      progreso = Integer.parseInt(datos.get("progreso"));
    } catch (Exception ignorada) {}
    ProgresoNotificacion.mostrar(
      this,
      vinculo,
      recortar(datos.get("title"), "Tu pedido"),
      recortar(datos.get("body"), ""),
      progreso
    );
  }

  /**
   * Caps text at 120 characters. Null falls back to the default.
   */
  private static String recortar(String valor, String respaldo) {
    if (valor == null) return respaldo;
    return valor.length() > 120 ? valor.substring(0, 120) : valor;
  }
}
