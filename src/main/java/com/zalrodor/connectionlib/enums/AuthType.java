/*
 * Maps authorization kinds to integer codes through a lookup map, because the codes are not
 * ordinals. getById turns an unknown code such as 3 into UNKNOWN, and duplicate codes make class
 * loading fail.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum AuthType
{
	TRANSFER(0),
	BROWSE(1),
	SYNC_BACKUP(2),

	UNKNOWN(9999);

	private final int id;
	AuthType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, AuthType> byId = new HashMap<>();
	static
	{
		for (AuthType e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static AuthType getById(int value)
	{
		AuthType e = byId.get(value);
		return e == null ? UNKNOWN : e;
	}
}
