/*
 * Resolves the app's working directories (temp, sandbox, cache and thumbnails) as file URIs,
 * splits slash-separated paths into parent and name, and reports file sizes and free space on a
 * volume. The static directory helpers and the thumbnails URI read
 * CatchApplication.getAppContext(), so that context must exist before the class is first loaded.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.common.filehelper.tools.FilesObserver;

import java.io.File;

public class FileManager {

    public static final String CATCH_FOLDER_NAME = "Catch!";
    private static final String TEMP_FOLDER_NAME = "temp";
    public static final String THUMBNAILS_DIR_NAME = "thumbnails";

    /**
     * Built once when the class loads; creating the File object does not create the directory on
     * disk.
     */
    public static final Uri THUMBNAILS_FOLDER_URI = Uri.fromFile(new File(CatchApplication.getAppContext().getCacheDir(), THUMBNAILS_DIR_NAME));

    private Context context;

    public FileManager( Context context ) {
        this.context = context;
    }

    public static Uri GetTempDir()
    {
        return Uri.fromFile(new File(CatchApplication.getAppContext().getCacheDir().getAbsolutePath(), TEMP_FOLDER_NAME));
    }

    public static Uri GetSandboxDir() {
        // getExternalFilesDir can return null, and a File with a null parent becomes the bare
        // relative path "Catch!".
        return Uri.fromFile(new File(CatchApplication.getAppContext().getExternalFilesDir(null), CATCH_FOLDER_NAME));
    }

    public static Uri GetCacheDir() {
        return Uri.fromFile(CatchApplication.getAppContext().getCacheDir());
    }

    @Deprecated
    public String GetParentFoldersName(String url){
        int pos = url.lastIndexOf("/");
        // "a/b/c.txt" gives "a/b"; "/c.txt" and a string with no slash both give "", since a slash
        // at index 0 is not treated as a parent.
        return pos > 0 ? url.substring(0,pos) : "";
    }

    @Deprecated
    public String GetFileName(String url){
        int pos = url.lastIndexOf("/");
        // "a/b/c.txt" gives "c.txt"; a string with no slash is returned whole, and one ending in
        // "/" gives "".
        return pos != -1 ? url.substring(pos+1) : url;
    }

    public long GetFileSize(Uri uri) {
        // Uses the application context, not the one passed to the constructor.
        return ( FilesObserver.getSize( CatchApplication.getAppContext(), uri ) );
    }

    public long GetFreeSpace(File path) {
        try {
            StatFs fs = new StatFs(path.getPath());
            // Free bytes are block size times blocks available to apps, e.g. 4096 × 1000 =
            // 4096000; a path that StatFs rejects yields 0.
            long res = fs.getBlockSizeLong();
            res *= fs.getAvailableBlocksLong();

            return res;
        }
        catch( IllegalArgumentException ex ) {
            return  ( 0 );
        }
    }

}
