/*
 * Gives each event kind a fixed integer id and maps stored ids back through a lookup table filled
 * at class load, which throws if two constants share an id.
 */
package com.zalrodor.catchapp.enums.events;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
	PREPARE(0),
	AUTHORIZE_THEM(1),
	AUTHORIZE_ME(2),
	THROW(3),
	CATCH(4),
	BROWSING_ME(5),
	BROWSING_THEM(6),
	BACKUP_CREATE(7),
	BACKUP_EXECUTE(8);


	private final int id;
	EventType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, EventType> byId = new HashMap<>();
	static { for (EventType e : values()) { if (byId.put(e.getValue(), e) != null) throw new IllegalArgumentException("duplicate id: " + e.getValue()); } }

	/**
	 * Ids outside 0 to 8 yield PREPARE rather than null.
	 */
	public static EventType getById(int id) {
		EventType r = byId.get(id);
		return r==null ? EventType.PREPARE : r;
	}

}
