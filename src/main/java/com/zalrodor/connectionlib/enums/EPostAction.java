/*
 * Maps post-transfer actions to codes 0 to 2. Any other code, such as 3, comes back as None, and
 * duplicate codes make class loading fail.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum EPostAction
{
	None(0),
	OpenPartial(1),
	OpenFull(2);

	private final int id;
	EPostAction(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, EPostAction> byId = new HashMap<>();
	static
	{
		for (EPostAction e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static EPostAction getById(int value)
	{
		EPostAction e = byId.get(value);
		return e == null ? None : e;
	}
}
