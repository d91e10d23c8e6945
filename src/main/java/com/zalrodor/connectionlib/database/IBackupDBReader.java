/*
 * Defines how the backup item store is opened and closed, and how items are recorded, checked and
 * cleared for each backup task.
 */
package com.zalrodor.connectionlib.database;

import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.FSItem;

public interface IBackupDBReader
{
	void Open();
	boolean Close();

	void WriteBackupItem(BackupTaskBaseInfo task, FSItem item);
	boolean IsBackupItemExists(BackupTaskBaseInfo task, FSItem item);
	void ClearItemsForTask(BackupTaskBaseInfo task);
}
