/*
 * Immutable description of a save destination: a path, its category path, formatted paths for
 * itself and its parent, and a BrowseCategoryType. The int constructor converts the id through
 * BrowseCategoryType.getById and delegates, so both constructors end in the same state.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.BrowseCategoryType;

public class SaveTo {
    private String path;
    private String categoryPath;
    private String formattedPath;
    private String parentFormattedPath;
    private BrowseCategoryType type;

    public SaveTo(String path, String categoryPath, String formattedPath, String parentFormattedPath, BrowseCategoryType type){
        this.path = path;
        this.categoryPath = categoryPath;
        this.formattedPath = formattedPath;
        this.parentFormattedPath = parentFormattedPath;
        this.type = type;
    }

    public SaveTo(String path, String categoryPath, String formattedPath, String parentFormattedPath, int typeId){
        this(path, categoryPath, formattedPath, parentFormattedPath, BrowseCategoryType.getById(typeId));
    }

    public String getPath(){
        return this.path;
    }

    public String getCategoryPath(){
        return this.categoryPath;
    }

    public String getFormattedPath(){
        return this.formattedPath;
    }

    public String getParentFormattedPath(){
        return this.parentFormattedPath;
    }

    public BrowseCategoryType getType(){
        return this.type;
    }

    /**
     * Throws NullPointerException if the type is null.
     */
    public int getTypeInt(){
        return this.type.getValue();
    }

    /**
     * True for a null or empty path. For example, "" gives true while "/" gives false. A path made
     * only of spaces is not treated as default.
     */
    public boolean isDefault(){
        return path == null || path.isEmpty();
    }


}
