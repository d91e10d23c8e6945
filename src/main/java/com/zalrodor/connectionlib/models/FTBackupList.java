/*
 * Wraps an array of FSItem backup entries; the array is null until setBackupItems is called and is
 * stored as given.
 */
package com.zalrodor.connectionlib.models;

public class FTBackupList {

    private FSItem[] backupItems;
    public FTBackupList(){
    }

    public FSItem[] getBackupItems() {
        return backupItems;
    }

    public void setBackupItems(FSItem[] backupItems) {
        this.backupItems = backupItems;
    }
}
