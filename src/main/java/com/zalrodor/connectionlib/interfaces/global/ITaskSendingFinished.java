/*
 * Declares one task-completion callback that carries an int result and two boolean flags.
 */
package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.TaskIdent;

public interface ITaskSendingFinished {
    public void onSendingTaskFinished(TaskIdent taskIdent, int result, boolean isLastSendingTask, boolean isRaising);
}
