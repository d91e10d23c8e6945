/*
 * Codes task changes: 1 to 4 mark progress and success, and 100 to 106 mark failures and
 * cancellation. The map handles the gap between these groups, and a repeated code fails class
 * loading.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum BackupTaskChangingEvent
{
	ebcStarted(1),
	ebcSuccessFinish(2),
	ebcPercentChanges(3),
	ebcOtherStatus(4),
	
	ebcFailedCantMount(100),
	ebcFailedSourceUnreachable(101),
	ebcFailedDestinationUnreachable(102),
	ebcFailedNoFreeSpace(103),
	ebcFailedBackupProcess(104),
	ebcFailedInvalidPassword(105),
	ebcCanceled(106);
	
	private final int id;
	BackupTaskChangingEvent(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, BackupTaskChangingEvent> byId = new HashMap<>();
	static
	{
		for (BackupTaskChangingEvent e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	/**
	 * Any code outside the table, such as 5 or 107, is reported as ebcCanceled.
	 */
	public static BackupTaskChangingEvent getById(int value)
	{
		BackupTaskChangingEvent e = byId.get(value);
		return e == null ? ebcCanceled : e;
	}
}
