/*
 * Returns a random UUID string kept in the app's no-backup files directory, creating it and
 * syncing it to disk on first use. Any failure yields null, including a file whose content is not
 * a canonical UUID, and that file is left as it is.
 */
package app.device;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class InstallationId {
    public static synchronized String loadOrCreateId(Context context) {
        try {
            File directory = context.getNoBackupFilesDir();
            if (!directory.isDirectory() && !directory.mkdirs()) return null;
            File file = new File(directory, "account-installation");
            if (file.isFile()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] data = new byte[80];
                    // Reads at most 80 bytes in one call. An empty file gives -1, which is clamped
                    // to an empty string that UUID.fromString rejects.
                    int length = input.read(data);
                    String id = new String(data, 0, Math.max(0, length), StandardCharsets.US_ASCII);
                    if (UUID.fromString(id).toString().equals(id)) return id;
                }
                return null;
            }
            String id = UUID.randomUUID().toString();
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(id.getBytes(StandardCharsets.US_ASCII));
                output.getFD().sync();
            }
            return id;
        } catch (Exception error) {
            return null;
        }
    }
}
