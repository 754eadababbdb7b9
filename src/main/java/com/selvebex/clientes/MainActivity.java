/*
 * Registers both plugins before super.onCreate builds the Capacitor bridge, then applies the
 * full-screen setup to the ready bridge.
 */
package com.selvebex.clientes;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ProgresoPedidoPlugin.class);
    registerPlugin(BovedaPlugin.class);
    super.onCreate(savedInstanceState);
    PantallaCompleta.aplicar(this, getBridge());
  }
}
