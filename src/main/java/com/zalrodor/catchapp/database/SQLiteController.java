/*
 * Stores the app's local data in one SQLite database and reads it back as model objects. The data
 * covers known network devices with their auth states and trust group, file-type categories,
 * per-type sent and received counters, a log of transfer, browse and backup events with their
 * per-file action items, and autostart Wi-Fi networks. Everyone shares one lazily created
 * instance. The Android open helper calls onCreate on a fresh database and onUpgrade when the
 * saved version is lower than DATABASE_VERSION; both work through private overloads that take the
 * database handed to them. Most public methods open the database themselves, are synchronized on
 * the instance, and catch SQLException by logging it and returning a default.
 */
package com.zalrodor.catchapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.enums.events.EventActionType;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.AutostartNetworkInfo;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.EventBackupCreate;
import com.zalrodor.catchapp.models.events.EventBackupExecute;
import com.zalrodor.catchapp.models.events.EventBrowse;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskIdent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The helper owns one database connection that getWritableDatabase and getReadableDatabase reopen
 * on demand, so the methods below close only their cursors and never the database itself.
 */
public class SQLiteController extends SQLiteOpenHelper
{
    /**
     * Set on the first getInstance call; every caller then shares this object, so the synchronized
     * methods all serialize on one lock.
     */
    private static SQLiteController instance;

    public static final String DATABASE_NAME = "ZalroDorCatchAppDataBase";

    /**
     * Schema version compared with the one saved in the database file. A lower saved version runs
     * onUpgrade from the saved version plus one up to this value, so raising it needs a matching
     * case there; a higher saved version goes to onDowngrade.
     */
    public static final int DATABASE_VERSION = 17;

    /**
     * Autoincrement row key of each table created here; it is separate from the eventId column
     * that links events to their action items.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_CUSTOM_NAME = "deviceCustomName";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_DEVICE_IP = "deviceIp";
    public static final String KEY_DEVICE_PORT = "port";
    public static final String KEY_DEVICE_TYPE = "deviceType";

    /**
     * Transfer authorization stored as an AuthState value; the version 9 step reads an old 0 as
     * blocked and any other value as authorized.
     */
    public static final String KEY_TRANSFER_AUTH_STATE = "authState";
    public static final String KEY_BROWSE_AUTH_STATE = "browseAuthState";
    public static final String KEY_TRUST_GROUP = "trustGroup";

    /**
     * Stat columns: _type holds the literal 'sent' or 'recv', _content the FileType value and
     * _count the counter for that pair.
     */
    public static final String KEY_SENT_RECV_TYPE = "_type";
    public static final String KEY_CONTENT_TYPE = "_content";
    public static final String KEY_COUNT = "_count";

    /**
     * Each of these deprecated keys is used only when the History, HistoryTasks and HistoryFiles
     * tables are created or altered.
     */
    @Deprecated
    public static final String KEY_ROLE = "_role";
    @Deprecated
    public static final String KEY_FILETYPE = "fileType";
    @Deprecated
    public static final String KEY_FILEPATH = "_path";
    @Deprecated
    public static final String KEY_DATE = "_date";
    @Deprecated
    public static final String KEY_ERROR_TASK = "_errorTask";
    @Deprecated
    public static final String KEY_ERROR_FILE = "_errorFile";
    @Deprecated
    public static final String KEY_WARNING_FILE = "_warningFile";
    @Deprecated
    public static final String KEY_TASK_ID = "_taskId";
    @Deprecated
    public static final String KEY_TASK_TYPE = "_taskType";
    @Deprecated
    public static final String KEY_FILERELATIVEPATH = "_relativePath";

    /**
     * EventsActionItems columns; eventId holds the event's own id, not the autoincrement row id of
     * Events, and it is the value GetAllEventActionItems filters on.
     */
    public static final String KEY_EAI_EVENT_ID = "eventId";
    public static final String KEY_EAI_TYPE = "Type";
    public static final String KEY_EAI_URI = "Uri";
    public static final String KEY_EAI_RELATIVE_PATH = "RelativePath";
    public static final String KEY_EAI_ERROR = "Error";
    public static final String KEY_EAI_WARNING = "Warning";

    /**
     * Events columns. Some names match those in the action item table (eventId, Type, Error) but
     * belong to a separate table, and the BackupCreate columns hold task data for both backup
     * create and backup execute events.
     */
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_EVENT_TYPE = "Type";
    public static final String KEY_EVENT_DEVICE_NAME = "DeviceName";
    public static final String KEY_EVENT_DEVICE_IP = "DeviceIp";
    public static final String KEY_EVENT_DEVICE_PORT = "DevicePort";
    public static final String KEY_EVENT_DEVICE_TYPE = "DeviceType";
    public static final String KEY_EVENT_DEVICE_ID = "DeviceId";
    public static final String KEY_EVENT_ERROR = "Error";
    public static final String KEY_EVENT_DATE = "Date";
    public static final String KEY_EVENT_BACKUP_TASK_NAME = "BackupTaskName";
    public static final String KEY_EVENT_BACKUP_CREATE_TASK_ID = "BackupCreateTaskId";
    public static final String KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID = "BackupCreateDestDeviceId";
    public static final String KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID = "BackupCreateSourceDeviceId";

    /**
     * FileTypeCategories columns: the display name, the rules as encoded by the category itself,
     * and the category's uri stored as a string.
     */
    public static final String KEY_RULES = "rules";
    public static final String KEY_URI = "uri";
    public static final String KEY_CATEGORY_NAME = "name";
    @Deprecated
    public static final String KEY_FOLDER = "folder";

    /**
     * Autostart columns; isChecked is stored as 1 or 0, and bssid is the value that updates and
     * deletes match on.
     */
    public static final String KEY_AUTOSTART_SSID = "ssid";
    public static final String KEY_AUTOSTART_BSSID = "bssid";
    public static final String KEY_AUTOSTART_IS_CHECKED = "isChecked";

    public static final String TABLE_DEVICE = "Device";

    public static final String TABLE_FILETYPE_CATEGORY = "FileTypeCategories";

    @Deprecated
    public static final String TABLE_FILETYPES = "FileTypes";

    public static final String TABLE_STAT = "Stat";

    @Deprecated
    public static final String TABLE_HISTORY = "History";
    @Deprecated
    public static final String TABLE_HISTORY_TASKS = "HistoryTasks";
    @Deprecated
    public static final String TABLE_HISTORY_FILES = "HistoryFiles";

    public static final String TABLE_EVENTS = "Events";
    public static final String TABLE_EVENTS_ACTION_ITEMS = "EventsActionItems";

    public static final String TABLE_AUTOSTART = "Autostart";

    /**
     * Application context kept from construction and passed to the uri access check when
     * categories are loaded.
     */
    private Context appContext;

    /**
     * Creates the instance on first call with the application context. Being static and
     * synchronized means concurrent first calls still build only one instance.
     */
    public static synchronized SQLiteController getInstance()
    {
        if (instance == null)
        {
            instance = new SQLiteController(CatchApplication.getAppContext());
        }

        return instance;
    }

    private SQLiteController(Context context)
    {
        // Only records name and version; the file is opened by the first getWritableDatabase or
        // getReadableDatabase call, and that is when onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
        Log.v("SQLiteController", "Controller created");
    }

    /**
     * Runs once on a fresh database and builds the whole current schema directly, so a new install
     * never passes through onUpgrade. Each Create method catches its own SQLException, so one
     * failing table is logged and the others are still created. The default Stat rows come last
     * because they need the Stat table to exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.v("SQLiteController", "onCreate");
        try
        {
            CreateDeviceTable(db);
            CreateFileTypeCategoriesTable(db);
            CreateStatTable(db);
            // The history tables are not read or written elsewhere in this class but are still
            // created with their later columns, so a fresh database has the same tables as an
            // upgraded one.
            CreateHistoryTable(db);
            CreateEventsTable(db);
            CreateAutostartTable(db);
            AddDefaultValues(db);

            Log.v("SQLiteController", " Database created");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "onCreate e: " + se.getMessage());
        }
    }

    /**
     * Applies each versioned step in order, from oldVersion + 1 through newVersion; an upgrade
     * from 14 to 17, for example, runs cases 15, 16 and 17 in turn. Steps build on earlier ones
     * (case 12 reads Device columns added by cases 4, 7 and 10), so they must stay ascending. A
     * SQLException is logged and leaves the loop, and the steps after it are not run in this call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            Log.v("!!!!!!!!!!!", "onUpgrade DB -- ");
            Log.v("SQLiteController", "onUpgrade");
            int i = oldVersion + 1;
            Log.v("!!!!!!!!!!!", "upgradeTo -- " + i);
            for (; i <= newVersion; i++)
            {
                switch (i)
                {
                    case 2:
                        // Version 2 of the db: adding the history table
                        db.execSQL("CREATE TABLE IF NOT EXISTS History" +
                                "(" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "_role INTEGER, " +
                                "fileType INTEGER, " +
                                "_path TEXT, " +
                                "deviceName TEXT, " +
                                "_date TEXT, " +
                                "_errorFile INTEGER" +
                                ")");
                        break;

                    // Existing History rows are removed before the task and file tables are added.
                    case 3:
                        // Version 3 of the db:  added the history task tables
                        db.execSQL("delete from History");

                        db.execSQL("CREATE TABLE IF NOT EXISTS HistoryTasks" +
                                "(" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "_taskId INTEGER, " +
                                "_role INTEGER, " +
                                "deviceName TEXT, " +
                                "_date TEXT, " +
                                "_errorTask INTEGER" +
                                ")");

                        db.execSQL("CREATE TABLE IF NOT EXISTS HistoryFiles" +
                                "(" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "_taskId INTEGER, " +
                                "fileType INTEGER, " +
                                "_path TEXT, " +
                                "_errorFile INTEGER" +
                                ")");
                        break;
                    case 4:
                        // Version 4 of the db: added the deviceIp and deviceType in Device table
                        db.execSQL("ALTER TABLE Device ADD COLUMN " +
                                KEY_DEVICE_IP + " TEXT");

                        db.execSQL("ALTER TABLE Device ADD COLUMN " +
                                KEY_DEVICE_TYPE + " INTEGER DEFAULT 0");
                        break;
                    case 5:
                        // Version 5 of the db: added the favorite devices table
                        db.execSQL("CREATE TABLE IF NOT EXISTS FavoriteDevice" +
                                "(" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "deviceId TEXT, " +
                                "deviceName TEXT, " +
                                "deviceIp TEXT, " +
                                "devicePort INTEGER DEFAULT 0, " +
                                "deviceType INTEGER DEFAULT 0" +
                                ")");
                        break;
                    // Adds the warning flag to HistoryFiles; existing rows get 0.
                    case 6:
                        db.execSQL("ALTER TABLE HistoryFiles ADD COLUMN " +
                                KEY_WARNING_FILE + " INTEGER DEFAULT 0");
                        break;
                    // Adds the user-given device name column to Device; existing rows get NULL.
                    case 7:
                        db.execSQL("ALTER TABLE Device ADD COLUMN " +
                                KEY_DEVICE_CUSTOM_NAME + " TEXT");
                        break;
                    // Adds the same custom name column to the FavoriteDevice table created in
                    // version 5.
                    case 8:
                        db.execSQL("ALTER TABLE FavoriteDevice ADD COLUMN " +
                                KEY_DEVICE_CUSTOM_NAME + " TEXT");
                        break;
                    // Rebuilds every Device row. All rows are first read into NetworkDevice
                    // objects and the cursor is closed; only then is each device's row deleted and
                    // inserted again with the columns written below. The port is set from the
                    // connection library's default only on the in-memory object, because no port
                    // column exists until case 12.
                    case 9:
                        ArrayList<NetworkDevice> devices = new ArrayList<>();
                        Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE, null);
                        boolean cursorWasFilled = cursor.getCount() > 0;
                        if (cursorWasFilled)
                        {
                            while (cursor.moveToNext())
                            {
                                String deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                                String deviceCustomName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_CUSTOM_NAME));
                                String deviceName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME));
                                String deviceIp = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_IP));
                                DeviceType deviceType = DeviceType.getById(cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_TYPE)));
                                int devicePort = CatchApplication.getConnectionLibHandler().GetDefaultPort();
                                ConnDeviceInfo connDeviceInfo = new ConnDeviceInfo();
                                connDeviceInfo.setName(deviceName);
                                connDeviceInfo.setIp(deviceIp);
                                connDeviceInfo.setPort(devicePort);
                                connDeviceInfo.setDeviceType(deviceType);
                                int authState = cursor.getInt(cursor.getColumnIndex(KEY_TRANSFER_AUTH_STATE));
                                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                                // Old rows held transfer auth as a flag: 0 becomes BLOCKED and any
                                // other value AUTHORIZED. Browse auth is fixed to ALWAYS_ASK and
                                // the group to KNOWN in memory, but neither is written, since
                                // those columns come with cases 10 and 12.
                                AuthState transferAuthState = AuthState.AUTHORIZED;
                                AuthState browseAUthState = AuthState.ALWAYS_ASK;

                                if (authState == 0)
                                    transferAuthState = AuthState.BLOCKED;

                                NetworkDevice networkDevice = new NetworkDevice(deviceId, connDeviceInfo, deviceCustomName, transferAuthState, browseAUthState, DeviceTrustGroup.KNOWN);

                                devices.add(networkDevice);
                            }
                        }

                        cursor.close();

                        for (NetworkDevice device : devices)
                        {
                            // The in-memory state is mapped back to a stored value, so only the
                            // AUTHORIZED or BLOCKED value is written; an old row with authState 0,
                            // for example, is written back with the BLOCKED value.
                            boolean authState = true;
                            if (device.getTransferAuthState() == AuthState.BLOCKED)
                                authState = false;

                            // Delete previous entry. Put the new record with the new field
                            db.delete(TABLE_DEVICE, KEY_DEVICE_ID + "=?", new String[]{String.valueOf(device.getDeviceId())});

                            ContentValues dataRow = new ContentValues();
                            dataRow.put(KEY_DEVICE_ID, device.getDeviceId());
                            dataRow.put(KEY_DEVICE_IP, device.getConnDeviceInfo().getIp());
                            dataRow.put(KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().getValue());
                            dataRow.put(KEY_DEVICE_CUSTOM_NAME, device.getDeviceName());
                            dataRow.put(KEY_DEVICE_NAME, device.getConnDeviceInfo().getName());

                            if (authState)
                                dataRow.put(KEY_TRANSFER_AUTH_STATE, AuthState.AUTHORIZED.getValue());
                            else
                                dataRow.put(KEY_TRANSFER_AUTH_STATE, AuthState.BLOCKED.getValue());

                            // This lookup runs right after the delete for the same deviceId, so it
                            // finds no row and the insert below runs for each device.
                            Cursor cursor2 = db.rawQuery("Select * from " + TABLE_DEVICE
                                                            + " where " + KEY_DEVICE_ID + " = ?",
                                                            new String[]{String.valueOf(device.getDeviceId())});

                            boolean cursor2WasFilled = cursor2.getCount() > 0;
                            if (!cursor2WasFilled)
                                db.insert(TABLE_DEVICE, null, dataRow);

                            cursor2.close();
                        }

                        break;
                    // New browse auth column; existing rows get 2, the same default the fresh
                    // Device table uses.
                    case 10:
                        Log.v("!!!!!!!!!!", "V10_ADD_BROWSE_AUTH_TYPE: ");
                        db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " +
                                KEY_BROWSE_AUTH_STATE + " INTEGER DEFAULT 2");
                        break;
                    // Adds task type to HistoryTasks, with 0 for existing rows.
                    case 11:
                        Log.v("!!!!!!!!!!", "V11_ADD_HISTORY_TASK_TYPE: ");
                        db.execSQL("ALTER TABLE " + TABLE_HISTORY_TASKS + " ADD COLUMN " +
                                KEY_TASK_TYPE + " INTEGER DEFAULT 0");
                        break;
                    // Adds port and trust group, both defaulting to 0, then copies favorites into
                    // the trust group. The columns must exist before MergeFavorites, which reads
                    // and updates trustGroup, and FavoriteDevice is emptied only after the merge
                    // because IsFavoriteLegacy reads from it.
                    case 12:
                        Log.v("!!!!!!!!!!", "V12 ADD DEVICE COLUMNS: PORT, TRUST_GROUP");
                        db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " +
                                KEY_DEVICE_PORT + " INTEGER DEFAULT 0");

                        db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " +
                                KEY_TRUST_GROUP + " INTEGER DEFAULT 0");

                        MergeFavorites(db);
                        db.execSQL("delete from FavoriteDevice");

                        break;
                    // Empties FileTypes; the rows go but the table itself stays.
                    case 13:
                        Log.v("!!!!!!!!!!", "V13 CLEAR DATA FOR TABLE_FILETYPES");
                        db.execSQL("delete from " + TABLE_FILETYPES);
                        break;
                    case 14:
                        Log.v("!!!!!!!!!!", "V14 ADD HISTORY FILE ITEM NAME AND RELATIVE PATH");
                        // Add relative path field
                        db.execSQL("ALTER TABLE " + TABLE_HISTORY_FILES + " ADD COLUMN " +
                                KEY_FILERELATIVEPATH + " TEXT");
                        break;
                    // Creates the categories table with the same schema as
                    // CreateFileTypeCategoriesTable; IF NOT EXISTS makes the step do nothing if
                    // the table is already there.
                    case 15:
                        Log.v("!!!!!!!!!!", "V15 ADD FILE TYPE CATEGORIES");
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILETYPE_CATEGORY + "(" +
                                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                KEY_CATEGORY_NAME + " TEXT, " +
                                KEY_RULES + " TEXT, " +
                                KEY_URI + " TEXT" +
                                ")");
                        break;
                    // Empties the task and file history tables and creates the Events and
                    // EventsActionItems tables; the History table itself is left as it is.
                    case 16:
                        Log.v("!!!!!!!!!!", "V16 DELETE HISTORY. ADD EVENTS");
                        db.execSQL("DELETE FROM " + TABLE_HISTORY_TASKS);
                        db.execSQL("DELETE FROM " + TABLE_HISTORY_FILES);
                        CreateEventsTable(db);
                        break;
                    // Creates the Autostart table through the same method onCreate uses.
                    case 17:
                        Log.v("!!!!!!!!!!", "V17 ADD AUTOSTART");
                        CreateAutostartTable(db);
                        break;
                }
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "onUpgrade e: " + se.getMessage());
        }
    }

    /**
     * Called when the file's saved version is higher than DATABASE_VERSION. The helper's default
     * onDowngrade throws; this override sets the version and changes no tables, so the newer
     * schema is opened as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.setVersion(oldVersion);
    }

    /**
     * Inserts the device only when no row with its deviceId exists; an existing row is left
     * untouched, so changes to a known device must go through the UpdateDevice overloads. The
     * schema has no unique constraint, so this check is what keeps deviceId unique. Every column
     * is filled from the device, so its connection info, device type, auth states and trust group
     * must be non-null.
     */
    public synchronized void AddDevice(NetworkDevice device)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_DEVICE_ID, device.getDeviceId());
            values.put(KEY_DEVICE_CUSTOM_NAME, device.getDeviceName());
            values.put(KEY_DEVICE_NAME, device.getConnDeviceInfo().getName());
            values.put(KEY_DEVICE_IP, device.getConnDeviceInfo().getIp());
            values.put(KEY_DEVICE_PORT, device.getConnDeviceInfo().getPort());
            values.put(KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().getValue());

            values.put(KEY_TRANSFER_AUTH_STATE, device.getTransferAuthState().getValue());
            values.put(KEY_BROWSE_AUTH_STATE, device.getBrowseAuthState().getValue());
            values.put(KEY_TRUST_GROUP, device.getTrustGroup().getValue());

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?",
                                        new String[]{String.valueOf(device.getDeviceId())});
            boolean cursorWasFilled = cursor.getCount() > 0;

            cursor.close();

            if (!cursorWasFilled)
                db.insert(TABLE_DEVICE, null, values);
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddDevice e: " + se.getMessage());
        }
    }

    /**
     * Deletes the device row, then asks the connection library to remove every backup task whose
     * destination is this device. The task removal runs even when no Device row matched, and
     * Objects.equals also matches tasks whose destination is null when deviceId is null.
     */
    public synchronized void RemoveDevice(String deviceId)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(TABLE_DEVICE, KEY_DEVICE_ID + "=?", new String[]{String.valueOf(deviceId)});

            // Remove backup tasks whose destination is this device
            List<BackupTaskInfo> tasksToRemove = new ArrayList<>();
            // The whole task list is scanned first and the matches are collected, so they can be
            // removed in a single call after the loop.
            for (BackupTaskInfo task : CatchApplication.getConnectionLibHandler().GetBackupTasks())
            {
                if (Objects.equals(task.getDestinationDeviceId(), deviceId))
                {
                    tasksToRemove.add(task);
                }
            }
            CatchApplication.getConnectionLibHandler()
                    .RemoveBackupTasks(tasksToRemove.toArray(new BackupTaskBaseInfo[0]));
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "RemoveDevice e: " + se.getMessage());
        }
    }

    /**
     * Changes only the custom name. Each UpdateDevice overload first checks that a row with the
     * deviceId exists and updates only then, so an unknown id changes nothing; the failure log
     * fires only if the update itself touches zero rows.
     */
    public synchronized void UpdateDevice(String deviceId, String deviceCustomName)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_DEVICE_CUSTOM_NAME, deviceCustomName);

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE + " where "
                                        + KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                int res = db.update(TABLE_DEVICE, values, KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
                if (res <= 0)
                    Log.e("!!!!!!!!!!", "UpdateDevice FAIL, not found!");
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateDevice e: " + se.getMessage());
        }
    }

    /**
     * Refreshes name, ip and port from the latest connection info; device type, both auth states
     * and trust group keep their stored values.
     */
    public synchronized void UpdateDevice(String deviceId, ConnDeviceInfo connDeviceInfo)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_DEVICE_NAME, connDeviceInfo.getName());
            values.put(KEY_DEVICE_IP, connDeviceInfo.getIp());
            values.put(KEY_DEVICE_PORT, connDeviceInfo.getPort());

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?",
                                        new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                int res = db.update(TABLE_DEVICE, values, KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
                if (res <= 0)
                    Log.e("!!!!!!!!!!", "UpdateDevice FAIL, not found!");
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateDevice e: " + se.getMessage());
        }
    }

    /**
     * Writes both auth states together, so a caller changing only one must pass the current value
     * of the other, such as one read through GetTransferAuthStateForDevice or
     * GetBrowseAuthStateForDevice.
     */
    public synchronized void UpdateDevice(String deviceId, AuthState transferAuthState, AuthState browseAuthState)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_TRANSFER_AUTH_STATE, transferAuthState.getValue());
            values.put(KEY_BROWSE_AUTH_STATE, browseAuthState.getValue());

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE + " where "
                                        + KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                int res = db.update(TABLE_DEVICE, values, KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
                if (res <= 0)
                    Log.e("!!!!!!!!!!", "UpdateDevice FAIL, not found!");
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateDevice e: " + se.getMessage());
        }
    }

    /**
     * Public entry that opens the writable database itself; the private overload takes the
     * database as a parameter so MergeFavorites can use it on the database passed to onUpgrade.
     */
    public synchronized void UpdateDevice(String deviceId, DeviceTrustGroup deviceTrustGroup)
    {
        UpdateDevice(this.getWritableDatabase(), deviceId, deviceTrustGroup);
    }

    /**
     * Same check-then-update pattern as the other overloads, but on the caller's database, so it
     * can run inside an upgrade.
     */
    private synchronized void UpdateDevice(SQLiteDatabase db, String deviceId, DeviceTrustGroup deviceTrustGroup)
    {
        try
        {
            ContentValues values = new ContentValues();

            values.put(KEY_TRUST_GROUP, deviceTrustGroup.getValue());

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE + " where "
                    + KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                int res = db.update(TABLE_DEVICE, values, KEY_DEVICE_ID + " = ?", new String[]{String.valueOf(deviceId)});
                if (res <= 0)
                    Log.e("!!!!!!!!!!", "UpdateDevice FAIL, not found!");
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateDevice e: " + se.getMessage());
        }
    }

    /**
     * True only when a row exists and its trust group equals FAVORITE's value; a missing device,
     * another group or a SQLException gives false. If several rows share the deviceId, only the
     * first one is checked.
     */
    public synchronized boolean IsFavoriteDevice(String deviceId)
    {
        try
        {
            final String selectQuery = "Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            boolean isFavoriteGroup = false;
            if (cursorWasFilled)
            {
                // move(1) steps from the position before the first row onto the first row; the
                // single-row lookups below use the same step.
                cursor.move(1);
                isFavoriteGroup = cursor.getInt(cursor.getColumnIndex(KEY_TRUST_GROUP)) == DeviceTrustGroup.FAVORITE.getValue();
            }

            cursor.close();

            return isFavoriteGroup;
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "IsFavoriteDevice e: " + se.getMessage());
            return false;
        }
    }

    /**
     * Returns UNKNOWN when the device has no row or the query throws SQLException; otherwise it
     * returns the stored value mapped through AuthState.getById.
     */
    public synchronized AuthState GetTransferAuthStateForDevice(String deviceId)
    {
        AuthState authState = AuthState.UNKNOWN;

        try
        {
            final String selectQuery = "Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                cursor.move(1);
                authState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_TRANSFER_AUTH_STATE)));
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetTransferAuthStateForDevice e: " + se.getMessage());
        }

        return authState;
    }

    /**
     * The fallback here is ALWAYS_ASK rather than UNKNOWN, so an unknown device or a failed query
     * yields ALWAYS_ASK.
     */
    public synchronized AuthState GetBrowseAuthStateForDevice(String deviceId)
    {
        AuthState authState = AuthState.ALWAYS_ASK;

        try
        {
            final String selectQuery = "Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                cursor.move(1);
                authState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_BROWSE_AUTH_STATE)));
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetBrowseAuthStateForDevice e: " + se.getMessage());
        }

        return authState;
    }

    /**
     * Builds a NetworkDevice from the first row with this deviceId, or returns null when there is
     * none or SQLException is caught. Unlike GetAllDevices, it reads the browse auth column
     * without checking that the column exists.
     */
    public synchronized NetworkDevice GetDevice(String deviceId)
    {
        NetworkDevice device = null;

        try
        {
            final String selectQuery = "Select * from " + TABLE_DEVICE + " where " + KEY_DEVICE_ID + " = ?";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                cursor.move(1);
                String deviceIdFromDB = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                String deviceCustomName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_CUSTOM_NAME));
                String deviceName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME));
                String deviceIp = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_IP));
                DeviceType deviceType = DeviceType.getById(cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_TYPE)));
                int devicePort = cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_PORT));
                ConnDeviceInfo connDeviceInfo = new ConnDeviceInfo();
                connDeviceInfo.setName(deviceName);
                connDeviceInfo.setIp(deviceIp);
                connDeviceInfo.setPort(devicePort);
                connDeviceInfo.setDeviceType(deviceType);

                AuthState transferAuthState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_TRANSFER_AUTH_STATE)));
                AuthState browseAUthState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_BROWSE_AUTH_STATE)));
                DeviceTrustGroup deviceTrustGroup = DeviceTrustGroup.getById(cursor.getInt(cursor.getColumnIndex(KEY_TRUST_GROUP)));
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));

                device = new NetworkDevice(deviceIdFromDB, connDeviceInfo, deviceCustomName, transferAuthState, browseAUthState, deviceTrustGroup);
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetDevice e: " + se.getMessage());
        }

        return device;
    }

    /**
     * Opens the readable database and delegates; the private overload is also used by
     * MergeFavorites during the version 12 step.
     */
    public synchronized ArrayList<NetworkDevice> GetAllDevices()
    {
        return GetAllDevices(this.getReadableDatabase());
    }

    /**
     * Maps every Device row to a NetworkDevice in cursor order. An empty table gives an empty
     * list, and a SQLException returns whichever devices were read before it.
     */
    private synchronized ArrayList<NetworkDevice> GetAllDevices(SQLiteDatabase db)
    {
        ArrayList<NetworkDevice> devices = new ArrayList<>();

        try
        {

            Cursor cursor = db.rawQuery("Select * from " + TABLE_DEVICE, null);
            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                while (cursor.moveToNext())
                {
                    String deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                    String deviceCustomName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_CUSTOM_NAME));
                    String deviceName = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME));
                    String deviceIp = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_IP));
                    int devicePort = cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_PORT));
                    DeviceType deviceType = DeviceType.getById(cursor.getInt(cursor.getColumnIndex(KEY_DEVICE_TYPE)));
                    ConnDeviceInfo connDeviceInfo = new ConnDeviceInfo();
                    connDeviceInfo.setName(deviceName);
                    connDeviceInfo.setIp(deviceIp);
                    connDeviceInfo.setPort(devicePort);
                    connDeviceInfo.setDeviceType(deviceType);
                    AuthState transferAuthState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_TRANSFER_AUTH_STATE)));
                    // getColumnIndex returns -1 when the column is absent, and in that case the
                    // ALWAYS_ASK default is kept.
                    AuthState browseAuthState = AuthState.ALWAYS_ASK;
                    // to support old db version
                    if (cursor.getColumnIndex(KEY_BROWSE_AUTH_STATE) != -1)
                        browseAuthState = AuthState.getById(cursor.getInt(cursor.getColumnIndex(KEY_BROWSE_AUTH_STATE)));
                    DeviceTrustGroup deviceTrustGroup = DeviceTrustGroup.getById(cursor.getInt(cursor.getColumnIndex(KEY_TRUST_GROUP)));

                    NetworkDevice networkDevice = new NetworkDevice(deviceId, connDeviceInfo, deviceCustomName, transferAuthState, browseAuthState, deviceTrustGroup);

                    devices.add(networkDevice);
                }
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetAllDevices e: " + se.getMessage());
        }

        return devices;
    }
    /*---------------" End of DEVICE " Table method ---------------*/

    public synchronized boolean AddFileTypeCategory(FileTypeCategory category)
    {
        return AddFileTypeCategory(this.getWritableDatabase(), category);
    }

    /**
     * Inserts a new row on every call, with no duplicate check by name or uri, and the id comes
     * from the autoincrement key. Returns false only when a SQLException reaches the catch. The
     * category's uri must be non-null, since toString is called on it.
     */
    private synchronized boolean AddFileTypeCategory(SQLiteDatabase db, FileTypeCategory category)
    {
        boolean result = true;
        try
        {
            ContentValues dataRow = new ContentValues();
            dataRow.put(KEY_CATEGORY_NAME, category.getName());
            dataRow.put(KEY_RULES, category.getRulesEncoded());
            dataRow.put(KEY_URI, category.getUri().toString());

            db.insert(TABLE_FILETYPE_CATEGORY, null, dataRow);
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddFileTypeCategory e: " + se.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Finds the row by the category's id and overwrites name, rules and uri there. Returns true
     * when that row exists, and false when it does not or a SQLException is caught. A category
     * with id 4, for example, gives the clause id = '4' for both the lookup and the update.
     */
    public synchronized boolean UpdateFileTypeCategory(FileTypeCategory category)
    {
        boolean result;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_CATEGORY_NAME, category.getName());
            values.put(KEY_RULES, category.getRulesEncoded());
            values.put(KEY_URI, category.getUri().toString());

            String whereClause = KEY_ID + " = '" + category.getId() + "'";

            Cursor cursor = db.rawQuery("Select * from " + TABLE_FILETYPE_CATEGORY + " where " + whereClause, null);
            result = cursor.getCount() > 0;

            if (result)
            {
                db.update(TABLE_FILETYPE_CATEGORY, values, whereClause, null);
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateFileTypeCategory e: " + se.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Loads every category and works out its access at read time: the stored uri is parsed and
     * checked with the app context, so the accessible flag reflects current permissions and is
     * never stored. The rules are decoded from the stored text by the category itself.
     */
    public synchronized ArrayList<FileTypeCategory> GetAllFileTypeCategories()
    {
        ArrayList<FileTypeCategory> categories = new ArrayList<>();

        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("Select * from " + TABLE_FILETYPE_CATEGORY, null);

            boolean cursorWasFilled = cursor.getCount() > 0;
            if (cursorWasFilled)
            {
                while (cursor.moveToNext())
                {
                    FileTypeCategory category = new FileTypeCategory();
                    category.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                    category.setName(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME)));
                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(KEY_URI)));
                    category.setUri(uri);
                    category.setAccessible(Utils.FileSystem.CheckAccessToUri(this.appContext, uri));
                    category.decodeRules(cursor.getString(cursor.getColumnIndex(KEY_RULES)));

                    categories.add(category);
                }
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetAllFileTypeCategories e: " + se.getMessage());
        }

        return categories;
    }

    /**
     * Deletes by the category's id alone, placed straight into the clause, such as id=4; the name
     * and uri play no part.
     */
    public synchronized void RemoveFileTypeCategory(FileTypeCategory category)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(TABLE_FILETYPE_CATEGORY, KEY_ID + "=" + category.getId(), null);
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "RemoveFileTypeCategory e: " + se.getMessage());
        }
    }

    /*---------------" Sent " Table method ---------------*/

    public synchronized void SetStatSent(FileType type, int count)
    {
        SetStatSent(this.getWritableDatabase(), type, count);
    }

    /**
     * Upsert for one 'sent' counter: if a row for this FileType and 'sent' exists its count is
     * overwritten, otherwise a row is inserted. The count replaces the stored one rather than
     * adding to it, so SetStatSent(IMAGE, 3) after a stored 5 leaves 3. The count is put as text,
     * and the INTEGER affinity of _count turns numeric text into an integer.
     */
    private synchronized void SetStatSent(SQLiteDatabase db, FileType type, int count)
    {
        try
        {
            ContentValues values = new ContentValues();

            values.put(KEY_CONTENT_TYPE, type.getValue());
            values.put(KEY_SENT_RECV_TYPE, "sent");
            values.put(KEY_COUNT, "" + count);

            // Here the type value is unquoted, while SetStatReceived quotes it; because _content
            // has TEXT affinity, SQLite converts the number to text before comparing, so both
            // forms match the same rows.
            String whereClause = KEY_CONTENT_TYPE + "=" + type.getValue() + " AND " + KEY_SENT_RECV_TYPE + "='sent'";

            Cursor cursor = db.rawQuery("Select * from " + TABLE_STAT + " where " + whereClause, null);

            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                    db.update(TABLE_STAT, values, whereClause, null);
                else
                    db.insert(TABLE_STAT, null, values);

                cursor.close();
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "SetStatSent e: " + se.getMessage());
        }
    }

    /**
     * Reads the count from the type's 'sent' row; returns 0 when no row exists or a SQLException
     * is caught.
     */
    public synchronized int GetStatSent(FileType type)
    {
        int cnt = 0;

        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("Select * from " + TABLE_STAT
                    + " where " + KEY_CONTENT_TYPE + " = '" + type.getValue() + "'"
                    + " AND " + KEY_SENT_RECV_TYPE + "='sent'", null);

            if (cursor != null)
            {
                boolean cursorWasFilled = cursor.getCount() > 0;
                if (cursorWasFilled)
                {
                    cursor.move(1);
                    cnt = cursor.getInt(cursor.getColumnIndex(KEY_COUNT));
                }

                cursor.close();
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetStatSent e: " + se.getMessage());
        }

        return cnt;
    }

    /*---------------" Receiving " Table method ---------------*/

    public synchronized void SetStatReceived(FileType type, int count)
    {
        SetStatReceived(this.getWritableDatabase(), type, count);
    }

    private synchronized void SetStatReceived(SQLiteDatabase db, FileType type, int count)
    {
        try
        {
            ContentValues values = new ContentValues();

            values.put(KEY_CONTENT_TYPE, type.getValue());
            values.put(KEY_SENT_RECV_TYPE, "recv");
            values.put(KEY_COUNT, "" + count);

            String whereClause = KEY_CONTENT_TYPE + " = '" + type.getValue() + "' AND " + KEY_SENT_RECV_TYPE + " = 'recv'";

            Cursor cursor = db.rawQuery("Select * from " + TABLE_STAT + " where " + whereClause, null);

            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                    db.update(TABLE_STAT, values, whereClause, null);
                else
                    db.insert(TABLE_STAT, null, values);

                cursor.close();
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "SetStatReceived e: " + se.getMessage());
        }
    }

    /**
     * Reads the count from the type's 'recv' row; when no row exists or a SQLException is caught,
     * it returns -5, unlike GetStatSent, which returns 0 in the same case.
     */
    public synchronized int GetStatReceived(FileType type)
    {
        int cnt = -5;

        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("Select * from " + TABLE_STAT
                    + " where " + KEY_CONTENT_TYPE + " = '" + type.getValue() + "'"
                    + " AND " + KEY_SENT_RECV_TYPE + " = 'recv'", null);

            if (cursor.getCount() > 0)
            {
                cursor.move(1);
                cnt = cursor.getInt(cursor.getColumnIndex(KEY_COUNT));
            }

            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetStatReceived e: " + se.getMessage());
        }

        return cnt;
    }

    /**
     * Creates both event tables with IF NOT EXISTS, so onCreate and the version 16 step can both
     * use it. Events holds one row per event with a snapshot of the device, the error, the date
     * and any backup task data. EventsActionItems holds per-item rows linked through the event's
     * eventId value. The date is INTEGER and is read back as a long.
     */
    private synchronized void CreateEventsTable(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_EVENT_ID + " INTEGER, " +
                    KEY_EVENT_TYPE + " INTEGER, " +
                    KEY_EVENT_DEVICE_NAME + " TEXT, " +
                    KEY_EVENT_DEVICE_IP + " TEXT, " +
                    KEY_EVENT_DEVICE_PORT + " INTEGER, " +
                    KEY_EVENT_DEVICE_TYPE + " INTEGER, " +
                    KEY_EVENT_DEVICE_ID + " TEXT, " +
                    KEY_EVENT_ERROR + " INTEGER, " +
                    KEY_EVENT_DATE + " INTEGER, " +
                    KEY_EVENT_BACKUP_TASK_NAME + " TEXT, " +
                    KEY_EVENT_BACKUP_CREATE_TASK_ID + " TEXT, " +
                    KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID + " TEXT, " +
                    KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID + " TEXT" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_ACTION_ITEMS + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_EAI_EVENT_ID + " INTEGER, " +
                    KEY_EAI_TYPE + " INTEGER, " +
                    KEY_EAI_URI + " TEXT, " +
                    KEY_EAI_RELATIVE_PATH + " TEXT, " +
                    KEY_EAI_ERROR + " INTEGER, " +
                    KEY_EAI_WARNING + " INTEGER" +
                    ")");
        }
        catch (SQLException se)
        {
            Log.i("!!!!!!!!!!", "e: " + se.getMessage());
        }
    }

    /**
     * Writes the event's action items first, each through SaveEventActionItem, and only then the
     * event row, so items can be in their table before the event is. Backup create and execute
     * events fill the same four backup columns, which stay NULL when the task info is null.
     * Building the row happens outside the try, so only a SQLException from the insert is caught;
     * anything thrown by the getters reaches the caller.
     */
    public synchronized void AddEvent(Event event)
    {
        ContentValues dataRow = new ContentValues();
        dataRow.put(KEY_EVENT_ID, event.getEventId());
        dataRow.put(KEY_EVENT_TYPE, event.getType().getValue());
        dataRow.put(KEY_EVENT_DEVICE_NAME, event.getConnInfo().getName());
        dataRow.put(KEY_EVENT_DEVICE_IP, event.getConnInfo().getIp());
        dataRow.put(KEY_EVENT_DEVICE_PORT, event.getConnInfo().getPort());
        dataRow.put(KEY_EVENT_DEVICE_TYPE, event.getConnInfo().getDeviceTypeInt());
        dataRow.put(KEY_EVENT_DEVICE_ID, event.getDeviceId());
        dataRow.put(KEY_EVENT_ERROR, event.getError().getValue());
        dataRow.put(KEY_EVENT_DATE, event.getDate());

        if (event instanceof EventActionable)
        {
            List<EventActionItem> actionItems = ((EventActionable)event).getActionItems();
            for (EventActionItem actionItem : actionItems)
            {
                SaveEventActionItem(actionItem);
            }
        }

        if (event instanceof EventBackupCreate)
        {
            EventBackupCreate eventBackupCreate = (EventBackupCreate) event;
            if (eventBackupCreate.getBackupTaskBaseInfo() != null)
            {
                dataRow.put(KEY_EVENT_BACKUP_TASK_NAME, eventBackupCreate.getTaskName());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_TASK_ID, eventBackupCreate.getBackupTaskBaseInfo().getTaskId());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID, eventBackupCreate.getBackupTaskBaseInfo().getDestinationDeviceId());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID, eventBackupCreate.getBackupTaskBaseInfo().getSourceDeviceId());
            }
        }

        if (event instanceof EventBackupExecute)
        {
            EventBackupExecute eventBackupExecute = (EventBackupExecute) event;
            if (eventBackupExecute.getBackupTaskBaseInfo() != null)
            {
                dataRow.put(KEY_EVENT_BACKUP_TASK_NAME, eventBackupExecute.getTaskName());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_TASK_ID, eventBackupExecute.getBackupTaskBaseInfo().getTaskId());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID, eventBackupExecute.getBackupTaskBaseInfo().getDestinationDeviceId());
                dataRow.put(KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID, eventBackupExecute.getBackupTaskBaseInfo().getSourceDeviceId());
            }
        }

        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_EVENTS, null, dataRow);

        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddEvent e: " + se.getMessage());
        }
    }

    /**
     * Inserts one item row per call, with no duplicate check. A null uri is stored as an empty
     * string, which GetAllEventActionItems later passes to Uri.parse.
     */
    public synchronized void SaveEventActionItem(EventActionItem eventActionItem)
    {
        ContentValues dataRow = new ContentValues();
        dataRow.put(KEY_EAI_EVENT_ID, eventActionItem.getEventId());
        dataRow.put(KEY_EAI_TYPE, eventActionItem.getType().getValue());
        if (eventActionItem.getUri() == null)
            dataRow.put(KEY_EAI_URI, "");
        else
            dataRow.put(KEY_EAI_URI, eventActionItem.getUri().toString());
        dataRow.put(KEY_EAI_RELATIVE_PATH, eventActionItem.getRelativePath());
        dataRow.put(KEY_EAI_ERROR, eventActionItem.getError().getValue());
        dataRow.put(KEY_EAI_WARNING, eventActionItem.getWarning().getValue());

        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_EVENTS_ACTION_ITEMS, null, dataRow);

        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "SaveEventActionItem e: " + se.getMessage());
        }
    }

    /**
     * Returns at most 100 items for the event, in the order the table yields them. The eventId is
     * quoted in the clause, and the column's INTEGER affinity converts that text for the
     * comparison. Any exception ends the reading silently and returns the items gathered so far.
     */
    public synchronized List<EventActionItem> GetAllEventActionItems(int eventId)
    {
        List<EventActionItem> actionItems = new ArrayList<>();

        try
        {
            String whereClause = KEY_EAI_EVENT_ID + " = '" + eventId + "'";
            String selectQuery = "Select * from " + TABLE_EVENTS_ACTION_ITEMS +
                    " where " + whereClause + " limit 100";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    EventActionType type = EventActionType.getById(cursor.getInt(cursor.getColumnIndex(KEY_EAI_TYPE)));
                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(KEY_EAI_URI)));
                    String relPath = cursor.getString(cursor.getColumnIndex(KEY_EAI_RELATIVE_PATH));
                    DTError dtError = DTError.getById(cursor.getInt(cursor.getColumnIndex(KEY_EAI_ERROR)));
                    DTWarning dtWarning = DTWarning.getById(cursor.getInt(cursor.getColumnIndex(KEY_EAI_WARNING)));
                    actionItems.add(new EventActionItem(eventId, type, uri, relPath, dtError, dtWarning));
                }

                cursor.close();
            }
        }
        catch (Exception e)
        {

        }

        return actionItems;
    }

    /**
     * Appends one event per Events row to the caller's list without clearing it first, and every
     * loaded event gets state FINISHED. The stored type picks the class: THROW and CATCH become
     * transfers, the two browsing types become browse events, and both backup types rebuild their
     * task info from the backup columns; rows of any other type are read but not added. Transfers
     * and browses load their action items with one extra query each; backup events do not.
     */
    public synchronized void FillAllEvents(List<Event> events)
    {
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("Select * from " + TABLE_EVENTS, null);
            if (cursor == null)
                return;

            boolean cursorWasFilled = cursor.getCount() > 0;

            if (cursorWasFilled)
            {
                while (cursor.moveToNext())
                {
                    int eventId = cursor.getInt(cursor.getColumnIndex(KEY_EVENT_ID));

                    int type = cursor.getInt(cursor.getColumnIndex(KEY_EVENT_TYPE));
                    EventType eventType = EventType.getById(type);
                    EventState eventState = EventState.FINISHED;

                    ConnDeviceInfo connDeviceInfo = null;

                    String deviceName = cursor.getString(cursor.getColumnIndex(KEY_EVENT_DEVICE_NAME));
                    String deviceIp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_DEVICE_IP));
                    int devicePort = cursor.getInt(cursor.getColumnIndex(KEY_EVENT_DEVICE_PORT));
                    DeviceType deviceType = DeviceType.getById(cursor.getInt(cursor.getColumnIndex(KEY_EVENT_DEVICE_TYPE)));
                    connDeviceInfo = new ConnDeviceInfo();
                    connDeviceInfo.setName(deviceName);
                    connDeviceInfo.setIp(deviceIp);
                    connDeviceInfo.setPort(devicePort);
                    connDeviceInfo.setDeviceType(deviceType);

                    String devId = cursor.getString(cursor.getColumnIndex(KEY_EVENT_DEVICE_ID));

                    DTError dtError = DTError.getById(cursor.getInt(cursor.getColumnIndex(KEY_EVENT_ERROR)));

                    long date = cursor.getLong(cursor.getColumnIndex(KEY_EVENT_DATE));

                    switch (eventType)
                    {
                        case THROW:
                        case CATCH:
                            // The task identity pairs the stored device id with a fixed 0, since
                            // the Events table keeps no other task number for transfers.
                            EventTransfer eventTransfer = new EventTransfer(eventId, eventType, eventState, new TaskIdent(devId, 0), connDeviceInfo, date, dtError);
                            eventTransfer.setActionItems(this.GetAllEventActionItems(eventId));
                            events.add(eventTransfer);
                            break;
                        case BROWSING_THEM:
                        case BROWSING_ME:
                            // Both browse types share one constructor, and the flag is true only
                            // for BROWSING_THEM.
                            boolean browseOfThem = eventType == EventType.BROWSING_THEM;
                            EventBrowse eventBrowse = new EventBrowse(eventId, browseOfThem, eventState, devId, connDeviceInfo, date, dtError);
                            eventBrowse.setActionItems(this.GetAllEventActionItems(eventId));
                            events.add(eventBrowse);
                            break;
                        case BACKUP_CREATE:
                            String eventBackupTaskName = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_TASK_NAME));
                            String eventBackupTaskId = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_TASK_ID));
                            String eventBackupDestDeviceId = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID));
                            String eventBackupSourceDeviceId = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID));
                            // The constructor takes destination, source and then task id, an order
                            // that differs from the order of the column reads above.
                            BackupTaskBaseInfo backupTaskBaseInfo = new BackupTaskBaseInfo(eventBackupDestDeviceId, eventBackupSourceDeviceId, eventBackupTaskId);
                            EventBackupCreate eventBackupCreate = new EventBackupCreate(eventId, eventState, devId, connDeviceInfo, date, dtError);
                            eventBackupCreate.setBackupTaskBaseInfo(eventBackupTaskName, backupTaskBaseInfo);
                            events.add(eventBackupCreate);
                            break;
                        case BACKUP_EXECUTE:
                            String eventBackupTaskName2 = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_TASK_NAME));
                            String eventBackupTaskId2 = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_TASK_ID));
                            String eventBackupDestDeviceId2 = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_DEST_DEVICE_ID));
                            String eventBackupSourceDeviceId2 = cursor.getString(cursor.getColumnIndex(KEY_EVENT_BACKUP_CREATE_SOURCE_DEVICE_ID));
                            BackupTaskBaseInfo backupTaskBaseInfo2 = new BackupTaskBaseInfo(eventBackupDestDeviceId2, eventBackupSourceDeviceId2, eventBackupTaskId2);
                            // Backup execute events receive the task name and info through their
                            // constructor, while backup create events get them through a setter.
                            events.add(new EventBackupExecute(eventId, eventState, devId, connDeviceInfo, date, dtError, eventBackupTaskName2, backupTaskBaseInfo2));
                            break;
                    }
                }
            }
            cursor.close();
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "FillAllEvents e: " + se.getMessage());
        }

    }

    /**
     * Empties only the Events table; rows in EventsActionItems stay. Any exception, not just
     * SQLException, is caught and logged.
     */
    public synchronized void DeleteAllEvents()
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + TABLE_EVENTS);
            Log.v("SQLiteController", "Devices cleared");

        }
        catch (Exception e)
        {
            Log.e("SQLiteController", "DeleteAllEvents e: " + e.getMessage());
        }
    }

    /**
     * isChecked defaults to 1, so a row inserted without that column reads back as checked.
     */
    private synchronized void CreateAutostartTable(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AUTOSTART + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_AUTOSTART_SSID + " TEXT, " +
                    KEY_AUTOSTART_BSSID + " TEXT, " +
                    KEY_AUTOSTART_IS_CHECKED + " INTEGER DEFAULT 1" +
                    ")");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "CreateAutostartTable e: " + se.getMessage());
        }
    }

    /**
     * Reads every autostart row, and isChecked is true only for a stored 1. The try-with-resources
     * closes the cursor even when reading fails, and a SQLException returns the rows read so far.
     * Unlike most methods here, it is not synchronized.
     */
    public List<AutostartNetworkInfo> GetAllAutostartNetworks()
    {
        List<AutostartNetworkInfo> list = new ArrayList<>();
        try (Cursor cursor = this.getReadableDatabase().rawQuery("Select * from " + TABLE_AUTOSTART, null))
        {
            while (cursor.moveToNext())
            {
                String ssid = cursor.getString(cursor.getColumnIndex(KEY_AUTOSTART_SSID));
                String bssid = cursor.getString(cursor.getColumnIndex(KEY_AUTOSTART_BSSID));
                boolean isChecked = cursor.getInt(cursor.getColumnIndex(KEY_AUTOSTART_IS_CHECKED)) == 1;
                list.add(new AutostartNetworkInfo(ssid, bssid, isChecked));
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "GetAllFileTypeCategories e: " + se.getMessage());
        }
        return list;
    }

    /**
     * Inserts without looking for an existing BSSID, so adding the same network twice creates two
     * rows, and later updates and deletes by BSSID act on both. The boolean is bound as 1 or 0,
     * which matches the == 1 test when reading.
     */
    public void AddAutostartNetwork(AutostartNetworkInfo info)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_AUTOSTART_SSID, info.getSsid());
            values.put(KEY_AUTOSTART_BSSID, info.getBssid());
            values.put(KEY_AUTOSTART_IS_CHECKED, info.isChecked());

            db.insert(TABLE_AUTOSTART, null, values);
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddAutostartNetwork e: " + se);
        }
    }

    /**
     * Sets isChecked on every row with the info's BSSID; the parameter is used, not the info's own
     * flag. Zero matched rows is only logged.
     */
    public synchronized void UpdateAutostartNetwork(AutostartNetworkInfo info, boolean isChecked)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_AUTOSTART_IS_CHECKED, isChecked);

            int res = db.update(TABLE_AUTOSTART, values, KEY_AUTOSTART_BSSID + "=?", new String[]{info.getBssid()});
            if (res == 0)
                Log.e("!!!!!!!!!!", "UpdateAutostartNetwork FAIL, not found!");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "UpdateAutostartNetwork e: " + se.getMessage());
        }
    }

    /**
     * Deletes every row whose BSSID matches; the SSID plays no part in the match.
     */
    public void DeleteAutostartNetwork(AutostartNetworkInfo info)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_AUTOSTART, KEY_AUTOSTART_BSSID + "=?", new String[]{String.valueOf(info.getBssid())});
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddAutostartNetwork e: " + se);
        }
    }

    /**
     * Creates Device with the full current column set, including the columns later versions add by
     * ALTER, and with the same defaults: port 0, type 0, transfer auth 0, browse auth 2 and trust
     * group 0. Unlike the other create methods it has no IF NOT EXISTS, so calling it on an
     * existing table ends in a logged SQLException.
     */
    private synchronized void CreateDeviceTable(SQLiteDatabase db)
    {
        try
        {
            Log.v("SQLiteController", "CreateDeviceTable");
            db.execSQL("CREATE TABLE " + TABLE_DEVICE + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_DEVICE_ID + " TEXT, " +
                    KEY_DEVICE_IP + " TEXT, " +
                    KEY_DEVICE_PORT + " INTEGER DEFAULT 0, " +
                    KEY_DEVICE_NAME + " TEXT, " +
                    KEY_DEVICE_CUSTOM_NAME + " TEXT, " +
                    KEY_DEVICE_TYPE + " INTEGER DEFAULT 0, " +
                    KEY_TRANSFER_AUTH_STATE + " INTEGER DEFAULT 0, " +
                    KEY_BROWSE_AUTH_STATE + " INTEGER DEFAULT 2, " +
                    KEY_TRUST_GROUP + " INTEGER DEFAULT 0" +
                    ")");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "CreateDeviceTable e: " + se.getMessage());
        }
    }

    /**
     * Same schema as the version 15 step, so fresh and upgraded databases end with the same
     * categories table.
     */
    private synchronized void CreateFileTypeCategoriesTable(SQLiteDatabase db)
    {
        try
        {
            Log.v("SQLiteController", "CreateFileTypeCategoriesTable");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILETYPE_CATEGORY + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_CATEGORY_NAME + " TEXT, " +
                    KEY_RULES + " TEXT, " +
                    KEY_URI + " TEXT" +
                    ")");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "CreateFileTypeCategoriesTable e: " + se.getMessage());
        }
    }

    /**
     * Each Stat row is meant to be unique for its pair of _content and _type, but no constraint
     * enforces that; the check-then-write in SetStatSent and SetStatReceived is what keeps it.
     */
    private synchronized void CreateStatTable(SQLiteDatabase db)
    {
        try
        {
            Log.v("SQLiteController", "CreateStatTable");
            db.execSQL("CREATE TABLE " + TABLE_STAT +
                    "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_CONTENT_TYPE + " TEXT, " +
                    KEY_SENT_RECV_TYPE + " TEXT, " +
                    KEY_COUNT + " INTEGER DEFAULT 0" +
                    ")");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "CreateStatTable e: " + se.getMessage());
        }
    }

    /**
     * Creates the three history tables in their version 2 and 3 shape, then adds the columns from
     * versions 6, 11 and 14, so a fresh database matches one upgraded step by step. A SQLException
     * in any statement skips every statement after it.
     */
    private synchronized void CreateHistoryTable(SQLiteDatabase db)
    {
        try
        {
            // Version 2 of the db: adding the history table
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY +
                    "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_ROLE + " INTEGER, " +
                    KEY_FILETYPE + " INTEGER, " +
                    KEY_FILEPATH + " TEXT, " +
                    KEY_DEVICE_NAME + " TEXT, " +
                    KEY_DATE + " TEXT, " +
                    KEY_ERROR_FILE + " INTEGER" +
                    ")");
            // Version 3 of the db:  added the history task tables
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_TASKS +
                    "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_TASK_ID + " INTEGER, " +
                    KEY_ROLE + " INTEGER, " +
                    KEY_DEVICE_NAME + " TEXT, " +
                    KEY_DATE + " TEXT, " +
                    KEY_ERROR_TASK + " INTEGER" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_FILES +
                    "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_TASK_ID + " INTEGER, " +
                    KEY_FILETYPE + " INTEGER, " +
                    KEY_FILEPATH + " TEXT, " +
                    KEY_ERROR_FILE + " INTEGER" +
                    ")");
            // Version 6 of the db: added _warningFile
            db.execSQL("ALTER TABLE " + TABLE_HISTORY_FILES + " ADD COLUMN " + KEY_WARNING_FILE + " INTEGER DEFAULT 0");
            // Version 11 of the db: added _taskType
            db.execSQL("ALTER TABLE " + TABLE_HISTORY_TASKS + " ADD COLUMN " + KEY_TASK_TYPE + " INTEGER DEFAULT 0");
            // Version 14 of the db: added _relativePath
            db.execSQL("ALTER TABLE " + TABLE_HISTORY_FILES + " ADD COLUMN " + KEY_FILERELATIVEPATH + " TEXT");
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "CreateHistoryTable e: " + se.getMessage());
        }
    }

    /**
     * Seeds ten Stat rows, one zero sent count and one zero received count for each of the five
     * file types. It uses the overloads that take the database because it runs inside onCreate,
     * and on the empty table each call takes the insert path.
     */
    private synchronized void AddDefaultValues(SQLiteDatabase db)
    {
        try
        {
            /*---------------" Sent " Table method ---------------*/
            SetStatSent(db, FileType.IMAGE, 0);
            SetStatSent(db, FileType.VIDEO, 0);
            SetStatSent(db, FileType.MUSIC, 0);
            SetStatSent(db, FileType.TEXT, 0);
            SetStatSent(db, FileType.OTHER, 0);

            /*---------------" Receiving " Table method ---------------*/

            SetStatReceived(db, FileType.IMAGE, 0);
            SetStatReceived(db, FileType.VIDEO, 0);
            SetStatReceived(db, FileType.MUSIC, 0);
            SetStatReceived(db, FileType.TEXT, 0);
            SetStatReceived(db, FileType.OTHER, 0);

        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "AddDefaultValues e: " + se.getMessage());
        }
    }

    /**
     * Deletes every Device row in one statement. Unlike RemoveDevice, it leaves backup tasks
     * alone, and it does not catch SQLException.
     */
    public synchronized void ClearDevicesTable()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from Device");
        Log.v("SQLiteController", "Devices cleared");
    }

    /**
     * Empties the FileTypes table; any exception reaches the caller.
     */
    public synchronized void ClearFileTypeTable()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_FILETYPES);
        Log.v("SQLiteController", "Filetypes cleared");
    }

    /**
     * Dumps any table as text, using the database the caller passes: a header line, then one
     * 'column: value' line per column for each row, with a blank line after each row. A Stat row,
     * for example, prints its id, _content, _type and _count lines. An empty table gives just the
     * header.
     */
    public synchronized String getTableAsString(SQLiteDatabase db, String tableName)
    {
        Log.d("!!!", "getTableAsString called");
        String tableString = String.format("Table %s:\n", tableName);
        Cursor allRows = db.rawQuery("SELECT * FROM " + tableName, null);
        if (allRows.moveToFirst())
        {
            String[] columnNames = allRows.getColumnNames();
            do
            {
                for (String name : columnNames)
                {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";

            } while (allRows.moveToNext());
        }
        allRows.close();

        return tableString;
    }

    /**
     * Runs during the version 12 step on the database passed in. Every device is first set to
     * KNOWN and then raised to FAVORITE if its id is in the legacy FavoriteDevice table; two
     * stored devices with one of them listed there, for example, end as one KNOWN and one
     * FAVORITE.
     */
    private void MergeFavorites(SQLiteDatabase db)
    {
        try
        {
            List<NetworkDevice> devices = GetAllDevices(db);
            for (NetworkDevice device : devices)
            {
                UpdateDevice(db, device.getDeviceId(), DeviceTrustGroup.KNOWN);
                if (IsFavoriteLegacy(db, device.getDeviceId()))
                    UpdateDevice(db, device.getDeviceId(), DeviceTrustGroup.FAVORITE);
            }
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "MergeFavorites e: " + se.getMessage());
        }
    }

    /**
     * True when at least one FavoriteDevice row has this deviceId. A SQLException, such as one for
     * a missing table, gives false.
     */
    private boolean IsFavoriteLegacy(SQLiteDatabase db, String deviceId)
    {
        try
        {
            Log.v("SQLFavoritesHelper", "IsFavorite");
            String selectQuery = "Select * from FavoriteDevice where " + KEY_DEVICE_ID + " = ?";

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});
            boolean cursorWasFilled = cursor.getCount() > 0;
            cursor.close();

            return cursorWasFilled;
        }
        catch (SQLException se)
        {
            Log.e("SQLiteController", "IsFavoriteLegacy e: " + se.getMessage());
            return false;
        }


    }
}
