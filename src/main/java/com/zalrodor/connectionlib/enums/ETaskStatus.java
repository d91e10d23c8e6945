/*
 * Maps task states to codes 0 to 4 through a lookup map. An unknown code such as 5 comes back as
 * etsIdle, not etsStopped, and duplicate codes make class loading fail.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum ETaskStatus
{
	etsStopped(0),
	etsWaiting(1),
	etsProcessing(2),
	etsIdle(3),
	etsWaitingForRemote(4);

	private final int id;
	ETaskStatus(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, ETaskStatus> byId = new HashMap<>();
	static
	{
		for (ETaskStatus e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static ETaskStatus getById(int value)
	{
		ETaskStatus e = byId.get(value);
		return e == null ? etsIdle : e;
	}
}
