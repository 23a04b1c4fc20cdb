/*
 * Maps one row of the accounts SQLite table onto public fields and reads, inserts, updates and
 * deletes rows. recordToObject and objectToRecord convert between those fields and a Cursor or
 * ContentValues. newRecord, getRecord and updateRecord go through them, so a lookup overwrites the
 * instance's fields. Each method opens its own database handle and closes it before returning,
 * except queryModifiedAfter, which returns an open cursor. Static helpers build a fresh instance,
 * which requires Globals.Context to be set first.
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

public class AccountSet extends SQLiteOpenHelper {

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// Table Info: accounts
	// /////////////////////////////////////////////////////////////////////////////////////////////////
	
	// ===========================================================
	// Variables
	// ===========================================================
	public String sGuid;
	/**
	 * Both dates default to construction time; newRecord never sets Created, so a new row gets the
	 * moment this instance was built.
	 */
	public Date Created = new Date();
	public Date Modified = new Date();
	public String sName = "";
	public boolean bActive = true;
	/**
	 * getAllRecordListItems treats acttype 1 as a bank and any other value as an account, so the
	 * default 2 lands in the account list.
	 */
	public int nActType = 2;
	
	// ===========================================================
	// Table Name
	// ===========================================================
	private static final String TABLENAME = "accounts";
	
	// ===========================================================
	// Column Names
	// ===========================================================

	public static final String KEY_GUID = "guid";
	public static final String COL_CREATED = "created";
	public static final String COL_MODIFIED = "modified";
	public static final String COL_NAME = "name";
	public static final String COL_ACTIVE = "active";
	public static final String COL_ACTTYPE = "acttype";
	
	// ===========================================================
	// Constructor
	// ===========================================================

	public AccountSet() {
		// Dereferences Globals.Context, so it must be set (activities do this in onCreate) before
		// any AccountSet is built; the name and version come from UpdateDbSet.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	// ===========================================================
	// Overridden Methods
	// ===========================================================

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * The table is not created or migrated here; onCreate, onUpgrade and onDowngrade all leave the
	 * database unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Overriding this stops SQLiteOpenHelper's default, which throws when the stored version is
	 * newer than DATABASE_VERSION.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The cursor must already sit on a row; columns are read by name, and a null cursor leaves
	 * every field unchanged.
	 */
	protected void recordToObject(Cursor cursor) {
		if (cursor != null) {
			sGuid = Globals.getCursorString(cursor,KEY_GUID);
			Created = Globals.SecondsToDate(Globals.getCursorString(cursor,COL_CREATED));
			Modified = Globals.SecondsToDate(Globals.getCursorString(cursor,COL_MODIFIED));
			sName = Globals.getCursorString(cursor,COL_NAME);
			bActive = Globals.StringToBool(Globals.getCursorString(cursor,COL_ACTIVE));
			nActType = Globals.StringToInt(Globals.getCursorString(cursor,COL_ACTTYPE));
		}
	}
	
	/**
	 * With bNewRecord true a random UUID becomes the guid; with false the guid is omitted, so an
	 * update never rewrites the key. Flags and numbers are stored as text, e.g. bActive true as
	 * "1" and nActType 2 as "2".
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {
		ContentValues values = new ContentValues();
		if (bNewRecord)
			values.put(KEY_GUID, UUID.randomUUID().toString());
		values.put(COL_CREATED, Globals.GetTotalSecondsAsString(Created));
		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(Modified));
		values.put(COL_NAME, sName);
		values.put(COL_ACTIVE,bActive?"1":"0");
		values.put(COL_ACTTYPE,Integer.valueOf(nActType).toString());
		return values;
	}
	
	public String newRecord(String sNewName,String sNewGuid,Date NewModified,int nNewAcctType) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Init values
        Modified = NewModified;
        sName = sNewName;
        bActive = true;
        nActType = nNewAcctType;
		boolean bNewGuid;
		if (sNewGuid == null || sNewGuid.length() == 0)
			bNewGuid = true;
		else
			bNewGuid = false;
        // A null or empty sNewGuid makes objectToRecord generate a UUID; otherwise the supplied
        // guid overwrites the key, which can make the insert fail if it duplicates an existing
        // guid.
        ContentValues values = objectToRecord(bNewGuid);
        if (sNewGuid != null && sNewGuid.length() > 0)
        	values.put(KEY_GUID, sNewGuid);
        // The returned guid is the supplied one or the generated one, or empty when the insert
        // failed and an alert was shown.
        String sGuid = values.getAsString(KEY_GUID);
        try {
        	db.insertOrThrow(TABLENAME, null, values);
        } catch (SQLException e) {
        	Globals.DatabaseErrorAlert(e);
        	// The field sGuid is shadowed by this local and is not changed by newRecord.
        	sGuid = "";
        }
        db.close(); // Close database connection
        return sGuid;
	}

	
	public boolean getRecord(String sFindGuid) {
		boolean bResults;
    	if (sFindGuid != null && sFindGuid.length() != 0) {
    		SQLiteDatabase db = this.getReadableDatabase();
    		Cursor cursor = db.query(TABLENAME,new String[] { "*" }, KEY_GUID + "=?",
    				new String[] { sFindGuid }, null, null, null, null);
    		// Cleared before the query so a miss leaves it empty and the method returns false; on
    		// a match, only the first row is loaded.
    		sGuid = "";
    		if (cursor != null && cursor.moveToFirst() == true)
    			recordToObject(cursor);
    		if (cursor != null)
    			cursor.close();
    		db.close(); // Close database connection
            bResults = sGuid != null && sGuid.length() > 0;
    	}
    	else
    		bResults = false;
    	return bResults;
    }
    
    public boolean getRecordByName(String sName) {
		boolean bResults;
    	if (sName != null && sName.length() != 0) {
    		SQLiteDatabase db = this.getReadableDatabase();
    		// The name match ignores case, so "Cash" finds "cash"; with duplicate names, only the
    		// first row returned is loaded.
    		Cursor cursor = db.query(TABLENAME,new String[] { "*" }, COL_NAME + "=? COLLATE NOCASE",
    				new String[] { sName }, null, null, null, null);
    		sGuid = "";
    		if (cursor != null && cursor.moveToFirst() == true)
    			recordToObject(cursor);
    		if (cursor != null)
    			cursor.close();
    		db.close(); // Close database connection
            bResults = sGuid.length() > 0;
    	}
    	else
    		bResults = false;
    	return bResults;
    }
    
	/**
	 * Goes through getRecord, so every field of this instance is replaced by the found row.
	 */
	public String getNameByGuid(String sGuid) {
    	String sName;
    	if (sGuid != null && sGuid.length() != 0) {
    		getRecord(sGuid);
    		sName = this.sName;
    	}
    	else
    		sName = "";
    	return sName;
    }
    
    /**
     * Rewrites sColumn from sOldGuid to sNewGuid in every matching row and stamps modified with
     * now. It returns the number of rows changed, or 0 when either guid is empty or the update
     * throws. sColumn is concatenated into the WHERE clause, so it must be an actual column name.
     */
    public static int replaceId(String sColumn,String sOldGuid,String sNewGuid) {
    	int rowsUpdated = 0;
    	if (sOldGuid != null && sOldGuid.length() != 0) {
    		if (sNewGuid != null && sNewGuid.length() != 0) {
	    		AccountSet accountSet = new AccountSet();
		        SQLiteDatabase db = accountSet.getWritableDatabase();
		        ContentValues values = new ContentValues();
		        values.put(sColumn, sNewGuid);
		        values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(new Date()));
		        try {
		        	rowsUpdated = db.update(TABLENAME, values, sColumn+" = ?", new String[] { sOldGuid });
		        } catch (Exception e) {
		        	Globals.DatabaseErrorAlert(e);
		        }
		        db.close(); // Close database connection
    		}
    	}
    	return rowsUpdated;
    }

    /**
     * Selects rows whose modified text compares greater than ModDate's text form. The caller must
     * close the returned cursor, and gets null if the query throws.
     */
    public Cursor queryModifiedAfter(Date ModDate){
    	Cursor cursor = null;
        try {
        	SQLiteDatabase db = this.getReadableDatabase();
            String sDates = "";
            sDates += COL_MODIFIED + " > '"+Globals.GetTotalSecondsAsString(ModDate) + "'";   
            String selectQuery = "SELECT * FROM "+TABLENAME+" WHERE " + sDates;
            cursor = db.rawQuery(selectQuery, null);
        } catch (Exception e) {
        	Globals.DatabaseErrorAlert(e);
		}
        return cursor;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getName(String sId) {
    	// A null or empty id returns "" without touching the database.
    	String sName;
    	if (sId != null && sId.length() != 0) {
    		AccountSet accountSet = new AccountSet();
    		accountSet.getNameByGuid(sId);
    		sName = accountSet.sName;
    	}
    	else
    		sName = "";
    	return sName;
    }
    
    /**
     * Loads by guid, changes only the name and writes back; if no row is found, sGuid is empty or
     * null and updateRecord writes nothing.
     */
    static void Rename(String sGuid,String sNewName) {
    	AccountSet accountSet = new AccountSet();
    	accountSet.getRecord(sGuid);
    	accountSet.sName = sNewName;
    	accountSet.Modified = new Date();
    	accountSet.updateRecord();
    }
	
	public int getRecordCount() {
		// Counts by fetching every row and reading the cursor's size.
		String countQuery = "SELECT  * FROM " + TABLENAME;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int nRecords = cursor.getCount();
		cursor.close();
		db.close(); // Close database connection
		return nRecords;
	}

    /**
     * Builds a picker list: item 0 is "none" and item 1 is "create new". If any rows match, an
     * edit header and a separator line follow, then one item per account sorted by name. Fixed
     * items have empty guids. Example: two bank rows give 6 items, and no rows give 2.
     */
    public List<RecordItem> getAllRecordListItems(boolean bBank) {
        List<RecordItem> items = new ArrayList<RecordItem>();
        // Add items
        RecordItem item;
        item = new RecordItem();
        item.sGuid = "";
        item.sText1 = Globals.Context.getString(R.string.none_object);
        items.add(item);
        item = new RecordItem();
        item.sGuid = "";
        item.sText1 = Globals.Context.getString(bBank?R.string.create_new_bank:R.string.create_new_account);
        items.add(item);

        String selectQuery = "SELECT guid, name FROM " + TABLENAME;
        if (bBank)
        	selectQuery += " WHERE acttype = 1";
        else
        	selectQuery += " WHERE acttype <> 1";
        selectQuery += " ORDER BY "+COL_NAME;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        try {
        	cursor = db.rawQuery(selectQuery, null);
        } catch (Exception e) {
        	Globals.DatabaseErrorAlert(e);
        	return items;
		}
        // Ensures the header and separator are added once, before the first real row, and not at
        // all when the query returns no rows.
        boolean bFirstRecord = false;
		if (cursor.moveToFirst()) {
        	do {
        		if (bFirstRecord == false){
        			bFirstRecord = true;
            		RecordItem ActSep = new RecordItem();
                	ActSep.sGuid = "";
                	ActSep.sText1 = Globals.Context.getString(bBank?R.string.edit_bank:R.string.edit_account);
                    items.add(ActSep);
            		ActSep = new RecordItem();
                	ActSep.sGuid = "";
                	ActSep.sText1 = "______________________";
                    items.add(ActSep);
        		}
        		RecordItem rec = new RecordItem();
        		// Positions 0 and 1 match the SELECT guid, name column order.
        		rec.sGuid = cursor.getString(0);
        		rec.sText1 = cursor.getString(1);
                items.add(rec);
			} while (cursor.moveToNext());
		}
        if (cursor != null)
            cursor.close();
        db.close(); // Close database connection
        return items;
    }

    /**
     * Stamps Modified with now and writes every column except the guid. Returns rows changed, 0
     * when sGuid is empty, or -1 if the update throws.
     */
    public int updateRecord() {
    	int rowsUpdated = 0;
    	if (sGuid != null && sGuid.length() != 0) {
    		Modified = new Date();
	    	SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues values = objectToRecord(false);
	        try {
	        	rowsUpdated = db.update(TABLENAME, values, KEY_GUID+" = ?", new String[] { sGuid });
	        } catch (Exception e) {
	        	Globals.DatabaseErrorAlert(e);
	        	rowsUpdated = -1;
	        }
	        db.close();
    	}
        return rowsUpdated;
    }
    
    public void deleteRecord(String sGuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Unlike the update and insert methods, a database error here is not caught.
        db.delete(TABLENAME, KEY_GUID+" = ?", new String[] { sGuid });
        db.close();
    }

	// Delete All
	public void deleteAllRecords() {
        SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLENAME, null, null);
		db.close();
	}

	/**
	 * Adds each column of the cursor's current row to two parallel SOAP lists, one for names and
	 * one for values. created and modified come from this instance's fields, reformatted by
	 * DateTimeSQLFormat, so the same row should already be loaded with recordToObject. For guid,
	 * created, modified, name, active and acttype, 5 pairs are added because active is skipped.
	 */
	public void GetSyncValues(Cursor cursor,SoapObject soapColumns,SoapObject soapValues) {
		int nColumns = cursor.getColumnCount();
		for (int i = 0; i < nColumns;i++) {
			String sColumn = cursor.getColumnName(i);
			String sValue = cursor.getString(i);
			
			if (sColumn.equals(COL_CREATED))
				sValue = Globals.DateTimeSQLFormat(Created);
			if (sColumn.equals(COL_MODIFIED))
				sValue = Globals.DateTimeSQLFormat(Modified);
			if (sColumn.equals(COL_ACTIVE))
				continue;
			
			soapColumns.addProperty("string", sColumn);
			soapValues.addProperty("string", sValue);
		}
	}
}
