/*
 * Holds constants shared across the app. One is a formatter that writes timestamps in UTC. The
 * others, in Extras, are string keys, so code that stores a value and code that reads it name it
 * with the same literal.
 */
package com.zalrodor.catchapp.commons;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Constants {
	/**
	 * The anonymous subclass's initializer block sets the zone to UTC as the instance is built, so
	 * every format or parse uses UTC. The pattern gives a 24-hour clock to the second and writes
	 * no zone marker.
	 */
	public static final SimpleDateFormat UTCDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {{
		setTimeZone(TimeZone.getTimeZone("UTC"));
	}};

	/**
	 * Each constant's value is the key itself, and all of them are distinct, so two values put
	 * into the same container never overwrite each other. Changing a literal breaks anything
	 * stored under the old key.
	 */
	public static final class Extras {
		public static final String AUTHORIZATION_TYPE = "authType";
		public static final String IS_BROWSE = "isBrowse";
		public static final String DEVICE_ID = "devId";
		public static final String DEVICE_NAME = "devName";
		public static final String DEVICE_CUSTOM_NAME = "devCustomName";
		public static final String IS_ALLOW_ALWAYS = "isAllowAlways";
		public static final String CONNECTION_INFO = "connInfo";
		public static final String IS_INITIATOR = "isInitiator";
		public static final String IS_SHOW_FILES = "isShowFiles";
		public static final String TASK_ID = "taskId";
		public static final String BUNDLE_BROWSE_INFO = "browseInfo";
		public static final String BUNDLE_SEND_INFO = "sendInfo";
		public static final String BUNDLE_EVENTS_INFO = "eventsInfo";
		public static final String IS_REMEMBER = "isRemember";
		public static final String IS_VIDEO = "isVideo";
		public static final String FILE_PATH = "filePath";
		public static final String TRANSFER_STATE = "transferState";
		public static final String FILES = "files";
		public static final String DEVICE = "device";
		public static final String BROWSE_STATE = "browseState";
		public static final String DESTINATION_DEVICE_ID = "destinationDeviceId";
		public static final String SOURCE_DEVICE_ID = "sourceDeviceId";
		public static final String DISCOVERY_TYPE = "discoveryType";
		/**
		 * The value is abbreviated, so a lookup must use this constant and not the spelled-out
		 * name.
		 */
		public static final String DEFAULT_NOTIFICATION_ID = "defNotifId";
		public static final String URI = "uri";
		/**
		 * The SSID and BSSID keys are separate entries, so both can travel side by side.
		 */
		public static final String RUN_IN_BG_SSID = "runInBgSsid";
		public static final String RUN_IN_BG_BSSID = "runInBgBssid";
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String FILE_TYPE_CATEGORY = "fileTypeCategory";
		public static final String ERROR = "error";
		public static final String EVENT_ID = "eventId";
	}
}
