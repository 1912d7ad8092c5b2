/*
 * Creates and upgrades the local SQLite cache through Android's SQLiteOpenHelper, which calls
 * onCreate the first time the file is opened and onUpgrade when the version given to the
 * constructor is above the one stored in the file. onCreate builds the device and timer tables,
 * and onUpgrade adds four columns to the device table. Each method runs its statements in one
 * explicit transaction and marks it successful only after the last statement. When an exception
 * occurs, it is printed and endTransaction rolls every statement back, so no half-built schema is
 * left behind.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceProvider;

import static com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PTDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "SQLite Helper";
    private static final boolean D = true;

    /**
     * The caller chooses the schema version; a value above the file's current one makes the next
     * open run onUpgrade.
     */
    public PTDBHelper(Context context, int version) {
        super(context, DB_NAME, null, version);       
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	if( D ) Log.d(TAG, "Beagin execute onCreate");    	
    	try {
    	// devices table
    	db.beginTransaction();
    	// Only the MAC address is NOT NULL. Every other device column falls back to its default
    	// (name 'S-ExtPlug', flags and RSSI 0), and the PIN and image blobs fall back to null.
    	String sql = "CREATE TABLE " + TABLE_NAME + "(" +
    			//_ID, MacAddress, PROD_ID, NAME, NFC_OUTLET, TIMER_OUTLET, NFC_ENABLE, NFC_ACT, GROUND, PROTECTED
    			//RSSI, RSSI_LEVEL, PIN_ENABLE, PIN, IMAGE, READY
            	COLUMN_DEVICE_ID + " INTEGER PRIMARY KEY," +
                COLUMN_MAC_ADDRESS + " TEXT NOT NULL," + 
                COLUMN_DEV_PID + " INTEGER DEFAULT 1, " +
                COLUMN_DEV_NAME + " TEXT DEFAULT 'S-ExtPlug'," +
                COLUMN_DEV_NFC_OL_STATUS + " INTEGER DEFAULT 0," +
                COLUMN_DEV_TIMER_OL_STATUS + " INTEGER DEFAULT 0," +
                COLUMN_DEV_NFC_ENABLE + " INTEGER DEFAULT 0," + 		// default nfc disable
                COLUMN_DEV_NFC_ACT + " INTEGER DEFAULT 0," +
                COLUMN_DEV_GROUNDED + " INTEGER DEFAULT 0," + 			// default ungrounded
                COLUMN_DEV_PROTECTED + " INTEGER DEFAULT 0," +			// default unprotected
                COLUMN_DEV_RSSI + " INTEGER DEFAULT 0," +
                COLUMN_DEV_RSSI_LEVEL + " INTEGER DEFAULT 0," +
                COLUMN_DEV_PIN_ENABLE + " INTEGER DEFAULT 0," +
                COLUMN_DEV_PIN + " BLOB," +
                COLUMN_DEV_IMAGE + " BLOB," +
                COLUMN_DEV_READY + " INTEGER DEFAULT 0" +								// default unready
                ");";
    	
    	// timer table
    	//_ID, DEV_MAC_FRGNKEY, TIMER_INDEX, TIMER_NAME, TIMER_REPEAT, TIMER_START_TIME, TIMER_END_TIME, TIMER_ENABLE;    	
    	String tsql = "CREATE TABLE " + TABLE_TIMER + "(" +
    			COLUMN_TIMER_ID + " INTEGER PRIMARY KEY," +
    			COLUMN_DEVICE_MAP + " TEXT NOT NULL," +
    			COLUMN_TIMER_TAG + " INTEGER DEFAULT 0," +
    			COLUMN_TIMER_NAME + " TEXT," +
    			COLUMN_TIMER_REPEAT + " INTEGER DEFAULT 0," +
    			COLUMN_TIMER_START_TIME + " INTEGER DEFAULT 0," +
    			COLUMN_TIMER_END_TIME + " INTEGER DEFAULT 0," +
    			COLUMN_TIMER_ENABLE + " INTEGER DEFAULT 0" + 
    			");";
        	    	
        	// Both CREATE statements run before success is marked, so if the timer table fails,
        	// the device table is rolled back as well.
        	if( D ) Log.d(TAG, "SQL Creat string \"" + sql +  "\"");
            db.execSQL(sql);
            db.execSQL(tsql);        
            db.setTransactionSuccessful();
    	}catch (Exception ex) {
    		// The exception is swallowed, so the open goes on; because setTransactionSuccessful
    		// was never reached, the finally block rolls the transaction back.
    		ex.printStackTrace();
    	}finally {
    		db.endTransaction();
    	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                
    	// The same four columns are added whatever the old version is, so any jump, such as 1 to
    	// 2, runs this one migration. A file that already has these columns would fail at the
    	// first ALTER and roll back.
    	if( oldVersion < newVersion)	{
    		if( D ) Log.d(TAG, "Database Upgrade..."); 
    		try {
    			db.beginTransaction();
	    		// This statement is built first but executed last, after the three plain ALTERs.
	    		// SQLite accepts a NOT NULL column in ADD COLUMN only when it has a non-null
	    		// default, so created_dt carries one, and existing rows take that value.
	    		String sql = "ALTER TABLE " + TABLE_NAME + 
	    				" ADD COLUMN created_dt timestamp NOT NULL DEFAULT '2010-10-01' COLLATE NOCASE;";
	    		
	    		// reminder defaults to 0; type and memo have no default, so existing rows read
	    		// them as null.
	    		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN reminder integer DEFAULT 0");
	    		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN type VARCHAR");
	    		db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN memo VARCHAR");
	    		
	    		if( D ) Log.d(TAG, "SQL Upgrade string (" + sql + ")");
	    		
	    		db.execSQL(sql);
	    		
	    		db.setTransactionSuccessful();
	    		oldVersion++;
    		}catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		finally {
    			db.endTransaction();
    		}
    	}
    } 
}
