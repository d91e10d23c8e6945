/*
 * Wraps either a remote file-system entry or a remote category as a list row, building the base
 * item's name and Uri from the source's name and path. Only file entries get a modification date
 * and a file type, derived from the name's extension. Download info is attached afterwards through
 * a setter.
 */
package com.zalrodor.catchapp.models;

import android.net.Uri;

import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.catchcore.models.FileDownloadInfo;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;

import java.util.Date;

public class RemoteListViewItem extends BaseListViewItem {
    private FSItem item;
    private FTFSCategory category;
    private Date lastModifiedDate;
    private FileType fileType;

    private FileDownloadInfo fileDownloadInfo;

    public RemoteListViewItem(FSItem item){
        super(item.getName(), Uri.parse(item.getPath()));
        this.item = item;
        // Date treats the value as milliseconds since the epoch.
        this.lastModifiedDate = new Date(item.getLastModDate());
        fileType = FileHelperUtils.getFileTypeForExtension(FileHelperUtils.getFileExtension(item.getName()));
    }
    /**
     * Category rows leave item, date and file type null, so callers must check which source is
     * set.
     */
    public RemoteListViewItem(FTFSCategory category){
        super(category.getName(), Uri.parse(category.getPath()));
        this.category = category;
    }

    public FSItem getFsItem() {
        return item;
    }

    public FTFSCategory getCategory() { return category; }

    public Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    @Override
    public boolean shouldCalculateSize() {
        // True only for a file entry that is not a folder; category rows are never sized.
        return item != null && !item.isFolder();
    }

    public FileDownloadInfo getFileDownloadInfo() {
        return fileDownloadInfo;
    }

    public void setFileDownloadInfo(FileDownloadInfo fileDownloadInfo) {
        this.fileDownloadInfo = fileDownloadInfo;
    }
    public FileType getFileType() { return fileType; }
}
