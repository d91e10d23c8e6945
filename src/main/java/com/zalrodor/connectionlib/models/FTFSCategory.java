/*
 * Describes a browse category: a name, three forms of path, a BrowseCategoryType and its file
 * list. The type can be set either as the enum or as its integer id. Files are kept in a growable
 * ArrayList but can also be set from an array or read out as one.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.BrowseCategoryType;

import java.util.ArrayList;
import java.util.Arrays;

public class FTFSCategory {

    private String name;
    private String path;
    private String formattedPath;
    private String readablePath;
    private BrowseCategoryType type;
    /**
     * Public as well as returned by getFiles, so callers can change the list in place.
     */
    public ArrayList<FSItem> files;

    public FTFSCategory(){
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFormattedPath() {
        return formattedPath;
    }

    public void setFormattedPath(String formattedPath) {
        this.formattedPath = formattedPath;
    }

    public String getReadablePath(){
        return this.readablePath;
    }

    public void setReadablePath(String readablePath){
        this.readablePath = readablePath;
    }

    /**
     * Throws NullPointerException if no type has been set yet.
     */
    public int getTypeInt(){
        return this.type.getValue();
    }

    public void setTypeInt(int typeId){
        this.type = BrowseCategoryType.getById(typeId);
    }

    public BrowseCategoryType getType(){
        return this.type;
    }

    public void setType(BrowseCategoryType type){
        this.type = type;
    }

    public ArrayList<FSItem> getFiles() {
        return files;
    }

    /**
     * Returns null only when the list itself is null, for example after setFiles is called with a
     * null ArrayList. Passing a zero-length array lets toArray allocate an FSItem array of the
     * right size.
     */
    public FSItem[] getFilesArray() {
        if (files == null) return null;
        return files.toArray(new FSItem[0]);
    }

    /**
     * A null or empty array yields an empty list rather than null. Copying into a new ArrayList
     * makes the list resizable, unlike the fixed-size view that Arrays.asList returns.
     */
    public void setFiles(FSItem[] files) {
        if (files == null || files.length == 0){
            this.files = new ArrayList<>();
        } else {
            this.files = new ArrayList<>(Arrays.asList(files));
        }
    }

    /**
     * Stores the given list itself, including null.
     */
    public void setFiles(ArrayList<FSItem> files) {
        this.files = files;
    }
}
