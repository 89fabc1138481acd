/*
 * Seals named strings with AES-GCM under a Keystore key and keeps the ciphertext and IV as Base64
 * in the "config" preferences. decrypt reverses that step, getAuth turns any failure into "", and
 * saveAuth stores the licence's configuration under the name "auth". secretKey creates the key on
 * first use and returns the existing one afterwards, so sealing and opening share it.
 * deviceFingerprint hashes device identifiers into a hex string that the licence checks compare
 * against.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secrets kept in prefs "config" as &lt;name&gt;Cipher and &lt;name&gt;Iv, sealed with AES-GCM by a
 * key that never leaves the Android Keystore.
 */
public abstract class SecureAuthStore {
    /**
     * Changing this alias makes every value sealed under the old key unreadable, because a fresh
     * key would be generated under the new alias.
     */
    static final String KEY_ALIAS = "rssi.secure.store.v1";

    static SecretKey secretKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated only when the alias is missing; generateKey also stores it in the
        // Keystore under that alias, so later calls take the lookup branch.
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }

    public static void encryptAndStore(Context context, String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh random one for each encryption; it is
        // read back from the cipher below and must be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Both entries go into one synchronous commit, and a false result from that commit becomes
        // an exception.
        if (!context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString(name + "Cipher", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .putString(name + "Iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).commit())
            throw new Exception("保存失败");
    }

    // Throws when nothing is stored under the name or the sealed value does not open.
    public static String decrypt(Context context, String name) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String sealed = prefs.getString(name + "Cipher", null), iv = prefs.getString(name + "Iv", null);
        if (sealed == null || iv == null) throw new Exception("未保存 " + name);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length matches what sealing used; a wrong IV, altered ciphertext or a
        // different key makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    // Like decrypt, but a missing or unreadable value gives "".
    public static String getAuth(Context context, String name) {
        try { return decrypt(context, name); } catch (Exception error) { return ""; }
    }

    // Keeps the radio authentication configuration that the licence carries.
    public static void saveAuth(Context context, String configuration) throws Exception {
        encryptAndStore(context, "auth", configuration);
    }

    // SHA-256 over the Android ID, the package and the hardware names, as 64 hex digits.
    @SuppressLint("HardwareIds")
    public static String deviceFingerprint(Context context) {
        try {
            String source = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + "|" + context.getPackageName() + "|" + android.os.Build.MANUFACTURER + "|" + android.os.Build.MODEL;
            return FrameCodec.toHex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
