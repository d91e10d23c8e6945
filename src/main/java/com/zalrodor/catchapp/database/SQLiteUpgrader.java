/*
 * Holds SQL statements for schema upgrades, each named after the schema version that introduces
 * it. They are declared out of order, V10 to V17 first and then V2 to V8, so the order here is not
 * the order they are run. An ALTER or DELETE needs its table to exist first: V6 alters
 * HistoryFiles, which V3 creates. A CREATE TABLE IF NOT EXISTS can run again without harm. SQLite
 * rejects an ADD COLUMN for a column that already exists, so each ALTER can succeed only once per
 * database.
 */
package com.zalrodor.catchapp.database;

public class SQLiteUpgrader {
	/**
	 * DEFAULT fills existing rows, so every Device row present before the upgrade gets 2.
	 */
	public static final String V10_ADD_BROWSE_AUTH_TYPE = "ALTER TABLE Device ADD COLUMN browseAuthState INTEGER DEFAULT 2";
	public static final String V11_ADD_HISTORY_TASK_TYPE = "ALTER TABLE HistoryTasks ADD COLUMN _taskType INTEGER DEFAULT 0";
	/**
	 * Both V12 statements alter Device, so existing rows get port 0 and trustGroup 0.
	 */
	public static final String V12_ADD_DEVICE_PORT = "ALTER TABLE Device ADD COLUMN port INTEGER DEFAULT 0";
	// trust level distinction for Device table records
	public static final String V12_ADD_TRUST_GROUP = "ALTER TABLE Device ADD COLUMN trustGroup INTEGER DEFAULT 0";
	// HistoryFiles table extended by column for storing the relative path to receive the file
	public static final String V14_ADD_HISTORY_FILE_ITEM_RELATIVEPATH = "ALTER TABLE HistoryFiles ADD COLUMN _relativePath TEXT";
	/**
	 * Each category row keeps a name, a rules text and a uri as plain text columns.
	 */
	public static final String V15_ADD_FILE_TYPE_CATEGORIES = "CREATE TABLE IF NOT EXISTS FileTypeCategories("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT, "
			+ "rules TEXT, "
			+ "uri TEXT)";
	/**
	 * Backup details are stored as nullable columns in the same row, and Date is an INTEGER
	 * column, unlike the TEXT dates in the older history tables.
	 */
	public static final String V16_ADD_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS Events("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "eventId INTEGER, "
			+ "Type INTEGER, "
			+ "DeviceName TEXT, "
			+ "DeviceIp TEXT, "
			+ "DevicePort INTEGER, "
			+ "DeviceType INTEGER, "
			+ "DeviceId TEXT, "
			+ "Error INTEGER, "
			+ "Date INTEGER, "
			+ "BackupTaskName TEXT, "
			+ "BackupCreateTaskId TEXT, "
			+ "BackupCreateDestDeviceId TEXT, "
			+ "BackupCreateSourceDeviceId TEXT)";
	/**
	 * DELETE removes every row but keeps the table and its columns.
	 */
	public static final String V16_DELETE_HISTORY_FILES_TABLE = "DELETE FROM HistoryFiles";
	public static final String V16_DELETE_HISTORY_TASKS_TABLE = "DELETE FROM HistoryTasks";
	/**
	 * Action items link to an Events row through eventId; no foreign key constraint is declared.
	 */
	public static final String V16_ADD_EVENTS_ACTION_ITEMS_TABLE = "CREATE TABLE IF NOT EXISTS EventsActionItems("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "eventId INTEGER, "
			+ "Type INTEGER, "
			+ "Uri TEXT, "
			+ "RelativePath TEXT, "
			+ "Error INTEGER, "
			+ "Warning INTEGER)";
	/**
	 * New rows default to checked, 1, unless isChecked is set.
	 */
	public static final String V17_ADD_AUTOSTART_TABLE = "CREATE TABLE IF NOT EXISTS Autostart("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ssid TEXT, "
			+ "bssid TEXT, "
			+ "isChecked INTEGER DEFAULT 1)";
	// add History table
	public static final String V2_ADD_HISTORY = "CREATE TABLE IF NOT EXISTS History("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_role INTEGER, "
			+ "fileType INTEGER, "
			+ "_path TEXT, "
			+ "deviceName TEXT, "
			+ "_date TEXT, "
			+ "_errorFile INTEGER)";
	// add HistoryTasks table
	public static final String V3_ADD_HISTORY_TASKS = "CREATE TABLE IF NOT EXISTS HistoryTasks("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_taskId INTEGER, "
			+ "_role INTEGER, "
			+ "deviceName TEXT, "
			+ "_date TEXT, "
			+ "_errorTask INTEGER)";
	// add HistoryFiles table for saving detailed files in the history, linked to their task
	public static final String V3_ADD_HISTORY_FILES = "CREATE TABLE IF NOT EXISTS HistoryFiles("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_taskId INTEGER, "
			+ "fileType INTEGER, "
			+ "_path TEXT, "
			+ "_errorFile INTEGER)";
	// add device type to Device
	public static final String V4_ADD_AUTH_DEV_TYPE = "ALTER TABLE Device ADD COLUMN deviceType INTEGER DEFAULT 0";
	// add IP to Device
	public static final String V4_ADD_AUTH_IP = "ALTER TABLE Device ADD COLUMN deviceIp TEXT";
	// add FavoriteDevice table
	public static final String V5_ADD_FAV_DEVICE = "CREATE TABLE IF NOT EXISTS " + SQLFavoritesHelper.TABLE_FAV_DEVICE + "("
			+ SQLFavoritesHelper.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SQLFavoritesHelper.KEY_DEVICE_ID + " TEXT, "
			+ SQLFavoritesHelper.KEY_DEVICE_NAME + " TEXT, "
			+ SQLFavoritesHelper.KEY_DEVICE_IP + " TEXT, "
			+ SQLFavoritesHelper.KEY_DEVICE_PORT + " INTEGER DEFAULT 0, "
			+ SQLFavoritesHelper.KEY_DEVICE_TYPE + " INTEGER DEFAULT 0)";
	// HistoryFiles table add warning column - file has warnings
	public static final String V6_ADD_DTWARNING = "ALTER TABLE HistoryFiles ADD COLUMN _warningFile INTEGER DEFAULT 0";
	// Devices, FavoriteDevices add new custom name column
	public static final String V7_ADD_DEVICE_CUSTOM_NAME = "ALTER TABLE Device ADD COLUMN deviceCustomName TEXT";
	/**
	 * The statement is built from SQLFavoritesHelper names, so renaming those constants changes
	 * which table and column it alters.
	 */
	public static final String V8_ADD_DEVICE_CUSTOM_NAME_FAV = "ALTER TABLE " + SQLFavoritesHelper.TABLE_FAV_DEVICE + " ADD COLUMN " + SQLFavoritesHelper.KEY_DEVICE_CUSTOM_NAME + " TEXT";
}
