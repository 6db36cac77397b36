/*
 * Stands in for the system media store so the app can resolve a gallery picture to its file. holds
 * keeps the picture in a static field and registers this provider under the media store's
 * authority, so it must run before any query. Every query then answers with one row holding that
 * file's absolute path, and getType guesses the type from its file name. Inserts, deletes and
 * updates change nothing.
 */
package com.app.elralio.copter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.URLConnection;

/** The system's media store: every image it is asked about is the gallery's one picture. */
public class MediaStoreStandIn extends ContentProvider {
    private static File picture;

    /** Registers the media store as the system's, the picture its one image. */
    public static void holds(File picture) {
        MediaStoreStandIn.picture = picture;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The row holds one value, so the caller's projection must name exactly one column or
        // MatrixCursor refuses the row.
        cursor.addRow(new Object[]{picture.getAbsolutePath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For IMG_0001.jpg this gives image/jpeg.
        return URLConnection.guessContentTypeFromName(picture.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
