package com.landatro.standardtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps one name/value pair in sName/sValue, mirroring a row of the appsettings table. Each lookup
 * or write overwrites these fields, so one instance holds only the last pair it touched.
 */
public class SettingsSet extends SQLiteOpenHelper {
    
	// Table name
    private static final String TABLENAME = "appsettings";
    
	// Column names
    private static final String COL_NAME = "name";
    private static final String COL_VALUE = "value";
    
    // Variables
    public String sName = "";
    public String sValue ="";
    
   public SettingsSet() {
        // The context comes from Globals.Context, so that must be set before any SettingsSet is
        // built. Otherwise this throws.
        super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overridden so opening a database with a higher stored version does not throw, which the
     * default SQLiteOpenHelper downgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }	
    
    protected void recordToObject(Cursor cursor) {
		// Translate a database record into a local object
		if (cursor != null) {
	    	sName = Globals.getCursorString(cursor, COL_NAME);
	    	sValue = Globals.getCursorString(cursor, COL_VALUE);
		}
	}
	
	protected ContentValues objectToRecord() {
		// Translate a local object into a database record
		ContentValues values = new ContentValues();
		values.put(COL_NAME, sName);
		values.put(COL_VALUE, sValue);
		return values;
	}
	
	public void newRecord(String sNewName, String sNewValue) {
		// Create a new record
	    SQLiteDatabase db = this.getWritableDatabase();

	    // Set the field values in the object
	    sName = sNewName;
	    sValue = sNewValue;

	    // Create and populate the values to be inserted into the database
	    ContentValues values = objectToRecord();

	    // Insert the record in to the database
	    try {
			// insertOrThrow turns a failed insert into an exception for the alert, rather than a
			// quiet -1 row id.
			db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException e) {
			Globals.DatabaseErrorAlert(e);
		}
	    
	    // Close the database
	    db.close();
	}	
	
 	/**
 	 * The parameter hides the field. On a match the fields are filled from the row and true is
 	 * returned. With no match, or on an error, false is returned and the fields are left as they
 	 * were.
 	 */
 	public boolean getRecord(String sName) {
		// Read a record from the database based on its name

 		try {
 			SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.query(TABLENAME, new String[] {"*"}, COL_NAME + "=?",
		            new String[] { sName }, null, null, null, null);
	    
	    	if (cursor != null && cursor.moveToFirst()) {
	    		recordToObject(cursor);
	    		cursor.close();
	    		db.close();
	    		return true;
	    	} else {
	    		// No record has been found
	    		if (cursor != null) {
		        	cursor.close();
	    		}
	        	db.close();
	    	}
 		} catch (Exception e) {
 			Globals.DatabaseErrorAlert(e);
 		}
    	return false;
	}
 	
 	public String getValueByName(String sName) {
 		if (sName == null || sName.length() == 0) return "";
 		// Cleared first because getRecord leaves sValue untouched when no row matches. Without
 		// this an unknown name would return the previous lookup's value.
 		sValue = "";
 		getRecord(sName);
 		return sValue;
 	}	

 	public void setValueByName(String sName, String sNewValue) {
 		if (sName == null || sName.length() == 0) return;
 		if (getRecord(sName)) {
 			// Record exists
 			sValue = sNewValue;
 			// updateRecord matches on the field sName, which getRecord just set from the stored
 			// row. This is why the lookup must come first.
 			updateRecord();
 		} else {
 			// Record doesn't exist
 			newRecord(sName, sNewValue);
 		}
 	}	
 	
	public int getRecordCount() {
		// Get the number of records 
	    String countQuery = "SELECT  * FROM " + TABLENAME;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int nRecords = cursor.getCount();
	    cursor.close();
	    db.close();
	    return nRecords;
	}
 		
	/**
	 * Returns the number of rows changed: 0 when no name is held and -1 when the update threw.
	 */
	public int updateRecord() {
		if (sName == null || sName.length() == 0) return 0;

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = objectToRecord();
		int nRetVal;
		
		// updating row
		try {
			nRetVal = db.update(TABLENAME, values, COL_NAME + " = ?",
					new String[] { sName });
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
			nRetVal = -1;
		}
		db.close();
		return nRetVal;
	}

	public void deleteRecord(String sName) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLENAME, COL_NAME + " = ?",
				new String[] { sName });
		db.close();
	}

    
}
