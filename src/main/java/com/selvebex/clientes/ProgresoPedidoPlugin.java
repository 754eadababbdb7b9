package com.selvebex.clientes;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente al aviso del seguimiento, para cuando la app está abierta y el avance
 * viene de ella misma. Por el camino del aviso le llega cuando la app está
 * cerrada.
 */
@CapacitorPlugin(name = "ProgresoPedido")
public class ProgresoPedidoPlugin extends Plugin {

  @PluginMethod
  public void mostrar(PluginCall llamada) {
    // A call with a missing or malformed link still resolves, even though nothing is shown.
    ProgresoNotificacion.mostrar(
      getContext(),
      llamada.getString("vinculo"),
      llamada.getString("titulo", "Tu pedido"),
      llamada.getString("detalle", ""),
      llamada.getInt("progreso", 0)
    );
    llamada.resolve(new JSObject());
  }

  @PluginMethod
  public void terminar(PluginCall llamada) {
    // Resolves even when no notification with that id is shown.
    ProgresoNotificacion.terminar(getContext(), llamada.getString("vinculo"));
    llamada.resolve();
  }
}
