/*
 * Maps file kinds to codes 0, 1, 2 and 1000. Any code missing from the map, such as 3, comes back
 * as ftOther.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum EFileType
{
	ftImage(0),
	ftVideo(1),
	ftAudio(2),
	ftOther(1000);

	private final int id;
	EFileType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, EFileType> byId = new HashMap<>();
	static
	{
		for (EFileType e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static EFileType getById(int value)
	{
		EFileType e = byId.get(value);
		return e == null ? ftOther : e;
	}
}
