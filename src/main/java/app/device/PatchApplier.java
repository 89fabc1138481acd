/*
 * Rebuilds a file from a base file plus a gzip-compressed patch and verifies the result.
 * applyPatch reads a fixed header and checks the caller's base hash against it. It then streams
 * copy and insert instructions into output while hashing every byte it writes. currentSha must be
 * in the same lowercase hex form that sha256OfFile and toHex produce.
 */
package app.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public abstract class PatchApplier {
    /**
     * Six-byte marker that the header must match exactly, trailing zero byte included.
     */
    public static final byte[] PATCH_MAGIC = {'R', 'S', 'D', 'P', '1', 0};

    /**
     * After gunzip, the header is 6 magic bytes, the 32-byte SHA-256 of the base, the 32-byte
     * SHA-256 of the result, and an 8-byte big-endian result size from 1 byte to 64 MiB. When any
     * exception is thrown, output stays partly written; nothing here deletes it.
     */
    public static String applyPatch(java.io.File current, String currentSha, java.io.File patch,
                             java.io.File output) throws IOException, NoSuchAlgorithmException {
        try (FileInputStream patchInput = new FileInputStream(patch);
                DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(patchInput, 64 * 1024), 64 * 1024));
                RandomAccessFile base = new RandomAccessFile(current, "r");
                OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 64 * 1024)) {
            byte[] magic = new byte[6], expectedCurrent = new byte[32], expectedResult = new byte[32];
            in.readFully(magic);
            in.readFully(expectedCurrent);
            in.readFully(expectedResult);
            if (!Arrays.equals(magic, PATCH_MAGIC)) {
                throw new IOException("补丁格式错误");
            }
            // The hashes are compared as strings, so currentSha must be lowercase hex with no
            // separators; an uppercase value is rejected.
            if (!toHex(expectedCurrent).equals(currentSha)) {
                throw new IOException("补丁与本机版本不匹配");
            }
            long expectedResultSize = in.readLong();
            if (expectedResultSize < 1 || expectedResultSize > 64L * 1024L * 1024L) {
                throw new IOException("补丁大小错误");
            }
            MessageDigest result = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            // 指令：0 结束，1 复制原文件片段，2 写入补丁内数据
            while (true) {
                int opcode = in.readUnsignedByte();
                if (opcode == 0) break;
                if (opcode == 1) {
                    long offset = in.readLong();
                    // The length is stored as an unsigned 32-bit value, and the mask keeps
                    // 0xFFFFFFFF as 4294967295 instead of -1.
                    long length = in.readInt() & 0xffffffffL;
                    if (offset < 0 || offset + length > base.length()) {
                        throw new IOException("补丁越界");
                    }
                    // written is checked before any copying, so an instruction that would pass the
                    // declared size fails before writing any of its bytes.
                    written += length;
                    if (written > expectedResultSize) throw new IOException("补丁越界");
                    base.seek(offset);
                    while (length > 0) {
                        int read = base.read(buffer, 0, (int) Math.min(buffer.length, length));
                        if (read < 0) throw new EOFException();
                        out.write(buffer, 0, read);
                        result.update(buffer, 0, read);
                        length -= read;
                    }
                } else if (opcode == 2) {
                    long length = in.readInt() & 0xffffffffL;
                    written += length;
                    if (written > expectedResultSize) throw new IOException("补丁越界");
                    while (length > 0) {
                        // A read from the patch stream may return fewer bytes than asked for, so
                        // the loop runs until length reaches zero; hitting end of stream mid-chunk
                        // raises EOFException.
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                        if (read < 0) throw new EOFException();
                        out.write(buffer, 0, read);
                        result.update(buffer, 0, read);
                        length -= read;
                    }
                } else {
                    throw new IOException("补丁指令错误");
                }
            }
            String actual = toHex(result.digest());
            // The size check catches a short result and the hash check catches wrong content. The
            // result hash is returned, so callers need not read output again.
            if (written != expectedResultSize || !actual.equals(toHex(expectedResult))) {
                throw new IOException("合成结果校验失败");
            }
            return actual;
        }
    }

    public static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff turns a byte such as -1 into 255, so it prints as "ff". Locale.ROOT
        // keeps the digits ASCII.
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    public static String sha256OfFile(java.io.File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }
}
