/*
 * Gives the two event states fixed integer ids and maps stored ids back to constants through a map
 * filled once at class load.
 */
package com.zalrodor.catchapp.enums.events;

import java.util.HashMap;
import java.util.Map;

public enum EventState {
	ONGOING(0),
	FINISHED(1);


	private final int id;
	EventState(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, EventState> byId = new HashMap<>();
	static { for (EventState e : values()) { if (byId.put(e.getValue(), e) != null) throw new IllegalArgumentException("duplicate id: " + e.getValue()); } }

	/**
	 * Any id other than 0 or 1 yields FINISHED, never null.
	 */
	public static EventState getById(int id) {
		EventState r = byId.get(id);
		return r==null ? EventState.FINISHED : r;
	}

}
