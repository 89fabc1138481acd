/* Stand-in for the device's Android Keystore (part of the phone, not present under Robolectric):
 * an in-memory JCA provider named "AndroidKeyStore" that makes the AES and RSA keys the app asks
 * for and keeps them by alias for this process. The host (a test or the start runner) installs it. */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Keys live only in these process-wide maps, shared by every KeyStore instance and lost when
     * the process ends, whereas the device's Android Keystore keeps them across restarts.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, PublicKey> PUBLIC_KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    // Holds only the public key, as the keystore's self-signed certificate does.
    static final class KeyCertificate extends Certificate {
        final PublicKey key;
        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Both verify methods accept any key without checking anything, unlike a real X.509
         * certificate, whose verify throws when the signature does not match.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String provider) { }
        @Override public String toString() { return "certificate of " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            PublicKey key = PUBLIC_KEYS.get(alias);
            return key == null ? null : new KeyCertificate(key);
        }
        /**
         * Gives null for every alias, whereas Android Keystore reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("not supported"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { PUBLIC_KEYS.put(alias, certificate.getPublicKey()); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); PUBLIC_KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        String alias;
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keySize, SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        /**
         * Always makes a 256-bit software key whose bytes can be read, ignoring the size and
         * purposes in the spec; Android Keystore honours the spec and does not hand out the key
         * material.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                SecretKey key = generator.generateKey();
                if (alias != null) KEYS.put(alias, key);
                return key;
            } catch (GeneralSecurityException error) {
                throw new ProviderException(error);
            }
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        String alias;
        int keySize = 2048;
        @Override public void initialize(int keySize, SecureRandom random) { this.keySize = keySize; }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (((KeyGenParameterSpec) spec).getKeySize() > 0) keySize = ((KeyGenParameterSpec) spec).getKeySize();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) { KEYS.put(alias, pair.getPrivate()); PUBLIC_KEYS.put(alias, pair.getPublic()); }
                return pair;
            } catch (GeneralSecurityException error) {
                throw new ProviderException(error);
            }
        }
    }
}
