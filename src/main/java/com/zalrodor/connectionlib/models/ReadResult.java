/*
 * Carries the outcome of a read: a DTError code, an optional data buffer and a byte count.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.DTError;

public class ReadResult {
    private DTError error;
    private byte[] buffer;
    private long bytesRead;

    public ReadResult(DTError error, byte[] buffer, long bytesRead){
        this.error = error;
        this.buffer = buffer;
        this.bytesRead = bytesRead;
    }

    /**
     * Converts the integer code through DTError.getById and leaves buffer null, so getBuffer
     * returns null for results built this way.
     */
    public ReadResult(int errorInt, long bytesRead){
        this.error = DTError.getById(errorInt);
        this.bytesRead = bytesRead;
    }

    public DTError getError(){
        return this.error;
    }

    public byte[] getBuffer(){
        return this.buffer;
    }

    /**
     * Throws NullPointerException when error is null.
     */
    public int getErrorInt(){
        return this.error.getValue();
    }

    public long getBytesRead(){
        return this.bytesRead;
    }
}
