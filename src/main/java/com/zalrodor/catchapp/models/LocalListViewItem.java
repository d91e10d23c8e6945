/*
 * Base class for local list entries that wrap a raw filesystem item. It takes the name and URI
 * from that item and adds a file type and a list item type. Subclasses decide isDirectory and may
 * narrow getRawItem to a more specific item type. The size and modification-date accessors read
 * through getRawItem, so an override of getRawItem changes what they return.
 */
package com.zalrodor.catchapp.models;

import androidx.annotation.NonNull;

import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;

import java.util.Objects;

public abstract class LocalListViewItem extends BaseListViewItem {
    /**
     * Stays null until setFileType is called, and takes part in equals and hashCode.
     */
    private FileType fileType = null;
    private BaseItem rawItem;
    private ListViewItemType listViewItemType;

    public LocalListViewItem(@NonNull BaseItem item,
                             @NonNull ListViewItemType listViewItemType) {
        super(item.getName(), item.getUri());
        this.rawItem = item;
        this.listViewItemType = listViewItemType;
    }

    @Override
    public boolean shouldCalculateSize() {
        // By default only non-directories have their size calculated.
        return !isDirectory();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalListViewItem)) return false;
        LocalListViewItem that = (LocalListViewItem) o;
        // Compares size, directory flag, name, URI, file type, modification date and list item
        // type. hashCode uses the same fields, so equal items hash alike. Objects.equals on the
        // boxed long date still compares by value.
        return rawItem.getSize() == that.getRawItem().getSize() &&
                isDirectory() == that.isDirectory() &&
                Objects.equals(name, that.name) &&
                Objects.equals(getUri(), that.getUri()) &&
                fileType == that.fileType &&
                Objects.equals(getRawItem().getLmd(), that.getRawItem().getLmd()) &&
                listViewItemType == that.listViewItemType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, getUri(), getRawItem().getSize(),
                isDirectory(), fileType, getRawItem().getLmd(), listViewItemType);
    }

    public long getFullFileSize() {
        return getRawItem().getSize();
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public FileType getFileType() {
        return fileType;
    }

    public ListViewItemType getListViewItemType() {
        return listViewItemType;
    }

    public long getLastModDate() {
        return getRawItem().getLmd();
    }

    public BaseItem getRawItem() {
        return rawItem;
    }

    public abstract boolean isDirectory();
}
