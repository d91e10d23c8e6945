package com.zalrodor.connectionlib.models;

/**
 * Result of ReadFileStream: the error code and the count of bytes read into the caller's buffer.
 */
public class ReadFileStreamRet {
    public int error;
    public long bytesRead;

    public ReadFileStreamRet(int error, long bytesRead) {
        this.error = error;
        this.bytesRead = bytesRead;
    }
}
