/*
 * Stores categories in the categories table of the app database, opened with UpdateDbSet's name
 * and version; the create and upgrade callbacks here do nothing. An instance acts as a one-record
 * buffer: getRecord and getRecordByName load a row into the public fields through recordToObject,
 * and newRecord and updateRecord write the fields back through objectToRecord. Static helpers
 * build a fresh instance for one-off lookups, renames and id replacements. Most methods open the
 * database and close it before returning, but queryModifiedAfter hands back an open cursor. Dates
 * are stored as total-seconds strings through Globals.
 */
package com.landatro.standardtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.ksoap2.serialization.SoapObject;

public class CategorySet extends SQLiteOpenHelper {

	// Database table
	private static final String TABLENAME = "categories";
	
	// Fields
	public static final String KEY_GUID = "guid";
	/**
	 * Both dates default to construction time until a record is loaded.
	 */
	public Date Created  = new Date();
	public static final String COL_CREATED = "created";
	public Date Modified = new Date();
	public static final String COL_MODIFIED = "modified";
	public String sName = "";
	public static final String COL_NAME = "name";
	public boolean bActive = true;
	public static final String COL_ACTIVE = "active";
	
	/**
	 * Set to "" before each lookup, so an empty value after a lookup means no row was found.
	 */
	public String sGuid;
	
	// constructor
	public CategorySet(){
		// Uses the application context of whatever Globals.Context holds, so Globals.Context must
		// be set before any CategorySet is built.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	protected void recordToObject( Cursor cursor ) {
		// A null cursor leaves all fields unchanged.
		if ( cursor != null ) {
			sGuid = Globals.getCursorString( cursor, KEY_GUID );
	        Created = Globals.SecondsToDate(Globals.getCursorString( cursor, COL_CREATED ));
	        Modified = Globals.SecondsToDate(Globals.getCursorString( cursor, COL_MODIFIED ));
	        sName = Globals.getCursorString( cursor, COL_NAME );
	        bActive = Globals.StringToBool(Globals.getCursorString( cursor, COL_ACTIVE ));
		}
	}
	
	protected ContentValues objectToRecord( boolean bNewRecord ) {	// pass in true if we are saving a new record, otherwise this will overwrite the Guid
		ContentValues values = new ContentValues();
		if ( bNewRecord ) {     // only set a new guid for the basic save command, on special save items use the existing guid
			values.put(KEY_GUID, UUID.randomUUID().toString());
		}
	    values.put(COL_CREATED, Globals.GetTotalSecondsAsString( Created ));
	    values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString( Modified ));
	    values.put(COL_NAME, sName);
	    // Active is stored as "1" or "0" and read back through StringToBool.
	    values.put(COL_ACTIVE, bActive ? "1" : "0");
		return values;
	}
	
	/**
	 * Inserts an active category with the given name and modified date. Created keeps the current
	 * field value, which is construction time unless a record was loaded. A non-empty sNewGuid is
	 * used as the row's guid; otherwise a random UUID is used. Returns the guid, or "" when the
	 * insert throws SQLException.
	 */
	public String newRecord( String sNewName, String sNewGuid, Date NewModified ) {
		boolean bNewGuid = true;
		// Insert a new record in category table
        SQLiteDatabase db = this.getWritableDatabase();
        Modified = NewModified;
        sName = sNewName;
        bActive = true;
        if ( sNewGuid != null && sNewGuid.length() != 0 ) {
			bNewGuid = false;
        }
		ContentValues values = objectToRecord( bNewGuid );
        if ( sNewGuid != null && sNewGuid.length() > 0) {
            values.put(KEY_GUID, sNewGuid);
        }       
        // This local hides the field, so the instance's sGuid is left unchanged by the insert.
        String sGuid = values.getAsString(KEY_GUID);
		try {
            db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException e ) {
			Globals.DatabaseErrorAlert(e);
			sGuid = "";
		}
		db.close();
		return sGuid;
	}
	
	public boolean getRecord( String sFindGuid ) {
		// Null or empty input returns false without touching the fields.
		if ( sFindGuid == null || sFindGuid.length() == 0 ) {
			return false;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLENAME, new String[] { "*" }, KEY_GUID + "=?",
		        new String[] { sFindGuid }, null, null, null, null);
		// Only get column values if result moved to valid record.
		sGuid = ""; // if record is found this will get overwritten
		if (cursor != null && cursor.moveToFirst() ) {
			recordToObject(cursor);
		}
        if (cursor != null)
            cursor.close();
        db.close();
        // True only when a row was found and its guid is non-empty.
        return ( sGuid != null && sGuid.length() > 0 );
	}
		
	public boolean getRecordByName( String sName ) {
		if ( sName == null || sName.length() == 0 ) {
			return false;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		// COLLATE NOCASE makes the name match ignore case. When several rows match, the first row
		// the cursor returns is loaded.
		Cursor cursor = db.query(TABLENAME, new String[] { "*" }, COL_NAME + "=? COLLATE NOCASE",
		        new String[] { sName }, null, null, null, null);
		// Only get column values if result moved to valid record.
		sGuid = ""; // if record is found this will get overwritten
		if (cursor != null && cursor.moveToFirst() ) {
			recordToObject(cursor);
		}
        if (cursor != null)
            cursor.close();
        db.close();
        return ( sGuid.length() > 0 );
	}
	
	public String getGuidByName( String sName ) {
		// When sName is null or empty, getRecordByName returns before clearing sGuid, so this
		// returns whatever guid the instance already held.
		getRecordByName( sName );
		return sGuid;
	}
	
    /**
     * Sets sColumn to sNewGuid on every row where it equals sOldGuid, and stamps modified with the
     * current time. Returns the changed row count, or 0 when either guid is null or empty or the
     * update throws. sColumn is concatenated into the SQL, so it must be a column name of this
     * table.
     */
    public static int replaceId(String sColumn, String sOldGuid, String sNewGuid)  {
    	int rowCount = 0;

    	if ( sOldGuid == null || sOldGuid.length() == 0 || sNewGuid == null || sNewGuid.length() == 0) {
    		return rowCount;
    	}
        CategorySet categorySet = new CategorySet();
        SQLiteDatabase db = categorySet.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(sColumn, sNewGuid);
        Date TheDate = new Date();
        values.put(CategorySet.COL_MODIFIED, Globals.GetTotalSecondsAsString(TheDate));
		try {
            rowCount = db.update(CategorySet.TABLENAME, values, sColumn + " = ?", new String[] { sOldGuid });
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
		}
        db.close();
        return rowCount;
    }

    public void CheckCreateCategory(String sName ) {
    	// Creates a new active category only when no name matches, ignoring case.
    	boolean bExists = getRecordByName( sName );
    	if ( bExists == false ) {
    		newRecord(sName, "", new Date());
    	}
    }

    public String getNameByGuid( String sGuid ) {
    	String sName = "";
    	if ( sGuid == null || sGuid.length() == 0 ) {
    		return sName;
    	}
    	// When no row has this guid, getRecord leaves the fields as they were, so the name already
    	// in the instance is returned.
    	getRecord( sGuid );
    	sName = this.sName;
    	return sName;
    }
 
	/**
	 * Returns an open cursor over rows whose modified value is greater than ModDate's seconds
	 * string, or null if the query throws. The caller must close it.
	 */
	public Cursor queryModifiedAfter ( Date ModDate ) { 
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Specify criteria for column values using a WHERE clause
			String sDates = "";
			sDates += COL_MODIFIED + " > '" + Globals.GetTotalSecondsAsString(ModDate) + "'";
			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + sDates;
			cursor = db.rawQuery(selectQuery, null);
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
		}
	    return cursor;
	}
	
	public static String getName( String sId ) {
		String sName = "";
		if ( sId == null || sId.length() == 0 ) {
			return sName;
		}
        // A fresh instance starts with an empty name, so an unknown guid yields "".
        CategorySet categorySet = new CategorySet();
		categorySet.getNameByGuid(sId);
		sName = categorySet.sName;
		return sName;
	}
	public static String getId( String sName ) {
		String sGuid = "";
		if ( sName == null || sName.length() == 0 ) {
			return sGuid;
		}
        CategorySet categorySet = new CategorySet();
		// getRecordByName clears the fresh instance's null sGuid to "" before querying, so a name
		// with no match returns "".
		categorySet.getRecordByName(sName);
		sGuid = categorySet.sGuid;
		return sGuid;
	}
	
    static void Rename( String sGuid, String sNewName) {
        CategorySet categorySet = new CategorySet();
        // For a missing guid, sGuid stays "" or null, so updateRecord writes nothing and returns
        // 0.
        categorySet.getRecord( sGuid );
        categorySet.sName = sNewName;
        categorySet.Modified = new Date();
        categorySet.updateRecord();
    }

    public int getRecordCount() {
        // Counts the rows by fetching every one and reading the cursor's count.
        String countQuery = "SELECT  * FROM " + TABLENAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int nRecords = cursor.getCount();
        cursor.close();
        db.close();
        return nRecords;
    }

    /**
     * Special entries come first, and every one has an empty guid: "none" and "create new", then
     * an edit label and a separator only when the table has rows. After them comes one item per
     * category, sorted by name. For example, two categories give six items, and an empty table
     * gives two.
     */
    public List<RecordItem> getAllRecordListItems() {
        List<RecordItem> recordList = new ArrayList<RecordItem>();
        // Create special list items at beginning of list
		RecordItem noneItem = new RecordItem();
		noneItem.sGuid = "";
		noneItem.sText1 = Globals.Context.getString(R.string.none_object);
		recordList.add(noneItem);
		RecordItem createItem = new RecordItem();
		createItem.sGuid = "";
		createItem.sText1 = Globals.Context.getString(R.string.create_new_category);
		recordList.add(createItem);
        String selectQuery = "SELECT " + KEY_GUID + ", " + CategorySet.COL_NAME + " FROM " + CategorySet.TABLENAME + " ORDER BY " + CategorySet.COL_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
		try {
            cursor = db.rawQuery(selectQuery, null);
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
			return recordList;
		}
		boolean bFirstRecord = false;
        if (cursor.moveToFirst()) {
            do {
            	if ( bFirstRecord == false ) {
            		bFirstRecord = true;
            		// Before the first record, add the edit label and a separator line
			    	RecordItem editItem = new RecordItem();
			    	editItem.sGuid = "";
			    	editItem.sText1 = Globals.Context.getString(R.string.edit_category);
            		recordList.add(editItem);
            		RecordItem separatorItem = new RecordItem();
            		separatorItem.sGuid = "";
            		separatorItem.sText1 = "______________________";
            		recordList.add(separatorItem);
            	}
			    RecordItem item = new RecordItem();
			    item.sGuid = cursor.getString(0);
			    item.sText1 = cursor.getString(1);
                recordList.add(item);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        db.close();
        return recordList;
    }
    
    /**
     * Writes every field except the guid to the row matching sGuid, with Modified set to now.
     * Returns the number of rows updated, 0 when there is no guid, or -1 when the update throws.
     */
    public int updateRecord() {
    	int rowCount = 0;
        if ( sGuid == null || sGuid.length() == 0 )
                return rowCount;
        // updating row
        Modified = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = objectToRecord( false );
		try {
            rowCount = db.update(TABLENAME, values, KEY_GUID + " = ?",
                    new String[] { sGuid });
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
			rowCount = -1;
		}
		db.close();
		return rowCount;
    }
    
    public void deleteRecord(String sGuid) {
		// A guid that matches no row deletes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLENAME, KEY_GUID + " = ?",
		        new String[] { sGuid });
		db.close();
	}
 
	public void deleteAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLENAME, null, null);
		db.close();
	}

    /**
     * Adds each column of the cursor's current row to two parallel SOAP lists, one for names and
     * one for values. Created and modified are taken from this instance's fields in SQL datetime
     * format, not from the cursor, so the instance must hold the same row for the values to match.
     */
    public void GetSyncValues( Cursor cursor, SoapObject soapColumns, SoapObject soapValues ) {
        int nColumns = cursor.getColumnCount();
        for(int i=0; i<nColumns; i++) {
           String sColumn = cursor.getColumnName(i);
           String sValue  = cursor.getString(i);
           if ( sColumn.equals("created") ) {
        	   sValue = Globals.DateTimeSQLFormat(this.Created);
           }
           if ( sColumn.equals("modified") ) {
        	   sValue = Globals.DateTimeSQLFormat(this.Modified);
           }
           // The active column is not sent
           if ( sColumn.equals("active") == false ) {
	           soapColumns.addProperty("string", sColumn);
	           soapValues.addProperty("string", sValue);
           }
        }

    }

}
