/*
 * Keeps an SQLite record of backed-up items in one Items table, where each row is tagged with a
 * task id, a source device id and a destination device id. Open must run first, because
 * WriteBackupItem, IsBackupItemExists and ClearItemsForTask all use the database field that Open
 * sets. WriteBackupItem adds rows. IsBackupItemExists looks for a row whose task, device, path,
 * size, date and folder values all match. ClearItemsForTask drops all rows of one task and device
 * pair. The helper creates the table on first open and turns on write-ahead logging.
 */
package com.zalrodor.connectionlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.FSItem;

public class BackupDBReader extends SQLiteOpenHelper implements IBackupDBReader
{
    /**
     * Raising this makes onUpgrade step through each version in between; the schema is built only
     * in onCreate.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "CatchBackupDB";

    // Table names
    public static final String TABLE_ITEMS = "Items";

    // Common column names
    public static final String KEY_ID = "id";

    // Items table columns
    public static final String KEY_BACKUP_INFO_TASK_ID = "_taskId";
    public static final String KEY_BACKUP_INFO_SOURCE_DEVICE_ID = "_sourceDevId";
    public static final String KEY_BACKUP_INFO_DESTINATION_DEVICE_ID = "_destDevId";

    public static final String KEY_ITEM_NAME = "_itemName";
    public static final String KEY_ITEM_PATH = "_itemPath";
    public static final String KEY_ITEM_RELATIVE_PATH = "_itemRelPath";
    public static final String KEY_ITEM_LAST_MODIFIED = "_itemLmd";
    public static final String KEY_ITEM_SIZE = "_itemSize";
    public static final String KEY_ITEM_IS_FOLDER = "_itemIsFolder";

    /**
     * Null until Open runs. IsBackupItemExists catches the resulting NullPointerException and
     * returns false, but the write and delete methods would throw it.
     */
    private SQLiteDatabase database;
    
    public BackupDBReader(Context context)
	{
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setWriteAheadLoggingEnabled(true);
    }
	
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	CreateTableItems(db);

    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db);
        // onConfigure runs each time a connection opens, before onCreate or onUpgrade, so WAL is
        // also requested here in addition to the constructor call.
        db.enableWriteAheadLogging();
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Visits every version after oldVersion up to newVersion, so going from 1 to 3 runs case 2
    	// and then case 3; no case changes the schema.
    	for (int version = oldVersion + 1; version <= newVersion; version++)
    	{
    		switch (version)
    		{
    			case 2:
    				break;
    		}
    	}

    }

    @Override
    public void Open()
    {
    	// On first use this creates the file and calls onCreate; the same writable instance also
    	// serves the queries.
    	database = getWritableDatabase();
    }

	@Override
	public boolean Close()
	{
		// The field is not cleared after close, so a second Close also returns true.
		if (database != null)
		{
			database.close();
			return true;
		}
		else
			return false;
	}

	@Override
	public void WriteBackupItem(BackupTaskBaseInfo task, FSItem item)
	{
		ContentValues values = new ContentValues();
        values.put(KEY_BACKUP_INFO_TASK_ID, task.getTaskId());
        values.put(KEY_BACKUP_INFO_DESTINATION_DEVICE_ID, task.getDestinationDeviceId());
        values.put(KEY_BACKUP_INFO_SOURCE_DEVICE_ID, task.getSourceDeviceId());

        values.put(KEY_ITEM_NAME, item.getName());
        values.put(KEY_ITEM_PATH, item.getPath());
        values.put(KEY_ITEM_RELATIVE_PATH, item.getRelPathWithFilename());
        values.put(KEY_ITEM_LAST_MODIFIED, item.getLastModDate());
        values.put(KEY_ITEM_SIZE, item.getSize());
        // Stored as 1 or 0 so it matches the "1" and "0" strings that IsBackupItemExists binds for
        // the folder flag.
        values.put(KEY_ITEM_IS_FOLDER, item.isFolder() ? 1 : 0);

        // insert returns -1 instead of throwing, and the failure is only logged, so the caller
        // gets no signal.
        long result = database.insert(TABLE_ITEMS, null, values);
        if (result == -1)
        {
        	Log.e("!!!!!!!!!!!", "WriteBackupItem. Cannot insert into database;");
        }
	}
	
	@Override
	public boolean IsBackupItemExists(BackupTaskBaseInfo task, FSItem item)
	{
		boolean result = false;
		
		try
		{
			// All eight values must be equal for a match; the item name is not compared. The
			// values are bound as strings, and SQLite converts them to INTEGER for the numeric
			// columns, so size "1024" matches a stored 1024.
			String selectQuery = "SELECT * FROM " + TABLE_ITEMS + " WHERE " +
					KEY_BACKUP_INFO_TASK_ID + "=?  AND " +
					KEY_BACKUP_INFO_DESTINATION_DEVICE_ID + "=?  AND " +
					KEY_BACKUP_INFO_SOURCE_DEVICE_ID + "=?  AND " +
					KEY_ITEM_PATH + "=?  AND "+
					KEY_ITEM_RELATIVE_PATH + "=? AND " +
					KEY_ITEM_LAST_MODIFIED + "=? AND " +
					KEY_ITEM_SIZE + "=? AND " +
					KEY_ITEM_IS_FOLDER + "=?";
	
	        Cursor cursor = database.rawQuery(selectQuery, new String[] {
	        		task.getTaskId(),
	        		task.getDestinationDeviceId(),
	        		task.getSourceDeviceId(),
	        		item.getPath(),
	        		item.getRelPathWithFilename(),
	        		String.valueOf(item.getLastModDate()),
	        		String.valueOf(item.getSize()),
	        		item.isFolder() ? "1" : "0"
	        		} 
	        );
	        
	        // Any number of matching rows gives true, so rows written more than once still count
	        // as one item.
	        result = cursor.getCount() > 0;
	        cursor.close();
	        
	        Log.v("!!!!!!!!!!", "exists: "+result);
		}
		catch (Exception ex)
		{
			// Any failure, such as an unopened database, leaves result false, so the item is
			// reported as not present.
			ex.printStackTrace();
		}
        
        return result;
	}
	
	@Override
	public void ClearItemsForTask(BackupTaskBaseInfo task)
	{
		// Matches only the task id and the two device ids, so every item row of that task and
		// device pair is removed.
		database.delete(TABLE_ITEMS, KEY_BACKUP_INFO_TASK_ID + "= ? AND " + KEY_BACKUP_INFO_DESTINATION_DEVICE_ID+ "= ? AND " + KEY_BACKUP_INFO_SOURCE_DEVICE_ID + "= ?", new String[] {task.getTaskId(), task.getDestinationDeviceId(), task.getSourceDeviceId()});
	}
	
    private void CreateTableItems(SQLiteDatabase db)
    {
    	Log.v("BackupDBReader", "CreateTableItems");
    	
		// The table has no unique constraint, so repeated WriteBackupItem calls for one item add
		// duplicate rows.
		String CREATE_ITEMS_TABLE = "CREATE TABLE " + TABLE_ITEMS +
		"("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_BACKUP_INFO_TASK_ID + " TEXT, "
			+ KEY_BACKUP_INFO_DESTINATION_DEVICE_ID + " TEXT, "
			+ KEY_BACKUP_INFO_SOURCE_DEVICE_ID + " TEXT, "
			+ KEY_ITEM_NAME + " TEXT, "
			+ KEY_ITEM_PATH + " TEXT, "
			+ KEY_ITEM_RELATIVE_PATH + " TEXT, "
			+ KEY_ITEM_LAST_MODIFIED + " INTEGER, "
			+ KEY_ITEM_SIZE + " INTEGER, "
			+ KEY_ITEM_IS_FOLDER + " INTEGER DEFAULT 0"
		+ ")";
		
		db.execSQL(CREATE_ITEMS_TABLE);
	}

	/**
	 * Reads through the db argument rather than the field. It prints each row as "column: value"
	 * lines with a blank line between rows. The table name is put into the SQL as is.
	 */
	public synchronized String getTableAsString(SQLiteDatabase db, String tableName)
	{
		Log.d("!!!", "getTableAsString called");
		String tableString = String.format("Table %s:\n", tableName);
		Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
		// An empty table returns only the "Table name:" header line.
		if (allRows.moveToFirst())
		{
			String[] columnNames = allRows.getColumnNames();
			do
			{
				for (String name: columnNames)
				{
					tableString += String.format("%s: %s\n", name, allRows.getString(allRows.getColumnIndex(name)));
				}
				tableString += "\n";

			} while (allRows.moveToNext());
		}
		allRows.close();
		return tableString;
	}

}
