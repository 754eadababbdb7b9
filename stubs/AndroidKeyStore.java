/*
 * Imitates the phone's key store provider in memory: Servicio.newInstance hands out the store, the
 * key pair generator or the cipher according to the service type. All three share the map llaves,
 * which the generator fills per alias and inscribirHuella walks through.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;

/**
 * Stand-in for the phone's protected key store, the provider "AndroidKeyStore", which Robolectric
 * lacks. It keeps RSA key pairs made by the JDK under their aliases for as long as it is
 * installed, and offers only what BovedaPlugin calls: a KeyStore (load, getCertificate, getKey,
 * deleteEntry), an RSA KeyPairGenerator that takes a KeyGenParameterSpec, and the OAEP Cipher that
 * decrypts with a stored private key. The keys ask for no fingerprint; the phone's do. As on the
 * phone, a fingerprint enrolled later (inscribirHuella) invalidates the private keys whose spec
 * says so, and a Cipher's init with one then throws KeyPermanentlyInvalidatedException.
 */
public final class AndroidKeyStore extends Provider {

  /**
   * Pairs live only as long as this provider object, and MainActivityTest.iniciar installs a new
   * one at each app start, so keys never outlast it; the phone's store keeps them across restarts.
   */
  private final Map<String, KeyPair> llaves = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
    putService(new Servicio("KeyStore", "AndroidKeyStore"));
    putService(new Servicio("KeyPairGenerator", "RSA"));
    putService(new Servicio("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"));
  }

  /** A new fingerprint on the phone. */
  public void inscribirHuella() {
    for (KeyPair par : llaves.values()) {
      Privada privada = (Privada) par.getPrivate();
      privada.invalidada = privada.spec.isInvalidatedByBiometricEnrollment();
    }
  }

  private final class Servicio extends Service {
    Servicio(String tipo, String algoritmo) {
      super(AndroidKeyStore.this, tipo, algoritmo, Servicio.class.getName(), null, null);
    }

    @Override
    public Object newInstance(Object parametro) {
      switch (getType()) {
        case "KeyStore":
          return new Almacen();
        case "Cipher":
          return new Descifrador();
        default:
          return new Generador();
      }
    }

    /** The Cipher takes only the store's own private keys; the JDK's ciphers do the rest. */
    @Override
    public boolean supportsParameter(Object parametro) {
      return !getType().equals("Cipher") || parametro instanceof Privada;
    }
  }

  /** A private key kept in the store. */
  private static final class Privada implements PrivateKey {
    private final PrivateKey rsa;
    private final KeyGenParameterSpec spec;
    private volatile boolean invalidada;

    Privada(PrivateKey rsa, KeyGenParameterSpec spec) {
      this.rsa = rsa;
      this.spec = spec;
    }

    @Override
    public String getAlgorithm() {
      return rsa.getAlgorithm();
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }

  /** Decrypts with the JDK's RSA, as long as the key is still valid. */
  private static final class Descifrador extends CipherSpi {
    private Cipher rsa;

    @Override
    protected void engineInit(int modo, Key llave, AlgorithmParameterSpec parametros,
        SecureRandom azar) throws InvalidKeyException, InvalidAlgorithmParameterException {
      Privada privada = (Privada) llave;
      if (privada.invalidada) {
        throw new KeyPermanentlyInvalidatedException();
      }
      try {
        rsa = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
      rsa.init(modo, privada.rsa, parametros, azar);
    }

    @Override
    protected byte[] engineDoFinal(byte[] entrada, int desde, int largo)
        throws IllegalBlockSizeException, BadPaddingException {
      return rsa.doFinal(entrada, desde, largo);
    }

    @Override
    protected int engineGetOutputSize(int largo) {
      return rsa.getOutputSize(largo);
    }

    @Override
    protected int engineGetBlockSize() {
      return 0;
    }

    @Override
    protected byte[] engineGetIV() {
      return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return rsa.getParameters();
    }

    @Override
    protected void engineSetMode(String modo) {}

    @Override
    protected void engineSetPadding(String relleno) {}

    @Override
    protected void engineInit(int modo, Key llave, SecureRandom azar) {
      throw new UnsupportedOperationException("OAEP takes its parameters");
    }

    @Override
    protected void engineInit(int modo, Key llave, AlgorithmParameters parametros,
        SecureRandom azar) {
      throw new UnsupportedOperationException("OAEP takes its parameters");
    }

    @Override
    protected byte[] engineUpdate(byte[] entrada, int desde, int largo) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected int engineUpdate(byte[] entrada, int desde, int largo, byte[] salida, int en) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected int engineDoFinal(byte[] entrada, int desde, int largo, byte[] salida, int en) {
      throw new UnsupportedOperationException();
    }
  }

  /** Makes the pair with the JDK's RSA and keeps it under the spec's alias. */
  private final class Generador extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec parametros, SecureRandom azar) {
      spec = (KeyGenParameterSpec) parametros;
    }

    @Override
    public void initialize(int tamano, SecureRandom azar) {
      throw new UnsupportedOperationException("The key store takes a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        // Only the spec's key size and alias are used here; its purposes, digests, paddings and
        // authentication settings go unchecked, while the phone's store refuses operations they
        // don't allow.
        rsa.initialize(spec.getKeySize());
        KeyPair rsaPar = rsa.generateKeyPair();
        KeyPair par = new KeyPair(rsaPar.getPublic(), new Privada(rsaPar.getPrivate(), spec));
        llaves.put(spec.getKeystoreAlias(), par);
        return par;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private final class Almacen extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream entrada, char[] clave) {}

    @Override
    public Key engineGetKey(String alias, char[] clave) {
      KeyPair par = llaves.get(alias);
      return par == null ? null : par.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair par = llaves.get(alias);
      return par == null ? null : new Certificado(par.getPublic());
    }

    @Override
    public void engineDeleteEntry(String alias) {
      llaves.remove(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return llaves.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(llaves.keySet());
    }

    @Override
    public int engineSize() {
      return llaves.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return llaves.containsKey(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      // This throws here, whereas the phone's store returns the certificate chain of a stored
      // pair.
      throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key llave, char[] clave, Certificate[] cadena) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] llave, Certificate[] cadena) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificado) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificado) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream salida, char[] clave) {
      throw new UnsupportedOperationException();
    }
  }

  /** The certificate the store keeps beside a pair: here only its public key. */
  private static final class Certificado extends Certificate {
    private final PublicKey publica;

    Certificado(PublicKey publica) {
      super("X.509");
      this.publica = publica;
    }

    @Override
    public PublicKey getPublicKey() {
      return publica;
    }

    @Override
    public byte[] getEncoded() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey llave) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey llave, String proveedor) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Certificado de " + publica;
    }
  }
}
