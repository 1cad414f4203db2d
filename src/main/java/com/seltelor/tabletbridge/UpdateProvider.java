/*
 * Serves a single update APK, stored at files/updates/TabletBridge.apk, read-only through a
 * content URI. Every call first requires the authority <package>.updates and the path
 * /apk/TabletBridge.apk; any other URI throws SecurityException. Insert, delete and update always
 * throw, and SelfUpdate uses apkFile to delete the same file after a successful install.
 */
package com.seltelor.tabletbridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static File apkFile(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), "TabletBridge.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private void validate(Uri uri) {
        String expected = getContext().getPackageName() + ".updates";
        if (!expected.equals(uri.getAuthority()) || !"/apk/TabletBridge.apk".equals(uri.getPath())) {
            throw new SecurityException("Unknown update file");
        }
    }

    @Override
    public String getType(Uri uri) {
        validate(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        validate(uri);
        // Only mode "r" is accepted, so "rw" or "w" fail even on a valid URI. A missing file
        // surfaces as FileNotFoundException from open.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        validate(uri);
        // With no projection the row gives the display name and size. Unknown requested columns
        // are left null, and a missing file reports size 0 because File.length returns 0.
        if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                values[index] = "TabletBridge.apk";
            } else if (OpenableColumns.SIZE.equals(columns[index])) {
                values[index] = apkFile(getContext()).length();
            }
        }
        // The cursor always holds exactly one row.
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
