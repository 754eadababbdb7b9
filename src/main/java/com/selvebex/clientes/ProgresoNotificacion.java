/*
 * Shows or updates one ongoing progress notification per order link, and cancels it by the same
 * link. mostrar and terminar both derive the notification id from the link through id(), so a
 * later call with the same link replaces or removes the earlier one. On API 26 and up the channel
 * is created on first use, and tapping the notification opens MainActivity.
 */
package com.selvebex.clientes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Muestra la notificación de seguimiento que se va llenando: una barra con el
 * avance del pedido. Tocarla abre la app.
 */
public final class ProgresoNotificacion {

  public static final String CANAL = "seguimiento";

  private ProgresoNotificacion() {}

  /**
   * Keeps the hash's low 16 bits and ORs them into a fixed base, e.g. a hash of 0x12345678 gives
   * 0x5678 | 0x5E60000 = 0x5E65678. Links whose hashes share those 16 bits share one notification
   * and one PendingIntent.
   */
  private static int id(String vinculo) {
    return (vinculo.hashCode() & 0xFFFF) | 0x5E60000;
  }

  public static void mostrar(
    Context contexto,
    String vinculo,
    String titulo,
    String detalle,
    int progreso
  ) {
    // Anything but exactly 26 ASCII letters or digits is ignored silently; terminar skips this
    // check and only rejects null.
    if (vinculo == null || !vinculo.matches("[0-9A-Za-z]{26}")) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager administrador = contexto.getSystemService(NotificationManager.class);
      // The channel is created once; later calls find it and leave its settings alone.
      if (administrador != null && administrador.getNotificationChannel(CANAL) == null) {
        NotificationChannel canal = new NotificationChannel(
          CANAL,
          "Seguimiento del pedido",
          NotificationManager.IMPORTANCE_LOW
        );
        canal.setDescription("Por dónde viene tu pedido de hoy");
        canal.setShowBadge(false);
        administrador.createNotificationChannel(canal);
      }
    }

    Intent intencion = new Intent(contexto, MainActivity.class);
    intencion.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The id doubles as the request code, so each link has its own PendingIntent, which
    // FLAG_UPDATE_CURRENT updates in place.
    PendingIntent aApp = PendingIntent.getActivity(
      contexto,
      id(vinculo),
      intencion,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Progress is clamped to 0..100, e.g. 130 shows full and -5 shows empty; setOnlyAlertOnce
    // keeps repeated updates for one id silent.
    NotificationCompat.Builder notificacion = new NotificationCompat.Builder(contexto, CANAL)
      .setSmallIcon(R.drawable.ic_stat_gota)
      .setContentTitle(titulo)
      .setContentText(detalle)
      .setProgress(100, Math.max(0, Math.min(100, progreso)), false)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setContentIntent(aApp)
      // Red de seguridad: si nadie la cierra, se va sola a los 90 minutos.
      .setTimeoutAfter(90 * 60 * 1000L);

    try {
      NotificationManagerCompat.from(contexto).notify(id(vinculo), notificacion.build());
    } catch (SecurityException ignorada) {
      // Permiso de notificaciones negado: nada que mostrar.
    }
  }

  public static void terminar(Context contexto, String vinculo) {
    if (vinculo == null) return;
    NotificationManagerCompat.from(contexto).cancel(id(vinculo));
  }
}
