package com.selvebex.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {

  /** Starts the app as the launcher does, with the installed WebView a phone has. */
  static MainActivity iniciar() throws Exception {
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

  @Test
  public void arrancaConSusPluginsYLaPaginaDeBordeABorde() throws Exception {
    Bridge bridge = iniciar().getBridge();
    assertNotNull(bridge.getPlugin("ProgresoPedido"));
    assertNotNull(bridge.getPlugin("Boveda"));
    assertNotNull(bridge.getPlugin("PushNotifications"));
    WebView navegador = bridge.getWebView();
    assertEquals(bridge.getAppUrl(), shadowOf(navegador).getLastLoadedUrl());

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

  private static WindowInsetsCompat insets(int teclado) {
    return new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, teclado))
      .build();
  }
}
