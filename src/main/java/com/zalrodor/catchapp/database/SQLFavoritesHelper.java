/*
 * Names the FavoriteDevice table and its columns; SQLiteUpgrader builds the table's CREATE and
 * ALTER statements from these names.
 */
package com.zalrodor.catchapp.database;

public class SQLFavoritesHelper {
	public static final String TABLE_FAV_DEVICE = "FavoriteDevice";
	public static final String KEY_ID = "id";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_DEVICE_NAME = "deviceName";
	/**
	 * The V5 CREATE does not include this column; only the V8 ALTER adds it.
	 */
	public static final String KEY_DEVICE_CUSTOM_NAME = "deviceCustomName";
	public static final String KEY_DEVICE_IP = "deviceIp";
	public static final String KEY_DEVICE_PORT = "devicePort";
	public static final String KEY_DEVICE_TYPE = "deviceType";
}
