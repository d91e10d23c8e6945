/*
 * Maps authorization states to fixed integer codes and back. The static block fails class loading
 * if two constants share a code, and getById turns an unknown code such as 5 into ALWAYS_ASK, not
 * UNKNOWN.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum AuthState
{
	AUTHORIZED(0),
	BLOCKED(1),
	ALWAYS_ASK(2),

	UNKNOWN(9999);

	private final int id;
	AuthState(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, AuthState> byId = new HashMap<>();
	static
	{
		for (AuthState e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static AuthState getById(int value)
	{
		AuthState e = byId.get(value);
		return e == null ? ALWAYS_ASK : e;
	}
}
