package com.selvebex.clientes;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

/**
 * Dibuja la app por detrás de la barra del reloj y de la barrita de abajo, y
 * le manda a la página las medidas de esas zonas.
 *
 * Las medidas quedan como variables de diseño de la página
 * (--aqua-top / --aqua-bottom) para que la app las use y respire el contenido.
 */
final class PantallaCompleta {

  private PantallaCompleta() {}

  static void aplicar(Activity actividad, Bridge bridge) {
    Window ventana = actividad.getWindow();

    // Edge-to-edge drawing: the insets are handled below instead of by the system.
    WindowCompat.setDecorFitsSystemWindows(ventana, false);
    ventana.setStatusBarColor(Color.TRANSPARENT);
    ventana.setNavigationBarColor(Color.TRANSPARENT);
    // Íconos claros en la barra de estado.
    WindowCompat
      .getInsetsController(ventana, ventana.getDecorView())
      .setAppearanceLightStatusBars(false);

    WebView navegador = bridge.getWebView();
    float densidad = actividad.getResources().getDisplayMetrics().density;

    // Último mensaje mandado, para repetirlo cuando la página vuelve a cargar.
    String[] ultimoMensaje = new String[1];

    // Runs again every time the bars, cutout or keyboard change.
    ViewCompat.setOnApplyWindowInsetsListener(
      navegador,
      (vista, insets) -> {
        Insets barras = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        int teclado = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

        // Achicar la vista web en la altura del teclado para que no tape el campo.
        ViewGroup.LayoutParams parametros = vista.getLayoutParams();
        // Setting the margin only when it changes avoids a layout pass that would fire the insets
        // again.
        if (
          parametros instanceof ViewGroup.MarginLayoutParams &&
          ((ViewGroup.MarginLayoutParams) parametros).bottomMargin != teclado
        ) {
          ((ViewGroup.MarginLayoutParams) parametros).bottomMargin = teclado;
          vista.setLayoutParams(parametros);
        }

        // Insets are in device pixels and CSS wants dp. Example: 72 px at density 3.0 gives
        // 24.0px.
        float arriba = barras.top / densidad;
        // Con teclado no hay barrita de abajo: todo el margen es del teclado.
        float abajo = teclado > 0 ? 0f : barras.bottom / densidad;
        // Locale.US keeps the decimal point, so the value is "24.0px" and not "24,0px", which CSS
        // would ignore.
        String mensaje = String.format(
          Locale.US,
          "document.documentElement.style.setProperty('--aqua-top','%.1fpx');" +
            "document.documentElement.style.setProperty('--aqua-bottom','%.1fpx');",
          arriba,
          abajo
        );
        // Held in a one-element array because the lambda cannot assign a local.
        ultimoMensaje[0] = mensaje;
        navegador.evaluateJavascript(mensaje, null);
        return insets;
      }
    );

    bridge.addWebViewListener(
      new WebViewListener() {
        @Override
        public void onPageLoaded(WebView vista) {
          // A reload clears the style properties, so the last measurement is sent again.
          if (ultimoMensaje[0] != null) {
            vista.evaluateJavascript(ultimoMensaje[0], null);
          }
        }
      }
    );

    // Pedir las medidas ya: si la vista ya estaba lista, este es el dato que
    // llega y lo guarda (y manda) el listener de arriba.
    ViewCompat.requestApplyInsets(navegador);
  }
}
