/*
 * Declares one callback for a finished file send, with an index, a single error code and two
 * FSItem values.
 */
package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.TaskIdent;

public interface IFileSendingFinished {
    public void onFileSendingFinished(TaskIdent taskIdent, int currentIndex, int errCode,  FSItem sentFSItem, FSItem fsItem);
}
