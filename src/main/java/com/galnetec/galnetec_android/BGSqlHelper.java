/*
 * Defines the schema of the local "events" table in the database "BGDB" and creates or rebuilds it
 * through the SQLiteOpenHelper lifecycle. The column-name constants are public so other classes
 * can use them. BGStartEvent uses the "sst" name as a preferences key for the session start time.
 * A version change discards all stored rows, because upgrade drops the table and recreates it.
 */
package com.galnetec.galnetec_android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BGSqlHelper extends SQLiteOpenHelper 
{
	//Table events
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_EVENT_TYPE = "eType";
    public static final String COLUMN_SESSION_START_TIME = "sst";
    public static final String COLUMN_DATA = "data";
    /**
     * The timestamp constant maps to the column named start_time, and COLUMN_END maps to end_time.
     */
    public static final String COLUMN_TIMESTAMP = "start_time";
    public static final String COLUMN_END = "end_time";
    public static final String COLUMN_SESSION_ID = "sId";
    public static final String COLUMN_UNIQUE_ID = "uId";
    public static final String COLUMN_MODEL_ID = "mId";
    public static final String COLUMN_MEM_DATA = "mData";
    public static final String COLUMN_TOUCH_DATA = "tData";
    public static final String COLUMN_SCREEN_NAME = "screen_name";
    
    public static final String TABLE_EVENTS = "events";
    
    // create statement for the events table
    public static final String CREATE_EVENTS_TABLE =
    		"create table "+ TABLE_EVENTS +"(" +
    				COLUMN_ID +" integer primary key autoincrement," +
    				COLUMN_NAME + " text," +
    				COLUMN_EVENT_TYPE + " text," +
    				COLUMN_TIMESTAMP + " text," +
    				COLUMN_SESSION_START_TIME + " text," +
    				COLUMN_END + " numeric," +
    				
    				COLUMN_SESSION_ID + " text," +
    				COLUMN_UNIQUE_ID + " text," +
    				COLUMN_DATA + " text," +
    				COLUMN_MODEL_ID + " text," +
    				COLUMN_MEM_DATA + " text," +
    				COLUMN_TOUCH_DATA + " text," +
    				COLUMN_SCREEN_NAME + " text" +
    				")";
    
    /**
     * Holds every table column except the autoincrement _id, in the same order as the create
     * statement.
     */
    public static final String[] EVENTS_COLUMNS = { COLUMN_NAME, COLUMN_EVENT_TYPE , COLUMN_TIMESTAMP, 
    	COLUMN_SESSION_START_TIME, COLUMN_END, COLUMN_SESSION_ID, COLUMN_UNIQUE_ID, 
    	 COLUMN_DATA, COLUMN_MODEL_ID, COLUMN_MEM_DATA, 
    		 COLUMN_TOUCH_DATA, COLUMN_SCREEN_NAME};

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * empties the events table.
     */
    public static final int DATABASE_VERSION = 5;    
    public static final String DATABASE_NAME = "BGDB";
    public static final String DROP_EVENTS_TABLE = "DROP table "+
    		BGSqlHelper.TABLE_EVENTS;
    
    public BGSqlHelper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
      // Called only when the database file does not exist yet, so a schema change needs a version
      // bump to reach existing installs.
      db.execSQL(CREATE_EVENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
    	// Rows are not migrated. Whatever oldVersion and newVersion are, an upgrade ends with an
    	// empty, freshly created table, for example when going from 4 to 5.
    	try
    	{
    	  db.execSQL(DROP_EVENTS_TABLE);
    	} catch(SQLException e){
    		// table may not exist yet
    	}
    	db.execSQL(CREATE_EVENTS_TABLE);
    }
}
