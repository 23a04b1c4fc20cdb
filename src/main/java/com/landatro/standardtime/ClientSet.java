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

/**
 * Each instance is both an open helper on the "StandardTime" database at version 8 and a holder
 * for one client row, whose public fields the CRUD methods read and write. This helper creates and
 * migrates nothing, so the clients table has to exist by the time any method here runs.
 */
public class ClientSet extends SQLiteOpenHelper {
	private static	final String 	TABLENAME =  "clients";
	public	static	final String	KEY_GUID =   "guid";
	public	static	final String	COL_CREATED =   "created";
	public	static	final String	COL_MODIFIED =   "modified";
	public	static	final String	COL_NAME =   "name";
	public	static	final String	COL_ACTIVE =   "active";	

	public	String	sGuid;			
	public	Date	Created	= new Date();	
	public	Date	Modified = new Date();		
	public	String  sName =   "";	
	public	boolean bActive =   true;

  // Constructor
  public ClientSet() {
    // The application context keeps the helper from holding on to an activity.
    super(Globals.Context.getApplicationContext(), 
    		UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
  	}
  public void onCreate(SQLiteDatabase db) {
  	}   
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  	}
  /**
   * An empty override replaces SQLiteOpenHelper's default, which throws when the stored database
   * version is higher than 8.
   */
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  	}
  
  // *********************************************
  // CRUD (Create, Retrieve, Update, Delete) operations
  // *********************************************
  
	protected void recordToObject(Cursor cursor) {
		// A null cursor leaves every field as it was.
		if(cursor != null) {
	  		sGuid	 =   Globals.getCursorString(cursor, KEY_GUID);
	  		// Dates are stored as the text produced by GetTotalSecondsAsString, the same
	  		// conversion objectToRecord uses, and read back through SecondsToDate.
	  		Created	 =   Globals.SecondsToDate(Globals.getCursorString(cursor, COL_CREATED));
	  		Modified =   Globals.SecondsToDate(Globals.getCursorString(cursor, COL_MODIFIED));
			sName	 =   Globals.getCursorString(cursor, COL_NAME);
			bActive	 =   Globals.StringToBool(Globals.getCursorString(cursor,  COL_ACTIVE));
			}
		}

	/**
	 * Only a new record gets a GUID, so updateRecord never rewrites a row's key.
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {
		ContentValues values = new ContentValues();
		if(bNewRecord == true){
			// Create a new Guid
			values.put(KEY_GUID, 		UUID.randomUUID().toString()		); 	
			}
		values.put(COL_CREATED,  			Globals.GetTotalSecondsAsString(Created)		);
		values.put(COL_MODIFIED, 			Globals.GetTotalSecondsAsString(Modified)		);
		values.put(COL_NAME, 				sName				); 	
		values.put(COL_ACTIVE, 			bActive ? "1" : "0"	);
  		return(values);
		}
	
	/**
	 * Created keeps the time this object was constructed, Modified comes from the caller, and the
	 * row is always active. The returned GUID is the caller's when non-empty, otherwise a random
	 * UUID. It is returned even if the insert fails, because the SQLException is only reported.
	 */
	public String newRecord(String sNewName, String sNewGuid, Date NewModified) {
    	SQLiteDatabase db = this.getWritableDatabase();
		boolean bNewGuid = true;
		
		// Create our object
  		Modified =   NewModified;
  		sName =   sNewName;
  		bActive =   true;
		
		// Add our new record
  		if(sNewGuid != null  &&  sNewGuid.length() != 0)bNewGuid = false;
		ContentValues values = objectToRecord(bNewGuid);
		// Use Guid sent in, if provided
  		if(sNewGuid != null  &&  sNewGuid.length() > 0)
  			values.put(KEY_GUID, 		sNewGuid); 
		// Use Guid in values, in case it was generated
  		String sGuid =   values.getAsString(KEY_GUID);
  		try {
			db.insertOrThrow(TABLENAME, null, values);
			}
		catch(SQLException e) {
    		Globals.DatabaseErrorAlert(e);
    		sGuid =   "";
			}
  		db.close(); 
  		// Make sure to return Guid for use by caller, empty when the insert failed
  		return sGuid;
	}

	public boolean getRecord(String sFindGuid){
		boolean bRet = false;
		if(sFindGuid != null  &&  sFindGuid.length() != 0){
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.query(	TABLENAME, 
	    								new String[] { "*" }, 
				KEY_GUID + "=?",
				new String[] { sFindGuid }, null, null, null, null);
	    	// Clearing sGuid first makes an empty sGuid mean "not found". On a miss, the other
	    	// fields keep their earlier values.
	    	sGuid =   "";
	    	if (cursor != null)
	    	if (cursor.moveToFirst()) {
	    		recordToObject(cursor);
	    		}
	    	if (cursor != null)
	    		cursor.close();
	    	db.close();
			// return true if found one
			bRet = (sGuid != null  &&  sGuid.length() > 0);
			}
		return bRet;
		}

	public boolean getRecordByName(String sName){
		boolean bRet = false;
		if(sName != null  &&  sName.length() != 0){
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.query(TABLENAME, new String[] { "*" }, 
	    		COL_NAME + "=? COLLATE NOCASE",new String[] { sName }, null, null, null, null);
	    	sGuid =   "";
	    	if (cursor != null)
	    	if (cursor.moveToFirst()) {
	    		recordToObject(cursor);
	    		}
	    	if (cursor != null)
	    		cursor.close();
	    	db.close();
			// return true if found one
			bRet = (sGuid.length() > 0);
			}
		return bRet;
		}

	/**
	 * On a miss this returns whatever sName held before, which is "" for a fresh instance such as
	 * the one getName uses.
	 */
	public String getNameByGuid(String sGuid){
		String sRet =   "";
		if(sGuid != null  &&  sGuid.length() != 0){
			this.getRecord(sGuid);
			sRet =   sName;
			}
		return sRet;
		}
	
    // Replaces a foreign key with a new value in all records
	public static int replaceId(String sColumn, String sOldGuid, String sNewGuid) {
		int nRet =   0;
		if(sOldGuid != null  &&  sOldGuid.length() != 0)
		if(sNewGuid != null  &&  sNewGuid.length() != 0){
			ClientSet client = new ClientSet();
			SQLiteDatabase db = client.getWritableDatabase();
			// Perform the update
			ContentValues values = new ContentValues();
			values.put(     sColumn, 			sNewGuid) 	;  
			values.put(COL_MODIFIED, 	Globals.GetTotalSecondsAsString(new Date())	); 
			try {
				nRet = db.update(TABLENAME, values, 
			       sColumn + " = ?", new String[] { sOldGuid });
				}
			catch(Exception e) {
	    		Globals.DatabaseErrorAlert(e);
	    		}
			db.close(); 
			}
		return nRet;
		}
  	
  	// For sync processing
  	public Cursor queryModifiedAfter(Date modDate) {
  		Cursor cursor =   null;
  		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String sDates =   "";
			// Generate WHERE clause dynamically, including modified dates
			sDates +=   COL_MODIFIED + " > " + "'" + Globals.GetTotalSecondsAsString(modDate) + "'";
            // Execute the query
			String selectQuery = 	"SELECT * FROM " + TABLENAME + " WHERE " + sDates;
			cursor = db.rawQuery(selectQuery, null); 
			}
  		catch(Exception e){
	  		Globals.DatabaseErrorAlert(e);			
			}
  		return cursor;
		}     
	
    public static String getName(String sId) {
    	String sRet =   "";
    	if(sId != null  &&  sId.length() != 0)
    		sRet =   new ClientSet().getNameByGuid(sId);
    	return sRet;
		}
   	
    /**
     * Returns "" when no client has that name, because getRecordByName clears sGuid before
     * querying.
     */
    public static String getId(String sName) {
    	String sRet =   "";
    	if(sName != null  &&  sName.length() != 0){
    		ClientSet client =   new ClientSet();
    		client.getRecordByName(sName);
    		sRet =   client.sGuid;
    		}
    	return sRet;
		}
   	
   	/**
   	 * For an unknown or empty GUID nothing is written: sGuid stays empty or null, and updateRecord
   	 * skips it.
   	 */
   	static void Rename(String sGuid, String sNewName){
   		// Rename the given client
   		ClientSet client =   new ClientSet();
   		// Get client record to be updated
   		client.getRecord(sGuid);
   		// Change the name
   		client.sName =   sNewName;
   		// Make sure to update the modification date
   		client.Modified =   new Date();
   		// Update it in the database
   		client.updateRecord();
   		}
   
   public int getRecordCount() {
	   String countQuery = "SELECT  * FROM " + TABLENAME;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    // The count comes from reading every row of the table.
	    int nRecords =   cursor.getCount();
	    cursor.close();
	    db.close();
	    return nRecords;
	    }
   
   /**
    * The first two items are always "none" and "create new client". "Edit client" and a separator
    * are added only when at least one client exists, followed by the clients ordered by name.
    * Every pseudo-item has an empty GUID, which is how it differs from a real row.
    */
   public List<RecordItem> getAllRecordListItems() {
       List<RecordItem> records = new ArrayList<>();
       RecordItem recordItem;
       // Add any static items
       recordItem = new RecordItem();
       recordItem.sGuid =    "";  			// No Guid, as this is a pseudo-item
       recordItem.sText1 =   Globals.Context.getString(R.string.none_object);
       records.add(recordItem);
       // Add any static items
       recordItem = new RecordItem();
       recordItem.sGuid =    "";  			// No Guid, as this is a pseudo-item
       recordItem.sText1 =   Globals.Context.getString(R.string.create_new_client);
       records.add(recordItem);
       // Select All Query
       String selectQuery = "SELECT " + KEY_GUID + ", " + COL_NAME + 
    		   " FROM " + TABLENAME + " ORDER BY " + COL_NAME;
       // Get reference to writable DB
       SQLiteDatabase db = this.getWritableDatabase();
       Cursor cursor;
       try {
           cursor = db.rawQuery(selectQuery, null);
       	   }
       catch(Exception e){
	  		Globals.DatabaseErrorAlert(e);			
	  		return records;
	  		}
       // Loop through all records and add to list
       boolean bFirstRecord =   false;
       if (cursor.moveToFirst()) {
           do {
        	   if(!bFirstRecord){
        		   bFirstRecord =   true;
        		   // Add the edit item before the first record
        	       recordItem = new RecordItem();
        	       recordItem.sGuid =    "";  			// No Guid, as this is a pseudo-item
        	       recordItem.sText1 =   Globals.Context.getString(R.string.edit_client);
        	       records.add(recordItem);
        		   // Add divider line after special items
        	       recordItem = new RecordItem();
        	       recordItem.sGuid =    "";  			// No Guid, as this is a separator
        	       recordItem.sText1 =   "______________________";
        	       records.add(recordItem);
        		   }
      	       recordItem = new RecordItem();
      	       recordItem.sGuid  =   cursor.getString(0);
      	       recordItem.sText1 =   cursor.getString(1);
      	       records.add(recordItem);
           } while (cursor.moveToNext());
       }
       if (cursor != null)
    	   cursor.close();
       db.close();
       // Return list
       return records;
   }
   
   /**
    * Modified is always reset to now before writing. Returns the number of rows updated, 0 when
    * sGuid is empty, or -1 when the update throws.
    */
   public int updateRecord() {
	   int nRet =   0;
	   if(sGuid != null  &&  sGuid.length() != 0){
		   // Reset the modified date
		   Modified =   new Date();
			// Update the DB
			SQLiteDatabase db = this.getWritableDatabase();
			// updating row
			ContentValues values = objectToRecord(false);
			try {
			      nRet =   db.update(TABLENAME, values, 
			    		  KEY_GUID + " = ?",new String[] { sGuid	});
			  			}
			catch(Exception e) {
	    		Globals.DatabaseErrorAlert(e);			
				nRet =   -1;
	    		}
			db.close();
		    }
	   return nRet;
	   }
   
   public void deleteRecord(String sGuid) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(TABLENAME, KEY_GUID + " = ?",new String[] { sGuid	});
	    db.close();
	   }
   
   public void deleteAllRecords() {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(TABLENAME, null, null);
	    db.close();
		}

	// ***********************
	// Methods for SYNCing
	// ***********************

	public void GetSyncValues(Cursor cursor, SoapObject soapColumns, 
							  SoapObject soapValues) {
	    // Names and values are added to the two SoapObjects in the same order, so they pair up by
	    // index. The created and modified values come from this object's fields, not the cursor,
	    // so recordToObject must already have loaded this same row. "name" is sent as "company
	    // name", and "active" is not sent at all.
	    int nColumns =   cursor.getColumnCount();
	    for( int i = 0;  i < nColumns;  ++i ){
	        // Get column name
	    	String sColumn =   cursor.getColumnName(i);
	    	String sValue =    cursor.getString(i);
	    	// Change as needed for server sync
	    	if(sColumn.equals("created"))	sValue =   Globals.DateTimeSQLFormat(Created);	// Date format
	    	if(sColumn.equals(COL_MODIFIED))	sValue =   Globals.DateTimeSQLFormat(Modified);	// Date format
	    	if(sColumn.equals("name"))		sColumn =  "company name";		// Server column name
	    	// Skip some column types
	    	if(sColumn.equals(   "active"))			continue;
	    	soapColumns.addProperty("string", sColumn);
	    	soapValues.addProperty( "string",  sValue	);
			}	// for each column
		}
  }
