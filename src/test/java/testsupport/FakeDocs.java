/*
 * A documents provider over a folder "docs" under the app's files dir, so tests can write files
 * there and have the app list, create, rename, delete and open them through document uris. A
 * document id is "primary:" plus the path relative to that folder; file() and id() convert between
 * the two. register() attaches the provider and puts it before Robolectric's resolver through a
 * plain ContentProvider. That wrapper forwards query, call, openFile and getType, and does nothing
 * for insert, delete and update. Every row reports the directory MIME type for a folder and
 * text/plain for anything else.
 */
package testsupport;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The phone's shared storage as a documents provider for tests: document "primary:a/b" is the file docs/a/b under the app's files. */
public class FakeDocs extends DocumentsProvider {
    /**
     * The platform's external storage documents authority, so the tree uris the app gets from
     * tree() resolve to this provider.
     */
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Each row built by rows() fills these five columns in this order.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE};

    /**
     * Registers the provider; call before the app reads documents. Robolectric's resolver hands a 5-argument
     * query straight to the provider, which a documents provider refuses, so a plain provider passes each
     * call on in the form Android's own resolver uses.
     */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider.attachInfo throws a SecurityException unless the provider is exported,
        // grants uri permissions and requires MANAGE_DOCUMENTS for both reading and writing; these
        // three settings meet that.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FakeDocs docs = new FakeDocs();
        // Attaching also runs onCreate, which creates the docs folder.
        docs.attachInfo(RuntimeEnvironment.getApplication(), info);
        ContentProvider resolved = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // The selection, arguments and sort order are dropped. DocumentsProvider's Bundle
                // form of query picks queryRoots, queryDocument or queryChildDocuments from the
                // uri.
                return docs.query(uri, projection, (Bundle) null, null);
            }

            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                // DocumentsContract's create, rename and delete helpers reach the provider through
                // call, so these go on to the methods below.
                return docs.call(method, arg, extras);
            }

            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return docs.openFile(uri, mode);
            }

            @Override
            public String getType(Uri uri) {
                return docs.getType(uri);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // A documents provider takes no row inserts, deletes or updates, so these report
                // nothing done.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        };
        // The wrapper gets the same info so its authority matches; only the wrapper is registered,
        // and it reaches the provider through the docs reference.
        resolved.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, resolved);
    }

    /** The tree uri a person picks for this folder ("" for the whole storage). */
    public static Uri tree(String path) {
        // tree("") builds document id "primary:", which file() maps to the docs folder itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /** Writes a file (and its folders) into the storage. */
    public static File write(String path, String text) throws IOException {
        // The path is relative to the docs folder; missing parent folders are created, and the
        // text is written in the platform default charset.
        File file = new File(base(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    public static File base() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
    }

    private static File file(String id) {
        // Keeps what follows the first colon. An id without a colon gives indexOf -1, so the whole
        // id is used as the path.
        return new File(base(), id.substring(id.indexOf(':') + 1));
    }

    private static String id(File file) {
        // Strips the docs folder's path and one leading slash, e.g. docs/a/b.txt gives
        // "primary:a/b.txt" and the folder itself gives "primary:".
        return "primary:" + file.getPath().substring(base().getPath().length()).replaceFirst("^/", "");
    }

    private static Cursor rows(File... files) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (File f : files) {
            // The modified time is File.lastModified in milliseconds; a folder gets the directory
            // MIME type, and every other file gets text/plain whatever its extension.
            cursor.addRow(new Object[]{id(f), f.getName(), f.lastModified(), f.length(), f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain"});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // True when the folder is created now or already exists.
        return base().mkdirs() || base().isDirectory();
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // A cursor with no rows: the provider lists no roots.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        // A missing file fails with FileNotFoundException instead of an empty cursor.
        if (!file(documentId).exists()) throw new FileNotFoundException(documentId);
        return rows(file(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        // listFiles gives null for a missing path or a plain file, which then fails. The order of
        // the children is whatever the file system returns.
        File[] files = file(parentDocumentId).listFiles();
        if (files == null) throw new FileNotFoundException(parentDocumentId);
        return rows(files);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File f = new File(file(parentDocumentId), displayName);
        try {
            // A folder is made with mkdir, anything else with createNewFile. If the name is
            // already taken either call fails, and the failure is reported as
            // FileNotFoundException; no other name is chosen.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) throw new FileNotFoundException(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(displayName);
        }
        return id(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File f = file(documentId), target = new File(f.getParentFile(), displayName);
        // Refuses to replace an existing target. On success it returns the id under the new name.
        if (target.exists() || !f.renameTo(target)) throw new FileNotFoundException(displayName);
        return id(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(file(documentId))) throw new FileNotFoundException(documentId);
    }

    /**
     * Deletes children first, since File.delete fails on a non-empty folder. The result is only
     * whether the top file itself was deleted.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A plain prefix test on the ids, so a tree at "primary:" covers every document id.
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // The mode string, such as "r", "w" or "rw", is turned into open flags by parseMode. The
        // cancellation signal is not used.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
