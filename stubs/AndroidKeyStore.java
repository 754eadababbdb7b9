package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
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

/**
 * Stand-in for the phone's protected key store, the provider "AndroidKeyStore", which Robolectric
 * lacks. It keeps RSA key pairs made by the JDK under their aliases for as long as it is
 * installed, and offers only what BovedaPlugin calls: a KeyStore (load, getCertificate, getKey,
 * deleteEntry) and an RSA KeyPairGenerator that takes a KeyGenParameterSpec. The keys ask for no
 * fingerprint; the phone's do.
 */
public final class AndroidKeyStore extends Provider {

  private final Map<String, KeyPair> llaves = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
    putService(new Servicio("KeyStore", "AndroidKeyStore"));
    putService(new Servicio("KeyPairGenerator", "RSA"));
  }

  private final class Servicio extends Service {
    Servicio(String tipo, String algoritmo) {
      super(AndroidKeyStore.this, tipo, algoritmo, Servicio.class.getName(), null, null);
    }

    @Override
    public Object newInstance(Object parametro) {
      return getType().equals("KeyStore") ? new Almacen() : new Generador();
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
        rsa.initialize(spec.getKeySize());
        KeyPair par = rsa.generateKeyPair();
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
