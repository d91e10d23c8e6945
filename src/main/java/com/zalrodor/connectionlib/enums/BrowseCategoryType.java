/*
 * Maps browse categories to codes 0 to 7, and an unknown code such as 8 comes back as IMAGES.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum BrowseCategoryType
{
	GALLERY(0),
	PRIMARY(1),
	DOWNLOADS(2),
	OTHER(3),
	ALBUMS(4),
	SDCARD(5),
	IMAGES(6),
	VIDEOS(7);

	private final int id;
	BrowseCategoryType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, BrowseCategoryType> byId = new HashMap<>();
	static
	{
		for (BrowseCategoryType e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	public static BrowseCategoryType getById(int value)
	{
		BrowseCategoryType e = byId.get(value);
		return e == null ? IMAGES : e;
	}

	/**
	 * True only for IMAGES, VIDEOS, ALBUMS and GALLERY; PRIMARY, DOWNLOADS, OTHER and SDCARD are
	 * not media.
	 */
	public boolean isMedia()
	{
		return this == IMAGES || this == VIDEOS || this == ALBUMS || this == GALLERY;
	}
}
