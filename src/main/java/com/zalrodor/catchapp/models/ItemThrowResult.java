/*
 * Mutable result that pairs a filesystem item with a handling status, starting as NOT_HANDLED
 * until a caller updates it.
 */
package com.zalrodor.catchapp.models;

import com.zalrodor.catchapp.enums.ItemThrowStatus;
import com.zalrodor.connectionlib.models.FSItem;

public class ItemThrowResult {
    public ItemThrowStatus status = ItemThrowStatus.NOT_HANDLED;
    public FSItem fsItem;

    public ItemThrowResult(FSItem fsItem) {
        this.fsItem = fsItem;
    }
}
