/*
 * Drives the Boveda plugin through the Capacitor bridge as the page would, with Robolectric's
 * biometric manager set to a strong sensor, and checks the results directly in the preferences
 * file selvebex_boveda and in the key store. Sealing a token stores it, not in plain text, under
 * sellado.bio.<slot>, with a key under the alias selvebex.clientes.boveda.bio.<slot>. Opening
 * shows a fingerprint prompt that ShadowSensorBiometrico answers, or is refused without a prompt
 * when the seal or key is gone or invalidated. abrir must be posted before reconocer is called,
 * and the answer is collected after that.
 */
package com.selvebex.clientes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.getcapacitor.Bridge;

import java.security.KeyStore;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.AndroidKeyStore;
import stubs.ShadowSensorBiometrico;

@RunWith(RobolectricTestRunner.class)
public class BovedaPluginTest {

  private MainActivity app;
  private Bridge bridge;
  private ShadowBiometricManager sensor;
  private SharedPreferences sellos;
  private KeyStore llaves;

  @Before
  public void iniciar() throws Exception {
    // Each test gets a new app and, through iniciar, a new AndroidKeyStore stub provider that
    // holds no keys, so keys made by one test never reach the next.
    app = MainActivityTest.iniciar();
    bridge = app.getBridge();
    sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(true);
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    sellos = app.getSharedPreferences("selvebex_boveda", Context.MODE_PRIVATE);
    // This must follow iniciar, which installed the provider this name resolves to, and load must
    // come before any other KeyStore call or that call throws.
    llaves = KeyStore.getInstance("AndroidKeyStore");
    llaves.load(null);
  }

  private String llamar(String metodo, String opciones) throws Exception {
    return MainActivityTest.llamar(bridge, "Boveda", metodo, opciones);
  }

  private void sellar(String ranura, String token) throws Exception {
    String respuesta =
      llamar("sellar", "{\"ranura\":\"" + ranura + "\",\"token\":\"" + token + "\"}");
    assertTrue(respuesta, respuesta.contains("\"success\":true"));
  }

  /** Posts abrir and waits until its fingerprint prompt is shown. */
  private String abrir(String ranura) throws Exception {
    // The prompt is shown later on the UI thread, so the helper waits until the current prompt is
    // a different object from the one seen before the post; a second abrir in the same test relies
    // on each prompt being a new object.
    BiometricPrompt anterior = ShadowBiometricPrompt.getCurrentPrompt();
    String id =
      MainActivityTest.postear(bridge, "Boveda", "abrir", "{\"ranura\":\"" + ranura + "\"}");
    MainActivityTest.correrHasta(() -> ShadowBiometricPrompt.getCurrentPrompt() != anterior);
    return id;
  }

  @Test
  public void disponibleSoloConBiometriaFuerte() throws Exception {
    assertTrue(llamar("disponible", "{}").contains("\"ok\":true"));
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    assertTrue(llamar("disponible", "{}").contains("\"ok\":false"));
  }

  @Test
  public void sellarYAbrirConLaHuella() throws Exception {
    sellar("sesion", "tok-123");
    String sellado = sellos.getString("sellado.bio.sesion", null);
    assertNotNull(sellado);
    assertFalse(sellado.contains("tok-123"));

    String id = abrir("sesion");
    ShadowSensorBiometrico.reconocer();
    String respuesta = MainActivityTest.respuesta(bridge, id);
    assertTrue(respuesta, respuesta.contains("\"token\":\"tok-123\""));

    // A prompt error, such as the user cancelling, rejects the call as "cancelado".
    id = abrir("sesion");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado por el usuario");
    respuesta = MainActivityTest.respuesta(bridge, id);
    assertTrue(respuesta, respuesta.contains("\"code\":\"cancelado\""));
  }

  @Test
  public void olvidarBorraSoloEsaRanura() throws Exception {
    sellar("sesion", "tok-sesion");
    sellar("acceso", "tok-acceso");
    assertTrue(llamar("olvidar", "{\"ranura\":\"sesion\"}").contains("\"success\":true"));

    assertFalse(sellos.contains("sellado.bio.sesion"));
    assertFalse(llaves.containsAlias("selvebex.clientes.boveda.bio.sesion"));
    assertTrue(sellos.contains("sellado.bio.acceso"));
    assertTrue(llaves.containsAlias("selvebex.clientes.boveda.bio.acceso"));
    String respuesta = llamar("abrir", "{\"ranura\":\"sesion\"}");
    assertTrue(respuesta, respuesta.contains("No hay nada guardado"));
  }

  @Test
  public void rechazaLoQueNoSePuedeSellar() throws Exception {
    assertTrue(llamar("sellar", "{\"ranura\":\"otra\",\"token\":\"t\"}")
      .contains("Ranura desconocida: otra"));
    assertTrue(llamar("sellar", "{\"ranura\":\"sesion\",\"token\":\"  \"}")
      .contains("Falta el token"));
    // RSA-2048 with OAEP SHA-256 seals at most 190 bytes.
    sellar("sesion", "x".repeat(190));
    assertTrue(llamar("sellar", "{\"ranura\":\"sesion\",\"token\":\"" + "x".repeat(191) + "\"}")
      .contains("No se pudo sellar"));
  }

  @Test
  public void abrirSinLlaveBorraElSello() throws Exception {
    sellar("acceso", "tok-acceso");
    // Removes the key but leaves the seal; abrir then answers without a prompt and also deletes
    // the seal that no key can open.
    llaves.deleteEntry("selvebex.clientes.boveda.bio.acceso");
    String respuesta = llamar("abrir", "{\"ranura\":\"acceso\"}");
    assertTrue(respuesta, respuesta.contains("La llave ya no vale"));
    assertFalse(sellos.contains("sellado.bio.acceso"));
  }

  @Test
  public void unaHuellaNuevaInvalidaLaLlave() throws Exception {
    AndroidKeyStore telefono = (AndroidKeyStore) Security.getProvider("AndroidKeyStore");
    sellar("acceso", "tok-acceso");
    // The stub invalidates only keys whose spec asks for it, so this test passes only if the
    // plugin creates its keys to be invalidated by new enrollments.
    telefono.inscribirHuella();
    String respuesta = llamar("abrir", "{\"ranura\":\"acceso\"}");
    assertTrue(respuesta, respuesta.contains("La llave ya no vale"));
    assertFalse(sellos.contains("sellado.bio.acceso"));

    // Sealing again after the enrollment makes a new key, which opens the new seal.
    sellar("sesion", "tok-viejo");
    // This invalidates the key that sealed tok-viejo; the next sellar still succeeds, and because
    // abrir then succeeds, sealing cannot have kept the invalidated key.
    telefono.inscribirHuella();
    sellar("sesion", "tok-nuevo");
    String id = abrir("sesion");
    ShadowSensorBiometrico.reconocer();
    respuesta = MainActivityTest.respuesta(bridge, id);
    assertTrue(respuesta, respuesta.contains("\"token\":\"tok-nuevo\""));
  }
}
