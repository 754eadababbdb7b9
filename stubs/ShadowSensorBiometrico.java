package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's fingerprint sensor, over Robolectric's ShadowBiometricPrompt: a finger
 * it recognizes hands the prompt's callback the CryptoObject that the prompt was bound to, as the
 * phone does. Robolectric's own success hands back none.
 */
@Implements(BiometricPrompt.class)
public class ShadowSensorBiometrico extends ShadowBiometricPrompt {

  private static BiometricPrompt.CryptoObject cripto;
  private static Executor ejecutor;
  private static BiometricPrompt.AuthenticationCallback aviso;

  @Implementation
  @Override
  protected void authenticate(
    BiometricPrompt.CryptoObject cripto,
    CancellationSignal cancelar,
    Executor ejecutor,
    BiometricPrompt.AuthenticationCallback aviso
  ) {
    super.authenticate(cripto, cancelar, ejecutor, aviso);
    ShadowSensorBiometrico.cripto = cripto;
    ShadowSensorBiometrico.ejecutor = ejecutor;
    ShadowSensorBiometrico.aviso = aviso;
  }

  /** An enrolled finger on the sensor while the prompt is shown. */
  public static void reconocer() {
    BiometricPrompt.AuthenticationResult resultado = ReflectionHelpers.callConstructor(
      BiometricPrompt.AuthenticationResult.class,
      ClassParameter.from(BiometricPrompt.CryptoObject.class, cripto),
      ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
    );
    ejecutor.execute(() -> aviso.onAuthenticationSucceeded(resultado));
  }
}
