/*
 * Lets the package installer read one downloaded APK and nothing else. Every entry point maps the
 * URI through apk, which accepts only the path /app.apk. openFile hands out a read-only
 * descriptor, query reports name and size, and insert, delete and update always throw.
 */
package cn.miteria.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update, cache/update/app.apk, read-only to the package installer. */
public class UpdateProvider extends ContentProvider {
    File apk(Uri uri) throws FileNotFoundException {
        // Any other path fails here, so no other cache file can be reached through this provider.
        if (!"/app.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return new File(getContext().getCacheDir(), "update/app.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is rejected before the file is
        // touched.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = apk(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // An absent file gives a cursor with the columns but no rows; an unknown path gives
            // null.
            if (file.isFile()) cursor.addRow(new Object[]{"app.apk", file.length()});
            return cursor;
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
