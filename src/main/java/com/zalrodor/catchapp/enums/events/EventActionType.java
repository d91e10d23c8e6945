/*
 * Gives each file-event action a fixed integer id and turns stored ids back into constants through
 * a map built once when the enum loads; a repeated id makes class loading fail.
 */
package com.zalrodor.catchapp.enums.events;

import java.util.HashMap;
import java.util.Map;

public enum EventActionType {
	CATCH(0),
	THROW(1),
	GRAB(2),
	GIVE(3),
	DELETE(4),
	CREATE_FOLDER(5),
	RENAME(6),
	STREAM_OUT(7),
	STREAM_IN(8);


	private final int id;
	EventActionType(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, EventActionType> byId = new HashMap<>();
	static { for (EventActionType e : values()) { if (byId.put(e.getValue(), e) != null) throw new IllegalArgumentException("duplicate id: " + e.getValue()); } }

	/**
	 * Unknown ids, such as 42, fall back to CATCH rather than null.
	 */
	public static EventActionType getById(int id) {
		EventActionType r = byId.get(id);
		return r==null ? EventActionType.CATCH : r;
	}

}
