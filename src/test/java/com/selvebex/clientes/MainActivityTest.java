package com.selvebex.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {

  /** Starts the app as the launcher does, with the installed WebView and key store a phone has. */
  static MainActivity iniciar() throws Exception {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.1";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.selvebex.clientes");
    @SuppressWarnings("unchecked")
    Class<MainActivity> clase =
      (Class<MainActivity>) Class.forName(lanzador.getComponent().getClassName());
    return Robolectric.buildActivity(clase, lanzador).setup().get();
  }

  private static int llamadas;

  /**
   * Posts a plugin call as the page does, through the bridge's androidBridge, and returns the
   * bridge's answer to the page, window.Capacitor.fromNative({...}), once it has come.
   */
  static String llamar(Bridge bridge, String plugin, String metodo, String opciones)
    throws Exception {
    return respuesta(bridge, postear(bridge, plugin, metodo, opciones));
  }

  /** Posts a plugin call as the page does and returns its callback id. */
  static String postear(Bridge bridge, String plugin, String metodo, String opciones) {
    String id = String.valueOf(++llamadas);
    MessageHandler androidBridge = (MessageHandler)
      shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    androidBridge.postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin +
        "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}"
    );
    return id;
  }

  /** Runs the plugin thread and the UI thread until the page has the answer for that call. */
  static String respuesta(Bridge bridge, String id) throws Exception {
    String[] js = new String[1];
    correrHasta(() -> {
      js[0] = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
      return js[0] != null && js[0].contains("\"callbackId\":\"" + id + "\"");
    });
    return js[0];
  }

  /** Runs the plugin thread and the UI thread until the condition holds. */
  static void correrHasta(BooleanSupplier condicion) throws Exception {
    for (int vuelta = 0; vuelta < 500; vuelta++) {
      for (Looper hilo : ShadowLooper.getAllLoopers()) shadowOf(hilo).idle();
      if (condicion.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("Nunca se cumplió");
  }

  @Test
  public void arrancaConSusPluginsYLaPaginaDeBordeABorde() throws Exception {
    Bridge bridge = iniciar().getBridge();
    assertNotNull(bridge.getPlugin("ProgresoPedido"));
    assertNotNull(bridge.getPlugin("Boveda"));
    assertNotNull(bridge.getPlugin("PushNotifications"));
    WebView navegador = bridge.getWebView();
    assertEquals(bridge.getAppUrl(), shadowOf(navegador).getLastLoadedUrl());
    // The web view asks its client for that address's root, and gets the bundled page.
    WebResourceResponse pagina = shadowOf(navegador).getWebViewClient()
      .shouldInterceptRequest(navegador, pedido(bridge.getAppUrl() + "/"));
    String html = new String(pagina.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html, html.contains("<title>Selvebex</title>"));

    ViewCompat.dispatchApplyWindowInsets(navegador, insets(0));
    String barras = shadowOf(navegador).getLastEvaluatedJavascript();
    assertTrue(barras, barras.contains("'--aqua-top','24.0px'"));
    assertTrue(barras, barras.contains("'--aqua-bottom','16.0px'"));

    ViewCompat.dispatchApplyWindowInsets(navegador, insets(300));
    assertEquals(300, ((ViewGroup.MarginLayoutParams) navegador.getLayoutParams()).bottomMargin);
    String teclado = shadowOf(navegador).getLastEvaluatedJavascript();
    assertTrue(teclado, teclado.contains("'--aqua-top','24.0px'"));
    assertTrue(teclado, teclado.contains("'--aqua-bottom','0.0px'"));

    // The page loads again: it gets the last message once more. Robolectric's web view reports no
    // progress, so the finished page is one that reports 100, as a phone's does.
    WebView recargada = new WebView(navegador.getContext()) {
      @Override
      public int getProgress() {
        return 100;
      }
    };
    shadowOf(navegador).getWebViewClient().onPageFinished(recargada, bridge.getAppUrl());
    assertEquals(teclado, shadowOf(recargada).getLastEvaluatedJavascript());
  }

  private static WebResourceRequest pedido(String direccion) {
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(direccion);
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return false;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return new HashMap<>();
      }
    };
  }

  private static WindowInsetsCompat insets(int teclado) {
    return new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, teclado))
      .build();
  }
}
