/*
 * Holds one outgoing transfer task: an id, a destination and a delete flag, plus one result record
 * per file, so each file's outcome can be looked up by path.
 */
package com.zalrodor.catchapp.models;

import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SaveTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TaskToThrow {
    private List<ItemThrowResult> itemsResults;
    private int taskId;
    private SaveTo saveTo;
    private boolean shouldDelete;

    public List<ItemThrowResult> getItemsResults() {
        return itemsResults;
    }
    /**
     * Returns null rather than an empty list when there are no results. Records without a file are
     * skipped, so the returned list may be shorter than the results.
     */
    public List<FSItem> getAllFSItems()  {
        if (itemsResults == null || itemsResults.size() == 0)
            return null;
        List<FSItem> fsItems = new ArrayList<FSItem>();
        for ( ItemThrowResult itemThrowResult : itemsResults) {
            if (itemThrowResult.fsItem == null)
                continue;
            fsItems.add(itemThrowResult.fsItem);
        }
        return  fsItems;
    }
    /**
     * Paths are compared with Objects.equals, and the first record whose file path equals the
     * given one is returned, or null when none does.
     */
    public ItemThrowResult getResultForItem(FSItem fsItem){
        for (ItemThrowResult throwResult : itemsResults) {
            if (Objects.equals(throwResult.fsItem.getPath(), fsItem.getPath())) {
                return throwResult;
            }
        }
        return null;
    }

    public int getTaskId() {
        return taskId;
    }

    public SaveTo getSaveTo() {
        return saveTo;
    }

    public boolean shouldDelete() {
        return shouldDelete;
    }
    public void setShouldDelete(boolean shouldDelete) { this.shouldDelete = shouldDelete; }

    /**
     * shouldDelete defaults to false.
     */
    public TaskToThrow(List<FSItem> fsItems, int taskId, SaveTo saveTo ){
        this(fsItems, taskId, saveTo, false );
    }
    /**
     * fsItems must be non-null; each item gets its own result record, kept in the given order.
     */
    public TaskToThrow(List<FSItem> fsItems, int taskId, SaveTo saveTo, boolean shouldDelete){
        itemsResults = new ArrayList<ItemThrowResult>();
        for (FSItem item : fsItems)
            itemsResults.add(new ItemThrowResult(item));
        this.taskId = taskId;
        this.saveTo = saveTo;
        this.shouldDelete = shouldDelete;
    }
}
