/*
 * Derives extensions, MIME types and FileType values from names and Uris. getFileTypeForUri chains
 * the others: it asks the provider for a MIME type, then falls back to the extension's MIME type,
 * and maps both through getFileTypeForMimeType.
 */
package com.zalrodor.common.filehelper.tools;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zalrodor.common.filehelper.enums.FileType;

import java.util.Locale;

public class FileHelperUtils {

    /**
     * The text after the last dot of the last path element, or null when there is no dot.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        // The dot must follow the last slash: "a.b/c" gives null, "archive.tar.gz" gives "gz", and
        // "name." gives an empty string.
        return dot > fileName.lastIndexOf('/') ? fileName.substring(dot + 1) : null;
    }

    public static String getFileNameWithoutExtension(String fileName) {
        String extension = getFileExtension(fileName);
        // Drops the extension and its dot, e.g. "archive.tar.gz" gives "archive.tar"; null stays
        // null.
        return extension == null ? fileName : fileName.substring(0, fileName.length() - extension.length() - 1);
    }

    public static String getMimeTypeFromExtension(String extension) {
        if (extension == null) return null;
        // Lowercased so that "JPG" looks up the same MimeTypeMap entry as "jpg".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Never null: the provider's MIME type first, the extension of the last path segment when
     * that tells nothing, OTHER when neither does.
     */
    public static FileType getFileTypeForUri(Context context, Uri uri) {
        String mimeType = null;
        try {
            // Any exception from the resolver is swallowed, leaving null, which sends the lookup
            // to the extension.
            mimeType = context.getContentResolver().getType(uri);
        } catch (Exception ignored) {
        }
        FileType type = getFileTypeForMimeType(mimeType);
        // Also reached when the provider reports a type outside the four prefixes, such as
        // "application/octet-stream".
        if (type == FileType.OTHER)
            type = getFileTypeForExtension(getFileExtension(uri.getLastPathSegment()));
        return type;
    }

    public static FileType getFileTypeForExtension(String extension) {
        return getFileTypeForMimeType(getMimeTypeFromExtension(extension));
    }

    public static FileType getFileTypeForMimeType(String mimeType) {
        // Matching is by prefix only, e.g. "image/png" gives IMAGE and "application/pdf" gives
        // OTHER.
        if (mimeType == null) return FileType.OTHER;
        if (mimeType.startsWith("image/")) return FileType.IMAGE;
        if (mimeType.startsWith("video/")) return FileType.VIDEO;
        if (mimeType.startsWith("audio/")) return FileType.MUSIC;
        if (mimeType.startsWith("text/")) return FileType.TEXT;
        return FileType.OTHER;
    }
}
