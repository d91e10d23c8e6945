/*
 * Mutable snapshot of a task's progress: the file count and total size, the number of the current
 * file, speed in bytes per second, a percentage, and the current file's path and name. It can be
 * built empty and filled through setters, or filled at once through the full constructor.
 */
package com.zalrodor.connectionlib.models;

public class TaskProgressInfo {
    private long totalFiles;
    private long taskSize;
    private long currentFileNumber;
    private long speedBytesSec;
    private int percentage;
    private String currFilePath;
    private String currFileName;

    /**
     * Leaves the counters at zero and the strings null until the setters run.
     */
    public TaskProgressInfo(){
    }

    /**
     * Parameters follow the field order. No value is checked, so a percentage above 100 or a
     * negative speed is stored as given.
     */
    public TaskProgressInfo(long totalFiles, long taskSize, long currentFileNumber, long speedBytesSec, int percentage, String currFilePath, String currFileName){
        this.totalFiles = totalFiles;
        this.taskSize = taskSize;
        this.currentFileNumber = currentFileNumber;
        this.speedBytesSec = speedBytesSec;
        this.percentage = percentage;
        this.currFilePath = currFilePath;
        this.currFileName = currFileName;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }

    public long getTaskSize() {
        return taskSize;
    }

    public void setTaskSize(long taskSize) {
        this.taskSize = taskSize;
    }

    public long getCurrentFileNumber() {
        return currentFileNumber;
    }

    public void setCurrentFileNumber(long currentFileNumber) {
        this.currentFileNumber = currentFileNumber;
    }

    public long getSpeedBytesSec() {
        return speedBytesSec;
    }

    public void setSpeedBytesSec(long speedBytesSec) {
        this.speedBytesSec = speedBytesSec;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * Stored as an int, while the other counters are longs.
     */
    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public String getCurrFilePath() {
        return currFilePath;
    }

    public void setCurrFilePath(String currFilePath) {
        this.currFilePath = currFilePath;
    }

    public String getCurrFileName() {
        return currFileName;
    }

    public void setCurrFileName(String currFileName) {
        this.currFileName = currFileName;
    }
}
