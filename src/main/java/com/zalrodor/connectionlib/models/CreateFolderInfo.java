/*
 * Mutable holder for the result of creating a folder: two path strings and two integer status
 * codes, filled through setters after the empty constructor and read back through getters.
 */
package com.zalrodor.connectionlib.models;

public class CreateFolderInfo {

    private String savedToPath;
    private String formattedPath;
    private int dtError;
    private int dtWarning;


    /**
     * Every field starts as null or zero until its setter runs, so a getter called first returns
     * those defaults.
     */
    public CreateFolderInfo(){

    }

    public void setSavedToPath(String savedToPath) {
        this.savedToPath = savedToPath;
    }

    public void setFormattedPath(String formattedPath) {
        this.formattedPath = formattedPath;
    }

    public void setDTError(int dtError) {
        this.dtError = dtError;
    }

    public void setDTwarning(int dtwarning) {
        this.dtWarning = dtwarning;
    }

    public String getSavedToPath() {
        return savedToPath;
    }

    public String getFormattedPath() {
        return formattedPath;
    }

    public int getDTError() {
        return dtError;
    }

    public int getDTWarning() {
        return dtWarning;
    }
}
