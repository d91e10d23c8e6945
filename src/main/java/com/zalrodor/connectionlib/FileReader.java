/*
 * Implements IFile over a single stream that FilesObserver opens from a uri string, either for
 * reading or for writing. Open records the uri, the mode and the append flag because Seek needs
 * them: Seek closes the file, reopens it and moves forward from the start. Read and Write work
 * only on the stream that matches the mode. Close releases whichever stream is open and removes
 * the uri from FilesObserver.shareInputStreams. Errors are logged and turned into false or an
 * error ReadResult instead of being thrown.
 */
package com.zalrodor.connectionlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.interfaces.global.IFile;
import com.zalrodor.connectionlib.models.ReadResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileReader implements IFile {

    private InputStream in;
    private OutputStream out;
    private Uri uri;
    /**
     * readMode and append are kept so that Seek can reopen the file the same way.
     */
    private boolean readMode;
    private boolean append;

    private Context context;

    public FileReader(Context _context) {
        context = _context;
    }

    @Override
    public boolean Open(String path, boolean readMode, boolean append) {
        if (path == null || path.isEmpty())
            return false;

        // Releases any stream from an earlier Open first, so one object can be reused for another
        // file.
        Close();
        uri = Uri.parse(path);

        this.readMode = readMode;
        this.append= append;
        try {
            if (readMode) {
                in = FilesObserver.openInputStream(context, uri);
            } else {
                // With append set, the mode is "wa" so writes follow the existing content;
                // otherwise it is "w".
                out = FilesObserver.openOutputStream(context, uri, append ? "wa" : "w");
            }
        } catch (Exception e) {
            Log.e("FileReader", "Exception in constructor: \n" + e.getMessage());
            e.printStackTrace();
            // The uri and mode flags are already updated here while both streams stay null, so
            // Read and Write then fail and Seek reopens this same uri.
            return false;
        }
        return true;
    }

    @Override
    public ReadResult Read(int cnt) {
        // The buffer always has length cnt, but only the first count bytes are valid. For example,
        // cnt 4096 with 100 bytes left yields a 4096-byte buffer and a count of 100.
        byte[] buffer = new byte[cnt];
        int read = 0;
        try {
            if (in == null)
                return new ReadResult(DTError.FSERR_NO_ACCESS_TO_FILE, null, 0);      //not existing read operation == no access code

            read = in.read(buffer, 0, cnt);
            // End of stream (-1) is reported as success with a null buffer and a count of 0, so a
            // count of 0 marks the end.
            if (read < 0)
                return new ReadResult(DTError.DTERR_SUCCESS, null, 0);
        } catch (IOException e) {
            Log.e("FileReader", "Exception while Read(): \n" + e.getMessage());
            e.printStackTrace();
            return new ReadResult(DTError.FSERR_NO_ACCESS_TO_FILE, null, 0);
        }

        return new ReadResult(DTError.DTERR_SUCCESS, buffer, read);
    }

    @Override
    public boolean Write(byte[] buf, int size) {
        if (out == null)
            return false;

        try {
            out.write(buf, 0, size);
        } catch (IOException e) {
            Log.e("FileReader", "Write: \n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean Seek(long pos) {
        // Positioning is absolute from the start of the file: the stream is closed and reopened
        // with the stored uri, mode and append flag, then moved forward to pos.
        // Output streams cannot be positioned, and a file in write mode is not reopened, since "w"
        // would erase what was already written.
        if (!readMode) {
            Log.e("FileReader", "Trying to skip bytes on a file opened for write: " + uri);
            return false;
        }
        Close();
        // Open's result is not checked; if it fails, in stays null and the check below returns
        // false.
        Open(uri.toString(), readMode, append);

        if(in != null) {
            try {
                // position(pos) returns the channel itself, so position() is read again to confirm
                // that the move reached pos.
                if(in instanceof FileInputStream) //seek through the file channel
                    return ((FileInputStream)in).getChannel().position(pos).position() == pos;
                else    //default implementation
                    return in.skip(pos) == pos;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    @Override
    public boolean Close() {
        try {
            if (in != null) {
                in.close();
                // The uri is removed only after the input stream closes without an exception.
                FilesObserver.shareInputStreams.remove(uri);
                in = null;
            }

            if (out != null) {
                out.close();
                out = null;
            }
        } catch (IOException e) {
            Log.e("FileReader", "Exception while Close: \n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
