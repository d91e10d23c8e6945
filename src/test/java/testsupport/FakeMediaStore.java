/*
 * Serves content URIs from one in-memory SQLite table, using the URI's second path segment as the
 * kind and a fourth segment, when there is one, as the row id. Query, update and delete all build
 * their filter through where and args, which must add conditions and values in the same order.
 * Insert sets the kind from the URI itself. Row bytes are opened by id from the cache directory
 * through file; nothing in this provider writes those files.
 */
package testsupport;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MediaStore for tests (authority "media"): one table of images, video and audio rows; each row's bytes live in a cache file. */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table m (_id integer primary key autoincrement, kind text, _display_name text, _size integer,"
                + " date_modified integer, bucket_id integer, bucket_display_name text, mime_type text, title text,"
                + " duration integer, album_id integer, album text, artist text, is_music integer, track integer,"
                + " relative_path text, is_pending integer, width integer, height integer, orientation integer, _data text)");
        return true;
    }

    private String where(Uri uri, String selection) {
        String where = "kind = ?" + (uri.getPathSegments().size() > 3 ? " and _id = ?" : "");
        return selection == null ? where : where + " and (" + selection + ")";
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // Values go in the order of the placeholders: kind, then the id, then the caller's own
        // selection values.
        args.add(uri.getPathSegments().get(1));
        if (uri.getPathSegments().size() > 3) args.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    public File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The old thumbnails tables hold no rows (readers then decode the media itself).
        if (uri.getPathSegments().contains("thumbnails")) return new MatrixCursor(projection);
        // No grouping or having clause is used; the sort order is passed through unchanged.
        return db.query("m", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // For a collection URI this is the MIME type of whichever row comes first, and null
            // when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("kind", uri.getPathSegments().get(1));
        // SQLiteDatabase.insert returns -1 on failure, which would give a URI ending in -1.
        return ContentUris.withAppendedId(uri, db.insert("m", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("m", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("m", values, where(uri, selection), args(uri, selectionArgs));
    }

    /** MediaStore's requests for the user's consent (create_delete_request and the like): the system dialog's intent, which the test answers. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseId reads the last path segment as the id; parseMode maps "r", "w", "rw" and the
        // like to open flags.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
