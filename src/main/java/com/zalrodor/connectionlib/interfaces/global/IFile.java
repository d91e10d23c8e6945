/*
 * Declares stateful file access: Open names the file and mode, Read, Write and Seek act on it, and
 * Close ends it.
 */
package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.ReadResult;

public interface IFile {
    public boolean Open(String fileUri, boolean readMode, boolean append);

    public ReadResult Read(int count);

    public boolean Write(byte[] buf, int count);

    public boolean Seek(long filePosition);

    public boolean Close();
}
