package app.device;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keeps the key words sealed in memory under a random AES-GCM key
public final class SecureSession implements AutoCloseable {
    public final byte[] key = new byte[32];
    public final byte[] iv = new byte[12];
    public byte[] sealedKeys;
    public boolean closed;

    /**
     * The 48-byte store holds four key words, the delta and the initial sum, 8 bytes each, so keys
     * needs exactly four entries. The plain copy is wiped even if sealing fails.
     */
    public SecureSession(long[] keys, long delta, long initialSum) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyStore = new byte[48];
        try {
            ByteBuffer buffer = ByteBuffer.wrap(keyStore);
            for (long key : keys) buffer.putLong(key);
            buffer.putLong(delta).putLong(initialSum);
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            // The IV is used for this single encryption, and decryption later reuses it.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            sealedKeys = cipher.doFinal(keyStore);
        } finally {
            Arrays.fill(keyStore, (byte) 0);
        }
    }

    /**
     * Unseals on every call and passes the delta and the initial sum as the sum seed. Each
     * of these must be 0..4294967295 or encipher throws. Unsealed copies are wiped before
     * returning.
     */
    public synchronized byte[] encryptPayload(byte[] packet) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (closed) throw new IllegalStateException("Session closed");
        long[] keys = new long[4];
        byte[] keyStore = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            keyStore = cipher.doFinal(sealedKeys);
            ByteBuffer buffer = ByteBuffer.wrap(keyStore);
            for (int index = 0; index < keys.length; index++) keys[index] = buffer.getLong();
            long delta = buffer.getLong();
            long initialSum = buffer.getLong();
            return FrameCodec.encipher(packet, keys, delta, initialSum);
        } finally {
            Arrays.fill(keys, 0L);
            if (keyStore != null) Arrays.fill(keyStore, (byte) 0);
        }
    }

    /**
     * After closing, encryptPayload throws IllegalStateException.
     */
    @Override
    public synchronized void close() {
        closed = true;
        Arrays.fill(key, (byte) 0);
        Arrays.fill(iv, (byte) 0);
        if (sealedKeys != null) Arrays.fill(sealedKeys, (byte) 0);
    }
}
