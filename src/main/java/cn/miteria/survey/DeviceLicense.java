/*
 * Handles a signed licence envelope. verifyLicense checks its version, its RSA signature against
 * the issuer key in the app assets, the device fingerprint and the expiry, and returns the
 * payload. decryptLicensePayload verifies first, unwraps an AES key with the device's Keystore RSA
 * key, and opens the ciphertext bound to the fingerprint. installLicense stores the result as the
 * radio configuration and seals the envelope itself; loadLicense, canExportReport and getIssuedAt
 * re-read that stored envelope. buildDeviceInfo gathers hardware details, the fingerprint and the
 * Keystore public key into one JSON object.
 */
package cn.miteria.survey;

import app.device.NetworkInfoHelper;
import app.device.SecureAuthStore;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Device license import, verification and decryption. */
public abstract class DeviceLicense {
    public static void loadLicense(Context c) throws Exception {
        // Only the presence of the sealed envelope is checked here; installing it again
        // re-verifies signature, fingerprint and expiry every time the licence is loaded.
        if (!c.getSharedPreferences("config", 0).contains("licenseEnvelopeCipher"))
            throw new Exception("请先导入有效的设备许可");
        installLicense(c, SecureAuthStore.decrypt(c, "licenseEnvelope"));
    }

    public static KeyStore getLicenseKeyStore(Context c) throws java.io.IOException,
            java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.cert.CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The RSA-2048 decryption key pair is created once under a fixed alias and then reused;
        // its private key stays in the Keystore, and only the public key is exported.
        if (!ks.containsAlias("rssi.license.device.v1")) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder("rssi.license.device.v1",
                    KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).build());
            g.generateKeyPair();
        }
        return ks;
    }

    public static boolean canExportReport(Context c) {
        try {
            // Any failure, including a missing envelope, a bad signature, a wrong device or an
            // expired licence, reads as no permission.
            return verifyLicense(c, SecureAuthStore.decrypt(c, "licenseEnvelope")).optBoolean("canExportReport", false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String installLicense(Context c, String envelope) throws Exception {
        // Decryption runs first and verifies the envelope, so nothing is stored unless the whole
        // licence checks out.
        String key = decryptLicensePayload(c, envelope);
        JSONObject e = new JSONObject(envelope);
        JSONObject p = new JSONObject(new String(Base64.decode(e.getString("payload"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        SecureAuthStore.saveAuth(c, key);
        SecureAuthStore.encryptAndStore(c, "licenseEnvelope", envelope);
        // The expiry goes into plain preferences after the sealed copies are written, and a failed
        // commit throws.
        if (!c.getSharedPreferences("config", 0).edit().putLong("licenseExpires", p.getLong("expiresAtMs")).commit())
            throw new Exception("许可保存失败");
        return key;
    }

    public static long getIssuedAt(Context c) {
        try {
            return verifyLicense(c, SecureAuthStore.decrypt(c, "licenseEnvelope")).optLong("issuedAtMs", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDevicePublicKey(Context c) throws java.io.IOException,
            java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.cert.CertificateException {
        // Exports the X.509-encoded public key of the licence key pair as Base64, creating the
        // pair first if it does not exist yet.
        return android.util.Base64.encodeToString(
                getLicenseKeyStore(c).getCertificate("rssi.license.device.v1").getPublicKey().getEncoded(),
                android.util.Base64.NO_WRAP);
    }

    public static JSONObject buildDeviceInfo(Context c) throws java.io.IOException,
            java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.cert.CertificateException, JSONException {
        JSONObject o = new JSONObject();
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        o.put("device", Build.DEVICE);
        o.put("android", Build.VERSION.RELEASE);
        o.put("hardwareFingerprint", SecureAuthStore.deviceFingerprint(c));
        o.put("publicKey", getDevicePublicKey(c));
        o.put("network", NetworkInfoHelper.collectNetworkInfo(c));
        return o;
    }

    public static String decryptLicensePayload(Context c, String envelopeJson) throws Exception {
        JSONObject e = verifyLicense(c, envelopeJson);
        // The fingerprint serves as additional authenticated data, so ciphertext issued for
        // another device fails the GCM tag check even when its key unwraps.
        String fp = SecureAuthStore.deviceFingerprint(c);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // OAEP uses SHA-256 for the digest and SHA-1 for MGF1; the wrapping side must use the same
        // pair or unwrapping fails.
        rsa.init(Cipher.DECRYPT_MODE, getLicenseKeyStore(c).getKey("rssi.license.device.v1", null),
                new OAEPParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(Base64.decode(e.getString("wrappedKey"), Base64.NO_WRAP));
        byte[] plain = null;
        try {
            // Only a 32-byte AES-256 key is accepted.
            if (key.length != 32) throw new Exception();
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, Base64.decode(e.getString(""), Base64.NO_WRAP)));
            aes.updateAAD(fp.getBytes(StandardCharsets.UTF_8));
            plain = aes.doFinal(Base64.decode(e.getString("ciphertext"), Base64.NO_WRAP));
            String auth = new String(plain, StandardCharsets.UTF_8);
            // A station session is opened with the decrypted configuration and closed at once; if
            // the constructor throws, the exception propagates and nothing is returned.
            StationSession s = new StationSession(c, "", 1, auth, new StationSession.ConnectionListener() {public void onStatus(String t){}public void onRssi(int x,Double y){}});
            s.close();
            return auth;
        } finally {
            // Zeroes the unwrapped key and the plaintext bytes on every path; the returned String
            // is a separate copy and is not cleared.
            Arrays.fill(key, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public static JSONObject verifyLicense(Context c, String envelopeJson) throws Exception {
        JSONObject e = new JSONObject(envelopeJson.replace("", "").trim());
        // Only envelope version 1 is accepted.
        if (e.optInt("licenseVersion") != 1) throw new Exception();
        byte[] payload = Base64.decode(e.getString("payload"), Base64.NO_WRAP);
        byte[] signature = Base64.decode(e.getString("signature"), Base64.NO_WRAP);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the issuer public key in full from the bundled asset as X.509-encoded bytes.
        try (java.io.InputStream in = c.getAssets().open("issuer-public.der")) {
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
        }
        Signature sig = Signature.getInstance("");
        sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(out.toByteArray())));
        sig.update(payload);
        if (!sig.verify(signature)) throw new Exception();
        JSONObject p = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The signed payload must name this device's fingerprint.
        if (!SecureAuthStore.deviceFingerprint(c).equals(p.getString("hardwareFingerprint")))
            throw new Exception();
        long e2 = p.getLong("expiresAtMs");
        // An expiry of 0 means the licence never expires. Any other value at or before now rejects
        // it; for example, expiresAtMs 1000 checked at clock time 1000 fails.
        if (e2 != 0 && e2 <= System.currentTimeMillis()) throw new Exception();
        return p;
    }
}
