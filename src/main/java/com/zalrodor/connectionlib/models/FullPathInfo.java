/*
 * Mutable holder for the path details of a received file: saved and temporary output paths, a
 * formatted path, the file name, an integer warning code and a long named lastRecvByte.
 */
package com.zalrodor.connectionlib.models;

public class FullPathInfo {

    private String savedFullPath;
    private String outTempPath;
    private String formattedPath;
    private String fileName;
    private int dtwarning;
    private long lastRecvByte;

    /**
     * Fields start as null or zero, and each is filled by its own setter, in any order.
     */
    public FullPathInfo(){

    }

    public void setSavedFullPath(String savedFullPath) {
        this.savedFullPath = savedFullPath;
    }

    public void setOutTempPath(String outTempPath) {
        this.outTempPath = outTempPath;
    }

    public void setFormattedPath(String formattedPath) {
        this.formattedPath = formattedPath;
    }

    public void setDtwarning(int dtwarning) {
        this.dtwarning = dtwarning;
    }

    /**
     * Stored without any range check, so a negative value is kept as given.
     */
    public void setLastRecvByte(long lastRecvByte) {
        this.lastRecvByte = lastRecvByte;
    }

    public String getSavedFullPath() {
        return savedFullPath;
    }

    public String getOutTempPath() {
        return outTempPath;
    }

    public String getFormattedPath() {
        return formattedPath;
    }

    public String getFileName(){
        return this.fileName;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    public int getDtwarning() {
        return dtwarning;
    }

    public long getLastRecvByte() {
        return lastRecvByte;
    }

}
