/*
 * Pairs a parent FSItem with an array of items under it; both start null and are stored and
 * returned as given, with no check that they relate.
 */
package com.zalrodor.connectionlib.models;

public class FTFSList {

    private FSItem parent;
    private FSItem[] structure;

    public FTFSList(){
    }

    public FSItem getParent() {
        return parent;
    }

    public void setParent(FSItem parent) {
        this.parent = parent;
    }

    public FSItem[] getStructure() {
        return structure;
    }

    public void setStructure(FSItem[] structure) {
        this.structure = structure;
    }
}
