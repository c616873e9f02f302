/*
 * Content provider that exposes exactly one file, update.apk in the app cache, as a read-only APK.
 * file checks the URI path and resolves the cache file; openFile and query build on it. Every
 * write operation throws.
 */
package com.garnotia.mikrotik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update (cache/update.apk) read-only to the package installer. */
public final class UpdateFileProvider extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";

    File file(Uri uri) throws FileNotFoundException {
        // The path must be exactly "/update.apk"; any other path throws, and file never resolves
        // to any other cache file.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return new File(getContext().getCacheDir(), "update.apk");
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: the file is always opened read-only, and a missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The APK type is returned for every URI, even paths that file would refuse.
     */
    @Override public String getType(Uri uri) { return TYPE; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // A single row of name and size. If the file does not exist, File.length gives 0, so
            // the row still appears with size 0.
            c.addRow(new Object[] { f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) { return null; }
    }

    /**
     * Insert, delete and update all throw, so the provider can only be read.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read only"); }
}
