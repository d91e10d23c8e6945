/*
 * Turns the common file and media models, Files, Uris and Lists into multi-line debug strings, and
 * writes the current stack trace or a MediaStore row to the debug log. The Format overloads are
 * picked by the argument's static type. The subtype overloads cast to BaseItem to get its uri,
 * name, size and lmd lines first, then add their own. Format only returns text, and callers log
 * it.
 */
package com.zalrodor.common.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.common.filehelper.models.UnknownProviderItem;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;

import java.io.File;
import java.util.List;

/**
 * Builds log text for the common models, in the style of the app's LogHelper: every field starts
 * with "\n" and a null argument gives a marker string.
 */
public class LogHelper {
    private static final String TAG = "LogHelper";

    /**
     * The new Throwable is never thrown; it only captures the calling stack, which Log turns into
     * text.
     */
    public static void PrintStacktrace() {
        Log.d(TAG, Log.getStackTraceString(new Throwable("stacktrace")));
    }

    public static String Format(FileItem item) {
        if (item == null) return "LogHelper: FileItem is null";
        // The cast selects the BaseItem overload; without it the call would resolve back to this
        // method and recurse until the stack overflows.
        return Format((BaseItem) item) + "\nisFolder: " + item.isFolder();
    }

    public static String Format(File file) {
        if (file == null) return "LogHelper: File is null";
        // length and lastModified read 0 for a missing file, so exists is printed alongside to
        // tell the two cases apart.
        return "\npath: " + file.getAbsolutePath() +
                "\nexists: " + file.exists() +
                "\nisDirectory: " + file.isDirectory() +
                "\nsize: " + file.length() +
                "\nlmd: " + file.lastModified();
    }

    public static String Format(Uri uri) {
        if (uri == null) return "LogHelper: Uri is null";
        return "\nuri: " + uri;
    }

    public static String Format(BaseItem item) {
        if (item == null) return "LogHelper: BaseItem is null";
        return "\nuri: " + item.getUri() +
                "\nname: " + item.getName() +
                "\nsize: " + item.getSize() +
                "\nlmd: " + item.getLmd();
    }

    public static String Format(GalleryItem item) {
        if (item == null) return "LogHelper: GalleryItem is null";
        return Format((BaseItem) item) +
                "\nid: " + item.getId() +
                "\nbucketId: " + item.getBucketId() +
                "\nbucketName: " + item.getBucketName() +
                "\nisVideo: " + item.getIsVideo() +
                "\nmimeType: " + item.getMimeType();
    }

    public static String Format(UnknownProviderItem item) {
        if (item == null) return "LogHelper: UnknownProviderItem is null";
        return Format((BaseItem) item);
    }

    public static String Format(DeleteFileInfo info) {
        if (info == null) return "LogHelper: DeleteFileInfo is null";
        return "\nuri: " + info.getUri() +
                "\nname: " + info.getName();
    }

    public static String Format(List list) {
        if (list == null) return "LogHelper: List is null";
        StringBuilder str = new StringBuilder("\ncount: " + list.size());
        // Elements are printed with their own toString, not through the Format overloads, one per
        // tab-indented line after the count.
        for (Object o : list) str.append("\n\t").append(o);
        return str.toString();
    }

    /**
     * Logs every column of the MediaStore row behind the uri.
     */
    public static void PrintMediaUriInfo(Context context, Uri uri) {
        // A null projection asks for all columns; try-with-resources closes the cursor on every
        // path and skips a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Only the first row is printed; a null or empty result gets a single log line.
            if (cursor == null || !cursor.moveToFirst()) {
                Log.d(TAG, "PrintMediaUriInfo: nothing found for " + uri);
                return;
            }
            StringBuilder str = new StringBuilder("PrintMediaUriInfo: " + uri);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // A null column value is appended as the text "null".
                str.append("\n").append(cursor.getColumnName(i)).append(": ").append(cursor.getString(i));
            }
            Log.d(TAG, str.toString());
        }
    }
}
