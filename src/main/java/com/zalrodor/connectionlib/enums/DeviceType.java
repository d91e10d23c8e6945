/*
 * Maps device platforms to codes 0 to 5. getById turns an unknown code such as 6 into
 * eUnknownDevType, the same constant as code 0.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType
{
	eUnknownDevType(0),
	eWindowsDevType(1),
	eAndroidDevType(2),
	eIOSDevType(3),
	eMACDevType(4),
	eAndroidTV(5);
	
	private final int id;
	DeviceType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, DeviceType> byId = new HashMap<>();
	static
	{
		for (DeviceType e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static DeviceType getById(int value)
	{
		DeviceType e = byId.get(value);
		return e == null ? eUnknownDevType : e;
	}

	/**
	 * True only for the eAndroidTV constant, so code 2 (eAndroidDevType) returns false.
	 */
	public boolean isAndroidTV()
	{
		return this == eAndroidTV;
	}
	
}
