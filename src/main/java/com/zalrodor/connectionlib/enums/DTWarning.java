/*
 * Maps path warnings to codes 0 to 3. getById turns any unknown code, such as 7, into
 * DTWARN_SUCCESS, so the caller sees it as no warning.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum DTWarning
{
	DTWARN_SUCCESS(0),

	DTWARN_PATH_SHORTENED(1),
	DTWARN_PATH_CHANGED(2),
	DTWARN_PATH_NOT_UNIQUE(3);
	
	private final int id;
	DTWarning(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, DTWarning> byId = new HashMap<>();
	static
	{
		for (DTWarning e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static DTWarning getById(int value)
	{
		DTWarning e = byId.get(value);
		return e == null ? DTWARN_SUCCESS : e;
	}
}
