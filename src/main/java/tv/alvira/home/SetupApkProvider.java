/*
 * Exposes the app's own installed APK file for reading through a content URI whose last segment is
 * a file name that includes the version. getType serves as the single check that a URI is exactly
 * the one uri() builds, and both openFile and query rely on it. installedApk refuses installs
 * split across several APKs, because only the base file in sourceDir would be served. Inserts,
 * updates and deletes are rejected.
 */
package tv.alvira.home;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves the installed APK read-only under a single content URI. */
public final class SetupApkProvider extends ContentProvider {
    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * A version such as "1.4.2" is used in the name. A null version, one containing spaces or
     * slashes, or a missing package falls back to the name without a version.
     */
    static String fileName(Context context) {
        try {
            String version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null && version.matches("[A-Za-z0-9._-]+"))
                return "AlviRa-TV-" + version + ".apk";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "AlviRa-TV.apk";
    }

    /**
     * Rebuilt on each call, so after a version change a URI built earlier no longer equals it and
     * is refused.
     */
    static Uri uri(Context context) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".setup-apk")
            .appendPath(fileName(context))
            .build();
    }

    static File installedApk(Context context) throws IOException {
        // When split APKs are installed, sourceDir holds only the base part, so the file would be
        // incomplete.
        if (context.getApplicationInfo().splitSourceDirs != null
            && context.getApplicationInfo().splitSourceDirs.length > 0) {
            throw new IOException("Откройте полную сборку «Тихого экрана» из одного APK.");
        }
        File source = new File(context.getApplicationInfo().sourceDir);
        if (!source.isFile()) throw new IOException("Установленный APK недоступен.");
        return source;
    }

    /**
     * No state is prepared; every call derives its answer from the context.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return uri(getContext()).equals(uri) ? APK_MIME : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only exact read mode is served, so "rw" or "w" fail the same way an unknown URI does.
        if (!"r".equals(mode) || getType(uri) == null) throw new FileNotFoundException();
        try {
            return ParcelFileDescriptor.open(
                installedApk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            // openFile can only declare FileNotFoundException, so the underlying message is
            // carried over into it.
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String order) {
        if (getType(uri) == null) return null;
        // Without a projection, the display name and size are returned; requested columns other
        // than these stay null.
        String[] columns = projection != null ? projection
            : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        try {
            File file = installedApk(getContext());
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index += 1) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index]))
                    row[index] = fileName(getContext());
                if (OpenableColumns.SIZE.equals(columns[index]))
                    row[index] = file.length();
            }
            cursor.addRow(row);
        } catch (IOException ignored) {
        }
        // If the APK is unavailable, the cursor is returned with its columns but no rows, rather
        // than null.
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
