/*
 * Holds the string names used when logging analytics events: event names, the keys of the Bundle
 * parameters sent with them, and fixed parameter values. Callers pass these strings to the
 * application's analytics logger. For example, AutostartHelper.validate logs
 * EVENT_BACKGROUND_MODE_DISABLED with a boolean stored under KEY_BACKGROUND_MODE_DISABLE_MANUALLY.
 * The strings are the names the analytics side records. Renaming a field changes nothing that is
 * logged, but changing a value changes the recorded event or key name.
 */
package com.zalrodor.catchapp.tools;

public class AnalyticsHelper
{
	/**
	 * Event names, passed as the event argument when logging. Values are lowercase with
	 * underscores.
	 */
	public static String EVENT_FIND_DEVICE = "find_device";
	public static String EVENT_DEVICE_FOUND = "device_found";
	public static String EVENT_TOTAL_FOUND_DEVICES = "total_found_devices";
	public static String EVENT_SHARE = "share";
	public static String EVENT_SENDING = "sending";
	public static String EVENT_AUTHORIZATION_RESPONSE = "authorization_response";
	public static String EVENT_SENDING_FILE_FINISHED = "sending_file_finished";
	public static String EVENT_SENDING_TASK_FINISHED = "sending_task_finished";
	public static String EVENT_RECEIVING_FILE_FINISHED = "receiving_file_finished";
	public static String EVENT_RECEIVING_TASK_FINISHED = "receiving_task_finished";
	/**
	 * Each browsing action has a _me_ and a _them_ variant with distinct strings, so the two are
	 * recorded as different events.
	 */
	public static String EVENT_BROWSING_ME_MAKE_DIR = "browsing_me_create_folder";
	public static String EVENT_BROWSING_ME_RENAME_FILE = "browsing_me_rename_file";
	public static String EVENT_BROWSING_ME_REMOVE_FILES = "browsing_me_remove_files";
	public static String EVENT_BROWSING_ME_DOWNLOAING_FILES = "browsing_me_downloading_files";
	public static String EVENT_BROWSING_THEM_MAKE_DIR = "browsing_them_create_folder";
	public static String EVENT_BROWSING_THEM_REMOVE_FILES = "browsing_them_remove_files";
	public static String EVENT_BROWSING_THEM_DOWNLOAD_FILES = "browsing_them_downloading_files";
	public static String EVENT_SIMULTANEOUS_TASKS = "simultaneous_tasks";
	public static String EVENT_LIB_ERROR = "lib_error";
	public static String EVENT_BROWSING_ME_STARTED = "browsing_me_started";
	public static String EVENT_BROWSING_ME_FINISHED = "browsing_me_finished";
	public static String EVENT_BROWSING_THEM_STARTED = "browsing_them_started";
	public static String EVENT_BROWSING_THEM_FINISHED = "browsing_them_finished";
	public static String EVENT_EXTENSION_DIRECTORY_CHANGED = "extension_directory_changed";

	/**
	 * Background mode events. EVENT_BACKGROUND_MODE_DISABLED is the one AutostartHelper.validate
	 * logs when canEnable fails.
	 */
	public static String EVENT_BACKGROUND_MODE_ENABLED = "background_mode_enabled";
	public static String EVENT_BACKGROUND_MODE_DISABLED = "background_mode_disabled";
	public static String EVENT_BACKGROUND_MODE_STARTED = "background_mode_started";

	public static String EVENT_BACKUP_TASK_CREATED = "backup_task_created";
	public static String EVENT_BACKUP_TASK_FINISHED = "backup_task_finished";

	//Params
	public static String KEY_SOURCE = "source";
	/**
	 * Bundle keys for event parameters. The same key can be reused by several events.
	 */
	public static String KEY_ERROR = "error";
	public static String KEY_COUNT = "count";
	public static String KEY_TOTAL = "total";
	public static String KEY_EXTENSION = "extension";
	public static String KEY_TYPE = "type";
	public static String KEY_SENDING_FROM = "sending_from";
	public static String KEY_FAILED = "failed";
	public static String KEY_DESTINATION = "destination";
	public static String KEY_DISCOVERY_TYPE = "discovery_type";
	/**
	 * Has the same string as KEY_TYPE, so putting both into one Bundle keeps only the value
	 * written last.
	 */
	public static String KEY_DEVICE_TYPE = "type";
	public static String KEY_DEVICE_TRUST_GROUP = "trust_group";
	public static String KEY_RESULT = "result";
	public static String KEY_IS_REMEMBER = "is_remember";
	public static String KEY_REMOVE_FILES_AFTER_SEND = "remove_files_after_send";

	public static String KEY_INTERVAL_EVERY = "interval_every";
	public static String KEY_INTERVAL_DAYS = "interval_days";
	public static String KEY_INTERVAL_DAYS_TIME = "interval_days_time";
	public static String KEY_INTERVAL_DAILY = "interval_daily_at";

	/**
	 * AutostartHelper.validate puts true under this key when it switches background mode off
	 * because canEnable returned false.
	 */
	public static String KEY_BACKGROUND_MODE_DISABLE_MANUALLY = "manually";

	//Values
	public static String VALUE_UDP = "UDP";
	/**
	 * Fixed parameter values, written as readable text with capitals and spaces rather than in the
	 * style of the keys.
	 */
	public static String VALUE_TCP = "TCP";
	public static String VALUE_PREVIEW = "Preview";
	public static String VALUE_FOLDER = "Folder";
	public static String VALUE_FORMAT = "Format";
	public static String VALUE_MIMETYPE = "MimeType";
	public static String VALUE_BROWSE = "Browse";
	public static String VALUE_TRANSFER = "Transfer";
	public static String VALUE_HOTSPOT = "Hotspot";
	public static String VALUE_MANAGE_DEVICES = "Manage devices";
	public static String VALUE_LIB_INIT_FAILED = "Lib init failed";
}
