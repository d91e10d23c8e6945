/*
 * Error codes come in groups: 0 to 18 for connection, protocol, auth and task results, 1000 to
 * 1012 for file system errors, then 2003 and 9999. The gaps mean lookup goes through a map, and a
 * repeated code makes class loading fail.
 */
package com.zalrodor.connectionlib.enums;

import java.util.HashMap;
import java.util.Map;

public enum DTError
{
	DTERR_SUCCESS(0),
	DTERR_FAILED(1),

	DTERR_VERSION_PROTOCOL_HIGHER(2),
	DTERR_VERSION_PROTOCOL_LOWER(3),

	DTERR_CONN_LOST(4),
	DTERR_DATA_FAILED(5),
	DTERR_CANCELED_BY_REMOTE(6),
	DTERR_CANCELED_BY_USER(7),
	
	DTERR_SERVICE_WASNT_INIT(8),
	DTERR_CONNECT_FAILED(9),
	
	DTERR_AUTH_REJECT(10),
	DTERR_AUTH_MAC_GUI_IS_OFF(11),
	DTERR_AUTH_WIN_GUI_IS_OFF(12),
	
	DTERR_FEATURE_NOT_SUPPORTED(13),
	DTERR_BACKUP_TASK_NOT_EXISTS(14),
	DTERR_EXPECTED_DEVID_DIFFERS(15),

	DTERR_CONN_LOST_RECONNECT_PENDING(16),
	DTERR_FAILED_TIMEOUT(17),
	DTERR_FAILED_NOT_FOUND(18),
	
	FSERR_FILESYSTEM(1000),
	FSERR_HASH_IS_DIFF(1001),
	FSERR_FREESPACE(1002),
	FSERR_PERMISSIONS(1003),
	FSERR_NO_ACCESS_TO_STORAGE(1004),
	FSERR_NOT_SUPPORTED_FILE_SIZE(1005),
	FSERR_NO_ACCESS_TO_FILE(1006),
	FSERR_PATH_LENGTH_TOO_LARGE(1007),
	FSERR_NO_ACCESS_TO_CONTENT(1008),
	FSERR_NO_ACCESS_TO_CATEGORY(1009),
	FSERR_NO_CATEGORIES_FOUND(1010),
	FSERR_CONFIRMATION_NEEDED(1011),
	FSERR_EOF(1012),

	UTHERR_REJECT(2003),
	
	LastFakeDTError(9999);

	private final int id;
	DTError(int id) { this.id = id; }
	public int getValue() { return id; }

	private static final Map<Integer, DTError> byId = new HashMap<>();
	static
	{
		for (DTError e : values())
		{
			if (byId.put(e.getValue(), e) != null)
			{
				throw new IllegalArgumentException("duplicate id: " + e.getValue());
			}
		}
	}

	/**
	 * An unknown code, such as 19 or 1013, maps to the generic DTERR_FAILED, so unrecognized
	 * errors still read as failures and never as success.
	 */
	public static DTError getById(int value)
	{
		DTError e = byId.get(value);
		return e == null ? DTERR_FAILED : e;
	}
}
