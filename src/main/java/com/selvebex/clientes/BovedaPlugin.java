/*
 * Stores a string per slot, encrypted with an RSA public key whose private half lives in the
 * Android keystore, and returns it only after a strong-biometric prompt unlocks that private key.
 * sellar gets or regenerates the key pair through publica and writes the Base64 ciphertext to
 * private preferences under the slot's entry. abrir reads that entry back, initializes a
 * decrypting cipher through preparar before prompting, and decrypts inside the prompt's success
 * callback. A slot's preference entry and keystore alias share the slot suffix, and olvidarTodo
 * removes both together.
 */
package com.selvebex.clientes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Bóveda con huella digital. Guarda lo sellado cifrado con una llave del
 * registro protegido del teléfono y lo entrega solo después de pasar la huella
 * o el rostro.
 */
@CapacitorPlugin(name = "Boveda")
public class BovedaPlugin extends Plugin {

  private static final String PREFS = "selvebex_boveda";
  private static final String CLAVE = "sellado.bio";
  private static final String ALIAS = "selvebex.clientes.boveda.bio";
  private static final String TRANSFORMACION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  /**
   * The same spec is given to both the encrypting and the decrypting init, so the SHA-256 main
   * digest and the SHA-1 MGF1 digest match on both sides; the generated key lists both SHA-256 and
   * SHA-1 among its digests.
   */
  private static final OAEPParameterSpec OAEP = new OAEPParameterSpec(
    "SHA-256",
    "MGF1",
    MGF1ParameterSpec.SHA1,
    PSource.PSpecified.DEFAULT
  );

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Ranuras admitidas; cada una tiene su propia llave y su propio sellado.
   */
  private static final List<String> RANURAS = Arrays.asList("sesion", "acceso");

  /**
   * Each slot gets its own alias, e.g. "acceso" gives ALIAS followed by ".acceso", so keys of
   * different slots never clash.
   */
  private static String alias(String ranura) {
    return ALIAS + "." + ranura;
  }

  private static String clave(String ranura) {
    return CLAVE + "." + ranura;
  }

  /**
   * Defaults to "sesion"; an unknown name rejects the call here and returns null, so every caller
   * must return at once without resolving or rejecting again.
   */
  private static String ranura(PluginCall call) {
    String ranura = call.getString("ranura", "sesion");
    if (!RANURAS.contains(ranura)) {
      call.reject("Ranura desconocida: " + ranura);
      return null;
    }
    return ranura;
  }

  /**
   * The AndroidKeyStore must be loaded with load(null) before it can be queried; a fresh instance
   * is built on each call.
   */
  private static KeyStore keyStore() throws Exception {
    KeyStore almacen = KeyStore.getInstance("AndroidKeyStore");
    almacen.load(null);
    return almacen;
  }

  /**
   * Creates the key pair the first time a slot is sealed, and again when a new enrollment has
   * invalidated it. Re-encoding turns the store's public key into a plain software key, so
   * encrypting with it asks for no fingerprint.
   */
  private static PublicKey publica(String ranura) throws Exception {
    // An existing certificate is checked by actually initializing the decrypting cipher. That init
    // throws KeyPermanentlyInvalidatedException for an invalidated key, and preparar throws the
    // same for a missing private key, so in both cases the entry is deleted and a new pair is
    // generated below. Any other exception propagates to the caller.
    Certificate certificado = keyStore().getCertificate(alias(ranura));
    if (certificado != null) {
      try {
        preparar(ranura);
      } catch (KeyPermanentlyInvalidatedException e) {
        keyStore().deleteEntry(alias(ranura));
        certificado = null;
      }
    }
    PublicKey publica = certificado != null ? certificado.getPublicKey() : generar(ranura);
    return KeyFactory.getInstance(publica.getAlgorithm())
      .generatePublic(new X509EncodedKeySpec(publica.getEncoded()));
  }

  /**
   * La llave se crea una vez y queda AMARRADA a las huellas que estaban
   * cargadas en ese momento: si después se agrega una huella, la llave deja
   * de valer.
   */
  private static PublicKey generar(String ranura) throws Exception {
    // Authentication is required for each use of the private key; on API 30 and up the timeout of
    // 0 means every decryption needs its own strong-biometric prompt bound to the cipher.
    KeyGenParameterSpec.Builder parametros =
      new KeyGenParameterSpec.Builder(alias(ranura), KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(2048)
        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
        .setUserAuthenticationRequired(true);
    // Below API 24 the enrollment-invalidation flag is never set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      parametros.setInvalidatedByBiometricEnrollment(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      parametros.setUserAuthenticationParameters(
        0,
        KeyProperties.AUTH_BIOMETRIC_STRONG
      );
    }

    KeyPairGenerator generador = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_RSA,
      "AndroidKeyStore"
    );
    generador.initialize(parametros.build());
    return generador.generateKeyPair().getPublic();
  }

  /**
   * El cifrador queda desbloqueado de verdad adentro del registro protegido:
   * recién con la huella correcta se puede abrir.
   */
  private static Cipher preparar(String ranura) throws Exception {
    // AndroidKeyStore keys take a null password; a missing entry is reported as invalidated, so
    // callers handle it the same way as an enrollment change.
    Key llave = keyStore().getKey(alias(ranura), null);
    if (!(llave instanceof PrivateKey)) {
      throw new KeyPermanentlyInvalidatedException("No está la llave");
    }
    Cipher cifrador = Cipher.getInstance(TRANSFORMACION);
    // Init happens before authentication; this initialized cipher is what BiometricPrompt unlocks,
    // and its doFinal only works after a successful prompt.
    cifrador.init(Cipher.DECRYPT_MODE, llave, OAEP);
    return cifrador;
  }

  /**
   * Removes the ciphertext first, synchronously through commit(), and then the key; a failing key
   * delete is swallowed so olvidar still resolves.
   */
  private void olvidarTodo(String ranura) {
    prefs().edit().remove(clave(ranura)).commit();
    try {
      keyStore().deleteEntry(alias(ranura));
    } catch (Exception ignored) {
      // Sin llave no hay nada que borrar.
    }
  }

  @PluginMethod
  public void disponible(PluginCall call) {
    // Only BIOMETRIC_STRONG counts, matching what the key and the prompt accept; any other status,
    // such as nothing enrolled, gives ok false.
    BiometricManager biometricos = BiometricManager.from(getContext());
    boolean ok = biometricos.canAuthenticate(
      BiometricManager.Authenticators.BIOMETRIC_STRONG
    ) == BiometricManager.BIOMETRIC_SUCCESS;

    JSObject resultado = new JSObject();
    resultado.put("ok", ok);
    call.resolve(resultado);
  }

  @PluginMethod
  public void sellar(PluginCall call) {
    String ranura = ranura(call);
    if (ranura == null) return;
    String token = call.getString("token");
    // Whitespace is only checked here, not removed: the token is sealed exactly as given.
    if (token == null || token.trim().isEmpty()) {
      call.reject("Falta el token");
      return;
    }

    try {
      Cipher cifrador = Cipher.getInstance(TRANSFORMACION);
      // Encrypting uses the re-encoded software public key, so sealing shows no prompt; any
      // keystore or cipher failure ends in the catch below.
      cifrador.init(Cipher.ENCRYPT_MODE, publica(ranura), OAEP);
      // With a 2048-bit key and OAEP over SHA-256, one block holds at most 256 - 2*32 - 2 = 190
      // bytes of UTF-8, so a longer token makes doFinal throw and the call rejects.
      String sellado = Base64.encodeToString(
        cifrador.doFinal(token.getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP
      );
      // Overwrites any earlier sealed value for the slot; commit() finishes the write before the
      // call resolves.
      prefs().edit().putString(clave(ranura), sellado).commit();
      call.resolve();
    } catch (Exception e) {
      call.reject("No se pudo sellar", "fallo", e);
    }
  }

  @PluginMethod
  public void abrir(PluginCall call) {
    String ranura = ranura(call);
    if (ranura == null) return;
    String sellado = prefs().getString(clave(ranura), null);
    if (sellado == null) {
      call.reject("No hay nada guardado", "fallo");
      return;
    }
    // BiometricPrompt needs a FragmentActivity host; without one the call rejects with code
    // "cancelado".
    if (!(getActivity() instanceof FragmentActivity)) {
      call.reject("Sin pantalla", "cancelado");
      return;
    }

    Cipher cifrador;
    try {
      // Preparing before prompting lets an invalidated or missing key be caught without asking for
      // a fingerprint. In that case the slot's ciphertext and key are wiped, because that
      // ciphertext can no longer be decrypted, and the page has to seal again.
      cifrador = preparar(ranura);
    } catch (KeyPermanentlyInvalidatedException e) {
      olvidarTodo(ranura);
      call.reject("La llave ya no vale", "fallo");
      return;
    } catch (Exception e) {
      call.reject("No se pudo preparar la llave", "fallo", e);
      return;
    }

    FragmentActivity activity = (FragmentActivity) getActivity();
    // The prompt is built and shown on the UI thread, and its callbacks run on the main executor.
    activity.runOnUiThread(() -> {
      BiometricPrompt.PromptInfo aviso = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(call.getString("titulo", "Selvebex"))
        .setSubtitle(call.getString("subtitulo", "Usá tu huella o tu rostro"))
        .setNegativeButtonText(call.getString("cancelar", "Usar contraseña"))
        .setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        .build();

      BiometricPrompt prompt = new BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult resultado) {
            try {
              // Decrypts with the cipher returned in the result, the one this authentication
              // unlocked; a missing cipher or a failed decryption rejects with "cancelado" and no
              // exception attached.
              BiometricPrompt.CryptoObject cripto = resultado.getCryptoObject();
              if (cripto == null || cripto.getCipher() == null) {
                throw new IllegalStateException("Sin cifrador");
              }
              byte[] bytes = cripto.getCipher().doFinal(Base64.decode(sellado, Base64.NO_WRAP));
              JSObject entregado = new JSObject();
              entregado.put("token", new String(bytes, StandardCharsets.UTF_8));
              call.resolve(entregado);
            } catch (Exception e) {
              call.reject("No se pudo abrir", "cancelado");
            }
          }

          // Only errors end the call, including the negative button and user cancel. A finger that
          // doesn't match triggers onAuthenticationFailed, which is not overridden, so the prompt
          // stays open and the call keeps waiting.
          @Override
          public void onAuthenticationError(int codigo, CharSequence mensaje) {
            call.reject(mensaje.toString(), "cancelado");
          }
        }
      );

      // Wrapping the cipher in the CryptoObject is what ties the decryption to this
      // authentication.
      prompt.authenticate(aviso, new BiometricPrompt.CryptoObject(cifrador));
    });
  }

  @PluginMethod
  public void olvidar(PluginCall call) {
    String ranura = ranura(call);
    if (ranura == null) return;
    // Resolves even when nothing was stored or no key existed.
    olvidarTodo(ranura);
    call.resolve();
  }
}
