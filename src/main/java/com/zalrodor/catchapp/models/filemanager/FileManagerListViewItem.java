/*
 * Wraps a FileItem as a local file-manager list entry with a description, an item kind and a link
 * to the parent entry used for upward navigation. Every kind other than FILE is treated as a
 * directory. Directories list their contents through FilesObserver.CommonFileProvider and convert
 * each FileItem into a child entry whose parent is this entry. Non-directory entries not named
 * ".." start a background task at construction, which detects the file type and sets it on the
 * entry when it completes.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileManagerListViewItem extends LocalListViewItem {
    private String description;
    private FileItem rawItem;
    private FileManagerListItemType listItemType;
    private FileManagerListViewItem parent;
    private boolean isDirectory;

    public FileManagerListViewItem(Context context, FileItem rawItem, String description, FileManagerListItemType listItemType, FileManagerListViewItem parent) {
        super(rawItem, ListViewItemType.FILE);
        this.rawItem = rawItem;
        this.listItemType = listItemType;
        this.description = description;
        // Links, footer and add-folder kinds all count as directories here, which also keeps them
        // from triggering file type detection below.
        this.isDirectory = listItemType != FileManagerListItemType.FILE;
        this.parent = parent;

        // One AsyncTask is started per constructed file entry; ".." and directory entries skip
        // detection entirely.
        if(!Objects.equals(this.name, "..") && !isDirectory) {
            new MediaFileTypeGetter(context).execute(this);
        }
    }

    public String getName() { return name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public FileManagerListItemType getFileManagerListItemType() { return listItemType; }

    public boolean isDirectory() { return isDirectory; }

    public FileManagerListViewItem getParent() { return parent; }

    /**
     * Returns null when this entry is not a directory, has no URI, or the provider returns null;
     * otherwise it returns one converted entry per direct child.
     */
    public ArrayList<LocalListViewItem> getChildren(Context context) {
        if(!isDirectory()) return null;

        Uri uri = getUri();
        if(uri == null) return null;

        List<FileItem> children = FilesObserver.CommonFileProvider.getChildren(context, uri);
        if(children != null) {
            ArrayList<LocalListViewItem> items = new ArrayList<>();
            for (FileItem item : children) {
                items.add(Utils.Convertor.FileItemToFileManagerListViewItem(context, item, this));
            }
            return items;
        }
        else return null;
    }

    /**
     * Converts the provider's recursive listing, and every converted entry, however deep, gets
     * this entry as its parent rather than its own containing folder.
     */
    public ArrayList<LocalListViewItem> getChildrenRecursively(Context context) {
        if(!isDirectory()) return null;

        Uri uri = getUri();
        if(uri == null) return null;


        List<FileItem> children = FilesObserver.CommonFileProvider.getChildrenRecursively(context, uri);
        ArrayList<LocalListViewItem> items = new ArrayList<>();
        for (FileItem item : children) {
            items.add(Utils.Convertor.FileItemToFileManagerListViewItem(context, item, this));
        }

        return items;
    }

    @Override
    public FileItem getRawItem() { return rawItem; }

    /**
     * Being an inner class, getUri() inside the task reads the enclosing entry's URI; the
     * constructor passes that same entry as the parameter, so the two match.
     */
    public class MediaFileTypeGetter extends AsyncTask<FileManagerListViewItem, Void, FileType> {
        LocalListViewItem item;
        Context context;

        public MediaFileTypeGetter(Context context) {
            this.context = context;
        }

        @Override
        protected FileType doInBackground(FileManagerListViewItem... items) {
            // Kept in a field because onPostExecute runs on the main thread and needs the entry to
            // update.
            item = items[0];
            FileType fileType = null;

            // Any exception during detection is printed and leaves the result null, so
            // onPostExecute logs instead of setting a type.
            try {
                if(getUri() != null) fileType = FileHelperUtils.getFileTypeForUri(this.context, getUri());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileType;
        }

        @Override
        protected void onPostExecute(FileType fileType) {
            // A cancelled task or a failed detection leaves the entry's file type unchanged.
            if(fileType != null && !isCancelled()) {
               item.setFileType(fileType);
            } else
                Log.v("MediaGridFragment", "Unable to load thumbnail!!!");
        }
    }
}
