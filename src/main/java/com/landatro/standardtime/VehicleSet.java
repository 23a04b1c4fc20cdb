/*
 * Maps rows of the vehicles table to and from the public fields of one instance. Lookups fill the
 * fields through recordToObject, and writes build ContentValues from them through objectToRecord,
 * storing dates as total-seconds strings and the active flag as "1" or "0". Most methods that open
 * the database close it before returning, while queryModifiedAfter hands back an open cursor. The
 * create and upgrade hooks are empty, so queries here rely on the vehicles table already existing
 * in the database named by UpdateDbSet. Static helpers build a fresh instance for renames, name
 * lookups and guid replacement.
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

public class VehicleSet extends SQLiteOpenHelper  {

	private static final String TABLENAME = "vehicles";
	
	private static final String COL_CREATED = "created"; 
	private static final String COL_MODIFIED = "modified";
	private static final String COL_NAME = "name";
	private static final String COL_ACTIVE = "active";
	public static final String KEY_GUID = "guid";

	/**
	 * Null or empty means no row is loaded; updateRecord writes nothing in that state.
	 */
	public String sGuid;

	public Date Created = new Date();
	public Date Modified = new Date();
	public String sName = "";
	public boolean bActive = true;

	/**
	 * The application context is taken from Globals.Context, so it must be set before any instance
	 * is created, including those built inside the static helpers.
	 */
	public VehicleSet() {
	    super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	@Override
    public void onCreate(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Reads columns by name from the cursor's current row, so the caller must position the cursor
     * first. A null cursor leaves every field unchanged.
     */
    protected void recordToObject(Cursor c){

    	if (c != null) {

    		// copy column values to fields

    	    sGuid = Globals.getCursorString(c, KEY_GUID);
    	    Created = Globals.SecondsToDate(Globals.getCursorString(c, COL_CREATED));
    	    Modified = Globals.SecondsToDate(Globals.getCursorString(c, COL_MODIFIED));
    	    sName = Globals.getCursorString(c, COL_NAME);
    	    bActive = Globals.StringToBool(Globals.getCursorString(c, COL_ACTIVE));

    	}
    	
    }

	/**
	 * A random UUID guid is added only for a new record. Otherwise the guid column is left out, so
	 * an update never changes the key, while created is rewritten on each update.
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {

        // Put values in content value fields for database read/write

		ContentValues values = new ContentValues();

		if (bNewRecord) values.put(KEY_GUID, UUID.randomUUID().toString());

		values.put(COL_CREATED, Globals.GetTotalSecondsAsString(Created));
		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(Modified));
		values.put(COL_NAME, sName);
		values.put(COL_ACTIVE, bActive ? "1" : "0");

		return values;
	}


	public String newRecord(String sNewName, String sNewId, Date NewModified) {

		SQLiteDatabase db = this.getWritableDatabase();

		// With no id given, objectToRecord generates a UUID. With an id given, objectToRecord
		// omits the guid and the check below puts the supplied id in instead.
		boolean bNewRecord = sNewId == null || sNewId.length() == 0;

		// Created is not set here; it keeps the time this instance was constructed or the value
		// from an earlier load.
		Modified = NewModified;
		sName = sNewName;
		bActive = true;
		
		ContentValues values = objectToRecord(bNewRecord);
		
		if (sNewId != null && sNewId.length() > 0) values.put(KEY_GUID, sNewId);
		// This local shadows the field, so the instance's sGuid is not set by an insert. The guid
		// returned is empty when the insert fails.
		String sGuid = values.getAsString(KEY_GUID);
		
		// insertOrThrow is used so that a failed insert reaches the catch and the caller gets an
		// empty guid.
		try {db.insertOrThrow(TABLENAME, null, values); } 
        catch (SQLException e) { Globals.DatabaseErrorAlert(e);  sGuid = "";}
		
		db.close();
		
		return sGuid;
		
	}
	

	public boolean getRecord(String sFindGuid){

		boolean bRecordExists = false;
		if (sFindGuid != null && sFindGuid.length() != 0) {

			SQLiteDatabase db = this.getReadableDatabase();

			Cursor c = db.query(TABLENAME, new String[] { "*" }, KEY_GUID + "=?", new String[] { sFindGuid }, null, null, null, null);

			// Clearing sGuid before the lookup makes a missing row leave it empty and the result
			// false. The other fields keep their earlier values.
			sGuid = "";

		    if (c != null && c.moveToFirst()) recordToObject(c);

		    // close connections before exiting

		    if (c != null) c.close();
		        
		    db.close();
	     
		    if (sGuid != null && sGuid.length() > 0) bRecordExists = true;
			
		}
		
		return bRecordExists;
		
	}

    public boolean getRecordByName(String sName) {

        boolean bExists = false;
        if (sName != null && sName.length() != 0) {

            SQLiteDatabase db = this.getReadableDatabase();

            // Name matching is exact. If several rows share the name, only the first row the query
            // returns is loaded. The parameter shadows the field, but recordToObject still sets
            // the field.
            Cursor c = db.query(TABLENAME, new String[]{"*"}, COL_NAME + "=?", new String[]{sName}, null, null, null, null);

            // set values to empty string values

            sGuid = "";

            // move to first record

            if (c != null && c.moveToFirst()) recordToObject(c);

            // close connections before exiting

            if (c != null) c.close();

            db.close();

            bExists = sGuid.length() > 0;

        }

        return bExists;

    }
	
	
	/**
	 * When no row matches, the returned name is whatever this.sName held before, which is "" on a
	 * fresh instance.
	 */
	public String getNameByGuid(String sGuid){

		String sName = "";
		
		if (sGuid != null && sGuid.length() != 0) {

			getRecord(sGuid);
			sName = this.sName;
			
		}
	
		return sName;
		
	}


	/**
	 * Sets the given column to the new guid in every row holding the old one, and stamps modified
	 * with now so queryModifiedAfter picks those rows up. Returns the number of rows changed, or 0
	 * when either guid is empty or the update throws.
	 */
	public static int replaceId(String sColumn, String sOldGuid, String sNewGuid){

		// used when updating all instances of old id with new id after creating new id
		
		int nReturn = 0;
		if (sOldGuid != null && sOldGuid.length() != 0 && sNewGuid != null && sNewGuid.length() != 0) {
			
	    	VehicleSet dbVehicle = new VehicleSet();
			SQLiteDatabase db = dbVehicle.getWritableDatabase();
			
			ContentValues values = new ContentValues();

			values.put(sColumn, sNewGuid);
			values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(new Date()));

			try { nReturn = db.update(TABLENAME, values, sColumn + " = ?", new String[] { sOldGuid }); }
	        catch (Exception e) { Globals.DatabaseErrorAlert(e); }

			db.close();
			
		}
		
		return nReturn;
		
	}


    /**
     * The caller owns the returned cursor and must close it; the database is left open for it. The
     * result is null when the query throws.
     */
    public Cursor queryModifiedAfter(Date ModDate){

        // Used for syncing

        Cursor c = null;

        try {

            SQLiteDatabase db = this.getReadableDatabase();

            String sDates = "", selectQuery = "";

            sDates += (sDates.length() > 0 ? " AND " : "") + COL_MODIFIED + " > '" + Globals.GetTotalSecondsAsString(ModDate) + "'";
            selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + sDates;

            c = db.rawQuery(selectQuery, null);

        }

        catch (Exception e) { Globals.DatabaseErrorAlert(e); }

        return c;

    }

	public static String getName (String sId) {
		
		String sReturn = "";
		if (sId != null && sId.length() != 0) {
			
			VehicleSet dbVehicle = new VehicleSet();
			dbVehicle.getNameByGuid(sId);
			sReturn = dbVehicle.sName;
			
		}
		
		return sReturn;
		
	}


    /**
     * If the guid matches no row, sGuid stays empty and updateRecord writes nothing. updateRecord
     * also stamps Modified itself, replacing the value set here.
     */
    static void Rename(String sGuid, String sNewName) {

        VehicleSet dbVehicle = new VehicleSet();
        dbVehicle.getRecord(sGuid);
        dbVehicle.sName = sNewName;
        dbVehicle.Modified = new Date();
        dbVehicle.updateRecord();

    }


	public int getRecordCount() {
	
		// Counts by loading every row into a cursor and reading getCount.
		String countQuery = "SELECT  * FROM " + TABLENAME;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(countQuery, null);
		
		int nCount = cursor.getCount();
		cursor.close();
		db.close();		
		
		return nCount;
		
	}	

	public List<RecordItem> getAllRecordListItems() {

	    // returns all items into a RecordItem list, used for spinners or lists
	    // inserts empty guid items at start of the list so user can remove picked item

        List<RecordItem> myList = new ArrayList<RecordItem>();

        // add "no vehicle" and "create new" items to start of list

        RecordItem sendItem = new RecordItem();

        sendItem.sGuid = "";
        sendItem.sText1 = Globals.Context.getString(R.string.no_vehicle);   // shows text description for empty item
        myList.add(sendItem);

        sendItem = new RecordItem();

        sendItem.sGuid = "";
        sendItem.sText1 = Globals.Context.getString(R.string.create_new_vehicle);
        myList.add(sendItem);


		String selectQuery = "SELECT " + KEY_GUID + ", " + COL_NAME + " FROM " + TABLENAME;
		selectQuery += " ORDER BY " + COL_NAME;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor c = null;
		try { c = db.rawQuery(selectQuery, null);} 
		catch (Exception e) {

			Globals.DatabaseErrorAlert(e);
			return myList;

		}
		
		// The edit entry and separator are added once, just before the first vehicle, so an empty
		// table yields only the two leading items. For example, three vehicles give 2 + 2 + 3 = 7
		// items.
		boolean bFirstRecord = false;
		
		if (c.moveToFirst()) do {

		    if (!bFirstRecord) {

		        bFirstRecord = true;

                sendItem = new RecordItem();

                sendItem.sGuid = "";
                sendItem.sText1 = Globals.Context.getString(R.string.edit_vehicle);
                myList.add(sendItem);

                sendItem = new RecordItem();

                sendItem.sGuid = "";
                sendItem.sText1 = "______________________";                     // separator line
                myList.add(sendItem);

            }

		    sendItem = new RecordItem();

			sendItem.sGuid = c.getString(0);
			sendItem.sText1 = c.getString(1);
			myList.add(sendItem);

		} while (c.moveToNext());
						
		if (c != null) c.close();

		db.close();		
		
        // return list of options

        return myList;
	
	}


	/**
	 * Returns the number of rows updated: 0 when no guid is loaded, and -1 when the update throws.
	 */
	public int updateRecord() {

		int nReturn = 0;
		if (sGuid != null && sGuid.length() != 0) {

            Modified = new Date();

			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = objectToRecord(false);
	
			try { nReturn = db.update(TABLENAME, values, KEY_GUID + " = ?", new String[] { sGuid }); }
	        catch (Exception e) { Globals.DatabaseErrorAlert(e);  nReturn = -1; }
			db.close();
			
		}

		return nReturn;
	
	}


	/**
	 * The parameter shadows the field, so the row deleted is the one named by the argument, not
	 * the loaded record.
	 */
	public void deleteRecord(String sGuid) {

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLENAME, KEY_GUID + " = ?", new String[] { sGuid });
		
		db.close();
		
	}


	public void deleteAllRecords() {

		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(TABLENAME, null, null);
		
		db.close();

	}


    /**
     * Values for created and modified come from this instance's fields, not the cursor row, so the
     * same row should be loaded with recordToObject first. Other columns are copied as raw
     * strings. Each kept column adds one entry to both lists, so the two lists stay aligned by
     * index.
     */
    public void GetSyncValues (Cursor c, SoapObject soapColumns, SoapObject soapValues) {

        int nColumns = c.getColumnCount();

        for(int i=0; i < nColumns; i++){

            String sColumn = c.getColumnName(i);
            String sValue = c.getString(i);

            if (sColumn.equals("created")) sValue = Globals.DateTimeSQLFormat(Created);
            if (sColumn.equals("modified")) sValue = Globals.DateTimeSQLFormat(Modified);

            // active is not sent in sync

            if (!sColumn.equals("active")) {

                soapColumns.addProperty("string", sColumn);
                soapValues.addProperty("string", sValue);

            }

        }

    }

}
