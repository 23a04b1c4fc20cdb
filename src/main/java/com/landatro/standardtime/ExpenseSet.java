/*
 * Stores expense records in the SQLite table "expenses", and each ExpenseSet instance serves both
 * as the database helper and as a buffer for one record in its public fields. getRecord and
 * recordToObject copy a row into those fields, and objectToRecord, newRecord and updateRecord
 * write them back. The same fields are reused when building list rows for the UI, CSV and IIF
 * export text and SOAP sync pairs. The export methods call recordToObject for every row they read,
 * so they overwrite whatever record the instance held before. GetSyncValues reads its date values
 * from those fields, so the same row must be loaded before it is called.
 */
package com.landatro.standardtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.ksoap2.serialization.SoapObject;

/**
 * Every column except guid is stored as text: dates as seconds, booleans as "1" or "0", numbers as
 * their string form. Queries and comparisons in this class work on that text.
 */
public class ExpenseSet extends SQLiteOpenHelper {

	/**
	 * Primary lookup key for a row; updates and deletes match on it, and objectToRecord only fills
	 * it for new rows.
	 */
	private static final String KEY_GUID				= "guid";
	/**
	 * Stored as text, so the range queries below compare these values as quoted strings.
	 */
	private static final String COL_CREATED				= "created";		// Seconds as text
	private static final String COL_MODIFIED			= "modified";		// Seconds as text
	private static final String COL_START				= "start";			// Seconds as text
	private static final String COL_STOP				= "stop";			// Seconds as text
	private static final String COL_NOTES				= "notes";			// Text
	/**
	 * Written as "1" or "0" by objectToRecord; the export queries test the exported flags against
	 * the literal '0'.
	 */
	private static final String COL_BILLABLE			= "billable";		// Text bool
	private static final String COL_BILLED				= "billed";			// Text bool
	private static final String COL_STEXPORTED			= "stexported";		// Text bool
	private static final String COL_QBEXPORTED			= "qbexported";		// Text bool
	private static final String COL_MILEAGERATE			= "mileagerate";	// Text double of mileage rate
	private static final String COL_AMOUNT				= "amount";			// Text double of amount
	private static final String COL_DISTANCE			= "distance";		//	Text Long
	private static final String COL_ODOBEGIN			= "odobegin";		// Text Long
	private static final String COL_ODOEND				= "odoend";			// Text Long
	private static final String COL_TEXT1				= "text1";			//	Text
	private static final String COL_TEXT2				= "text2";			//	Text
	private static final String COL_TEXT3				= "text3";			//	Text
	
	/**
	 * Every query in this class targets this one table.
	 */
	private static final String TABLENAME 				= "expenses";

	
	/**
	 * Empty or null means no record is loaded; getRecord and updateRecord both rely on that.
	 */
	public String sGuid;
	 
	//	Database record data
	public Date 	Created			= new Date();
	/**
	 * updateRecord replaces this with the current time before writing, and queryModifiedAfter
	 * selects rows on it.
	 */
	public Date 	Modified		= new Date();
	public Date 	Start			= new Date();
	/**
	 * Defaults to time zero while Start defaults to now, so a fresh object has a start and no
	 * stop.
	 */
	public Date 	Stop			= new Date(0);
	public String sNotes			= "";
	public String sUsername			= "";
	public String sUserId			= "";
	public String sClientId			= "";
	public String sProjectId		= "";
	public String sSubprojectId		= "";
	public String sCategoryId		= "";
	public String sProjectTaskId	= "";
	public String sBankId			= "";
	public String sAccountId		= "";
	public String sVehicleId		= "";
	/**
	 * New objects, and records made by the four-argument newRecord, start out billable.
	 */
	public boolean bBillable			= true;
	public boolean bBilled			= false;
	public boolean bSTexported		= false;
	public boolean bQBexported		= false;
	public double 	dAmount			= 0;
	public double 	dMileageRate	= 0;
	public long 	Distance		= 0;
	public long 	OdoBegin		= 0;
	public long 	OdoEnd			= 0;
	public String sText1			= "";
	public String sText2			= "";
	public String sText3			= "";
	
	/**
	 * Set by loadListAsync and filled from the main thread by FillListThread.onProgressUpdate; it
	 * stays null until loadListAsync runs.
	 */
	public RecordListAdapter adapter	= null;

	/**
	 * These column names are public, unlike the others, so callers can pass them to replaceId as
	 * the column to rewrite.
	 */
	public static final String COL_CLIENTID			= "clientid";		// GUID of Client
	public static final String COL_PROJECTID			= "projectid";		// GUID of Project
	public static final String COL_SUBPROJID			= "subprojectid";	// GUID of Subproject
	public static final String COL_CATEGORYID			= "categoryid";		// GUID of Category
	public static final String COL_PROJTASKID			= "projecttaskid";	// GUID of Project Task
	public static final String COL_BANKID				= "bankid";			// GUID of Bank
	public static final String COL_ACCOUNTID			= "accountid";		// GUID of Account
	public static final String COL_VEHICLEID			= "vehicleid";		// GUID of Vehicle
	public static final String COL_USERNAME			= "username";		// Text of User
	public static final String COL_USERID				= "userid";			// GUID of User

	/**
	 * Globals.Context must already be set, since the constructor takes the application context
	 * from it.
	 */
	public ExpenseSet() {
		// Name and version come from UpdateDbSet, so this helper opens the same database file that
		// class defines.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	/**
	 * All three lifecycle callbacks are empty, so opening the database through this helper never
	 * creates or changes the expenses table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
	/**
	 * Copies every column of the cursor's current row into the fields; the cursor must already be
	 * positioned on a row, and a null cursor leaves the fields unchanged.
	 */
	protected void recordToObject(Cursor cursor) {
		//	Set the values from a cursor record

		if (cursor != null) {
			// Columns are looked up by name, so this works with any select that returns these
			// columns, such as the "SELECT *" queries below.
			sGuid			= Globals.getCursorString(cursor, KEY_GUID);
			Created			= Globals.SecondsToDate(Globals.getCursorString(cursor, COL_CREATED));
			Modified		= Globals.SecondsToDate(Globals.getCursorString(cursor, COL_MODIFIED));
			Start			= Globals.SecondsToDate(Globals.getCursorString(cursor, COL_START));
			Stop			= Globals.SecondsToDate(Globals.getCursorString(cursor, COL_STOP));
			sNotes			= Globals.getCursorString(cursor, COL_NOTES);
			sUsername		= Globals.getCursorString(cursor, COL_USERNAME);
			sUserId			= Globals.getCursorString(cursor, COL_USERID);
			sClientId		= Globals.getCursorString(cursor, COL_CLIENTID);
			sProjectId		= Globals.getCursorString(cursor, COL_PROJECTID);
			sSubprojectId	= Globals.getCursorString(cursor, COL_SUBPROJID);
			sCategoryId		= Globals.getCursorString(cursor, COL_CATEGORYID);
			sProjectTaskId	= Globals.getCursorString(cursor, COL_PROJTASKID);
			sBankId			= Globals.getCursorString(cursor, COL_BANKID);
			sAccountId		= Globals.getCursorString(cursor, COL_ACCOUNTID);
			sVehicleId		= Globals.getCursorString(cursor, COL_VEHICLEID);
			// Booleans come back through StringToBool, the counterpart of the "1"/"0" text that
			// objectToRecord writes.
			bBillable		= Globals.StringToBool(Globals.getCursorString(cursor, COL_BILLABLE));
			bBilled			= Globals.StringToBool(Globals.getCursorString(cursor, COL_BILLED));
			bSTexported		= Globals.StringToBool(Globals.getCursorString(cursor, COL_STEXPORTED));
			bQBexported		= Globals.StringToBool(Globals.getCursorString(cursor, COL_QBEXPORTED));
			dMileageRate	= Globals.StringToDouble(Globals.getCursorString(cursor, COL_MILEAGERATE));
			dAmount			= Globals.StringToDouble(Globals.getCursorString(cursor, COL_AMOUNT));
			// Distance and the odometer values are parsed with StringToInt and stored in long
			// fields.
			Distance		= Globals.StringToInt(Globals.getCursorString(cursor, COL_DISTANCE));
			OdoBegin		= Globals.StringToInt(Globals.getCursorString(cursor, COL_ODOBEGIN));
			OdoEnd			= Globals.StringToInt(Globals.getCursorString(cursor, COL_ODOEND));
			sText1			= Globals.getCursorString(cursor, COL_TEXT1);
			sText2			= Globals.getCursorString(cursor, COL_TEXT2);
			sText3			= Globals.getCursorString(cursor, COL_TEXT3);

			//	Fall back to the app's user name when the record has none
			if ((sUsername == null) || (sUsername.length() == 0))
				sUsername = Globals.GetAppSetting("STUsername");
		}
	}
	/**
	 * Builds the column values for insert or update from the fields; a new record gets a random
	 * UUID as its guid, while an update leaves the guid out so the row keeps its key.
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {
		// Set the values for an insert or update from this object.
		// Pass in true if adding a new record, otherwise make updates.

		ContentValues values = new ContentValues();

		// Only when true is the guid added; callers read it back from the returned values to learn
		// the new key.
		if ( bNewRecord ) {
			values.put(KEY_GUID, UUID.randomUUID().toString());
		}

		// Dates go through GetTotalSecondsAsString, the inverse of the SecondsToDate calls in
		// recordToObject.
		values.put(COL_CREATED, 	Globals.GetTotalSecondsAsString(Created));
		values.put(COL_MODIFIED, 	Globals.GetTotalSecondsAsString(Modified));
		values.put(COL_START, 		Globals.GetTotalSecondsAsString(Start));
		values.put(COL_STOP, 		Globals.GetTotalSecondsAsString(Stop));
		values.put(COL_NOTES, 		sNotes);
		values.put(COL_USERNAME, 	sUsername);
		values.put(COL_USERID, 		sUserId);
		values.put(COL_CLIENTID, 	sClientId);
		values.put(COL_PROJECTID, 	sProjectId);
		values.put(COL_SUBPROJID, 	sSubprojectId);
		values.put(COL_CATEGORYID, 	sCategoryId);
		values.put(COL_PROJTASKID, 	sProjectTaskId);
		values.put(COL_BANKID, 	sBankId);
		values.put(COL_ACCOUNTID, 	sAccountId);
		values.put(COL_VEHICLEID, 	sVehicleId);
		// Written as "1"/"0" so that queryNotExportedToST and queryNotExportedToQB can match
		// unexported rows with = '0'.
		values.put(COL_BILLABLE, 	(bBillable ? "1" : "0"));
		values.put(COL_BILLED, 		(bBilled ? "1" : "0"));
		values.put(COL_STEXPORTED, 	(bSTexported ? "1" : "0"));
		values.put(COL_QBEXPORTED, 	(bQBexported ? "1" : "0"));
		// Double.toString is used here, while GetColumnText formats the same values for display.
		values.put(COL_MILEAGERATE, Double.toString(dMileageRate));
		values.put(COL_AMOUNT, 		Double.toString(dAmount));
		values.put(COL_DISTANCE, 	Long.valueOf(Distance).toString());
		values.put(COL_ODOBEGIN, 	Long.valueOf(OdoBegin).toString());
		values.put(COL_ODOEND, 		Long.valueOf(OdoEnd).toString());
		values.put(COL_TEXT1, 		sText1);
		values.put(COL_TEXT2, 		sText2);
		values.put(COL_TEXT3, 		sText3);

		return values;
	}
	
	/**
	 * Inserts a row holding only the given guid, so every other column starts empty; the field
	 * sGuid changes only if the insert succeeds.
	 */
	public String newRecord(String sNewGuid) {
		//	Inserts an empty record with the given guid

		SQLiteDatabase db = this.getWritableDatabase();

		// Only the key column is set; the rest of this object's fields are not written.
		ContentValues values = new ContentValues();
		values.put(KEY_GUID, sNewGuid);

		try {
			db.insertOrThrow(TABLENAME, null, values);
			// On failure sGuid is left as it was, yet the method still returns the guid that was
			// passed in.
			sGuid = sNewGuid;
		} catch (SQLException e) {
			Globals.DatabaseErrorAlert(e);
		}

		// The database is closed on both the success and the failure path.
		db.close();

		return sNewGuid;
	}
	/**
	 * Fills the fields with the given values plus defaults taken from app settings, inserts them
	 * as a new row, and returns the new guid, or "" if the insert fails.
	 */
	public String newRecord(String sNewNotes, double dNewAmount, long lNewDistance, String sCategoryName) {

		SQLiteDatabase db = this.getWritableDatabase();

		// These fields are set before objectToRecord runs, so the insert stores them.
		sNotes		 	= sNewNotes; 
		dAmount 		= dNewAmount; 
		Distance		= lNewDistance;
		
		// Re-locate a category if name sent
		CategorySet categorySet = new CategorySet();
		// A name lookup runs first; if no name was passed, the check further down replaces this
		// result with the last used category id.
		sCategoryId			= categorySet.getGuidByName(sCategoryName); 

		// Set other defaults
		bBillable	= true;

		//	In case distance already known set the amounts
		String sMileageRate 	= Globals.GetAppSetting("MileageRate");
		// An empty or missing setting leaves dMileageRate as it was on this object.
		if ((sMileageRate != null) && (sMileageRate.length() > 0))
			dMileageRate = Globals.StringToDouble(sMileageRate);
		
		// A rate of zero, whether parsed or left over, falls back to 0.565.
		if (dMileageRate == 0)
			dMileageRate = 0.565;
		
		// Known distance replaces the passed amount: for example, distance 10 at rate 0.565 gives
		// an amount of 5.65, whatever dNewAmount was.
		if ((lNewDistance > 0) && (dMileageRate > 0))
			dAmount = (lNewDistance * dMileageRate);

		// Client, project, bank, account and vehicle are copied from the last used values kept in
		// app settings.
		sClientId		= Globals.GetAppSetting("LastClientId");
		sProjectId		= Globals.GetAppSetting("LastProjectId");
		sBankId			= Globals.GetAppSetting("LastBankId");
		sAccountId		= Globals.GetAppSetting("LastAccountId");
		sVehicleId		= Globals.GetAppSetting("LastVehicleId");

		//	Don't pull default on a category if one was passed
		if ((sCategoryName == null) || (sCategoryName.length() == 0))
			sCategoryId = Globals.GetAppSetting("LastCategoryId");

		// Passing true makes objectToRecord generate the guid, which is read back on the next
		// line.
		ContentValues values = objectToRecord(true);
		// The guid exists only in the values map; the field sGuid is not updated by this method.
		String Guid = values.getAsString(KEY_GUID);

		try {
			db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException e) {
			Globals.DatabaseErrorAlert(e);
			// An empty return value tells the caller the insert failed; the alert has already been
			// shown.
			Guid = "";
		}

		db.close();

		return Guid;
	}

	/**
	 * Loads the row with the given guid into the fields and returns true if one was found; a null
	 * or empty guid returns false without touching the database.
	 */
	public boolean getRecord(String sFindGuid) {

		boolean bFound = false;
		Cursor cursor = null;

		// Returning early here means the fields keep their previous record.
		if ((sFindGuid == null) || (sFindGuid.length() == 0)) {
			return false;
		}

		SQLiteDatabase db = this.getReadableDatabase();

		// The guid is bound as a parameter, and at most the first matching row is used.
		cursor = db.query(TABLENAME, new String[] { "*" }, KEY_GUID + "=?", new String[] { 	sFindGuid }, null, null, null, null);

		// Cleared first so that "found" depends only on recordToObject setting a non-empty guid;
		// if no row matches, sGuid stays "" and the other fields keep their old values.
		sGuid = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				recordToObject(cursor);
			}
			cursor.close();
		}

		// A row whose guid column is empty also counts as not found.
		if ((sGuid != null) && (sGuid.length() > 0))
			bFound = true;

		return bFound;
	}

	/**
	 * Rewrites every expense whose sColumn equals sOldGuid to sNewGuid and returns the number of
	 * rows changed; 0 means empty input, no match or an error.
	 */
	public static int replaceId(String sColumn, String sOldGuid, String sNewGuid) {
		//	Replaces an id in the given column of all expense records

		int nReturn = 0;

		// Check for text
		if ((sOldGuid == null) || (sOldGuid.length() == 0))
			return 0;
		
		if ((sNewGuid == null) || (sNewGuid.length() == 0))
			return 0;
		
		// As a static method it makes its own helper instance to open the database.
		ExpenseSet set = new ExpenseSet();
        SQLiteDatabase db = set.getWritableDatabase();
        		
 		// Set the Modified date to now since updating
		Date Now = new Date();
    	 
		ContentValues values = new ContentValues();
		// sColumn is placed into the SQL as a column name, while both guids are bound as values.
		values.put(sColumn, sNewGuid);
		// Changed rows get a fresh modified time, so queryModifiedAfter with an earlier date will
		// return them.
		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(Now));
	
		try {
			// Only the where clause compares sColumn with the old guid; rows with any other value
			// in that column are untouched.
			nReturn = db.update(TABLENAME, values, sColumn + " = ?", new String[] { sOldGuid });
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
		}

		db.close();
		
		return nReturn;
	}
	
	/**
	 * Sums the amount text of rows whose start lies in the half-open range from StartDate's date
	 * to StopDate's date, optionally limited to one project; errors show an alert and return 0.
	 */
	public double queryTotalAmount(String sProjectId, Date StartDate, Date StopDate){
		//	Returns the sum of the amounts in the date range, optionally for one project

		double dTotal	= 0;

		try{
		    SQLiteDatabase db = this.getReadableDatabase();
	
			// Set the dates
			String sDates = "";
			
			// Both bounds pass through GetDateOnly and are compared as quoted text, the same way
			// as in queryByValues and the export flag methods.
			sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
			sDates += " AND ";
			sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";
			
			String sProject = "";
			// The project clause uses a "?" placeholder, so it is the only bound parameter and
			// takes index 1 below.
			if ((sProjectId != null) && (sProjectId.length() > 0)) {
				sProject += " AND ";
				sProject += COL_PROJECTID + " = ?";
			}
			
			String selectQuery = "SELECT SUM(" + COL_AMOUNT + ") FROM " + TABLENAME + " WHERE " +
					sDates + sProject;

			// A compiled statement is used so that simpleQueryForString can return the single SUM
			// value.
			SQLiteStatement st = db.compileStatement(selectQuery);
			if ((sProjectId != null) && (sProjectId.length() > 0))
				st.bindString(1, sProjectId);
			// SUM yields one value for the whole range; StringToDouble turns it into the total.
			String sTotal = st.simpleQueryForString();
			
			dTotal = Globals.StringToDouble(sTotal); 

			db.close();
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return dTotal;
	}
	
	/**
	 * Gets the same total as queryTotalAmount, formatted with FormatCurrency.
	 */
	public String queryTotalAmountAsText(String sProjectId, Date StartDate, Date StopDate){

		double dTotal	= queryTotalAmount(sProjectId, StartDate, StopDate);

		return Globals.FormatCurrency(dTotal);
	}
	
	
	/**
	 * Returns a cursor over every row, or null on error; the database is left open because the
	 * cursor reads from it, and the caller must close the cursor.
	 */
	public Cursor queryAll(){

		Cursor cursor = null;

		try{
		    SQLiteDatabase db = this.getReadableDatabase();

			// "SELECT *" returns every column, which lets recordToObject read them by name.
			String selectQuery = "SELECT * FROM " + TABLENAME;
	        
		    cursor = db.rawQuery(selectQuery, null);
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return cursor;
	}

	/**
	 * Returns all columns of the rows whose start date lies in the half-open range from
	 * StartDate's date to StopDate's date; the export methods use it when a date range is chosen.
	 */
	public Cursor queryByValues(Date StartDate, Date StopDate) {
		//	Used for export filtering

		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			// Set the dates
			String sDates = "";

			// The upper bound is exclusive: with StopDate on a given day, rows starting on that
			// day are not returned.
			sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
			sDates += " AND ";
			sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";

			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + sDates;

			cursor = db.rawQuery(selectQuery, null);
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return cursor;
	}
	/**
	 * Returns the rows whose modified time is strictly later than ModDate, or null on error.
	 */
	public Cursor queryModifiedAfter(Date ModDate) {

		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			// Set the dates
			String sDates = "";
			// The time is not truncated to a date here, unlike the start range queries.
			sDates += COL_MODIFIED + " > '" + Globals.GetTotalSecondsAsString(ModDate) + "'";

			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + sDates;

			cursor = db.rawQuery(selectQuery, null);
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return cursor;
	}

	/**
	 * Returns the rows whose stexported flag is the text '0', matching what objectToRecord writes
	 * for false.
	 */
	public Cursor queryNotExportedToST() {

		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			// The literal '0' must match the "0" written by objectToRecord; rows with any other
			// text in this column are not returned.
			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + COL_STEXPORTED + " = '0'";

			cursor = db.rawQuery(selectQuery, null);
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return cursor;
	}
	
	/**
	 * Same as queryNotExportedToST but tests the qbexported flag, which is used for the IIF
	 * export.
	 */
	public Cursor queryNotExportedToQB() {

		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + COL_QBEXPORTED + " = '0'";

			cursor = db.rawQuery(selectQuery, null);
		} catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return cursor;
	}

	/**
	 * Returns one lightweight ExpenseSet for each row, with only sGuid and sNotes filled; the list
	 * is empty if the table has no rows.
	 */
	public List<ExpenseSet> getAllRecords () {

		List<ExpenseSet> records = new ArrayList<ExpenseSet>();

		// Column 0 is the guid and column 1 the notes, matching the getString indices below.
		String selectQuery = "SELECT guid, notes FROM expenses";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Each item is a full helper instance; its other fields keep their constructor
				// defaults.
				ExpenseSet expense = new ExpenseSet();

				expense.sGuid 	= cursor.getString(0);
				expense.sNotes 	= cursor.getString(1);

				records.add(expense);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return records;
	}

	/**
	 * Counts rows by loading every row and reading the cursor's row count.
	 */
	public int getRecordCount() {

		String countQuery = "SELECT  * FROM " + TABLENAME;

		SQLiteDatabase db = this.getReadableDatabase();

		// Only the number of rows is used, not their contents.
		Cursor cursor = db.rawQuery(countQuery, null);

		int nRecords = cursor.getCount();

		cursor.close();
		db.close();

		return nRecords;
	}

	/**
	 * Builds display items for every expense, newest start first, on the calling thread;
	 * FillListThread builds the same items in the background, so changes to the item layout should
	 * be made in both places.
	 */
	public List<RecordItem> getAllRecordListItems() {
		
		List<RecordItem> items 		= new ArrayList<RecordItem>();
		
		try{
		    // The column order fixes the indices used below: 0 guid, 1 start, 2 amount, 3 notes, 4
		    // client, 5 project, 6 category, 7 billable, 8 billed, 9 distance.
		    String selectQuery = "SELECT " + 
		    	KEY_GUID + ", " + 
		    	COL_START + ", " + 
				COL_AMOUNT + ", " + 
		    	COL_NOTES + ", " + 
		    	COL_CLIENTID + ", " + 
				COL_PROJECTID + ", " + 
		    	COL_CATEGORYID + ", " + 
		    	COL_BILLABLE + ", " + 
				COL_BILLED + ", " + 
				COL_DISTANCE + 
		    	" FROM " + TABLENAME 
		    	+ " ORDER BY " + COL_START + " desc";
	
		    // The helper's name lookups below run while this cursor is open.
		    SQLiteDatabase db = this.getWritableDatabase();
		    Cursor cursor = db.rawQuery(selectQuery, null);
	
		    if (cursor.moveToFirst()) {
		        do {
		        	// Start seconds are converted to a Date and then to short date-time text for
		        	// the first line of the item.
		        	String sStart = cursor.getString(1);
					Date Start = Globals.SecondsToDate(sStart); 
					sStart = Globals.DateTimeShortFormat(Start);
					
					double dAmount = Globals.StringToDouble(cursor.getString(2));
					String sAmount = "[" + Globals.FormatCurrency(dAmount) + "]";

					// Distance is only used to set the mileage marker on the item.
					long lMiles = Globals.StringToLong(cursor.getString(9));
					
					String sClient = ClientSet.getName(cursor.getString(4));
					String sProject = ProjectSet.getName(cursor.getString(5));
					String sCategory = CategorySet.getName(cursor.getString(6));
					
					// Joins the non-empty names with ", ": client "A", project "" and category "C"
					// give "A, C".
					String sJob = sClient;
					if ((sProject.length() > 0) && (sJob.length() > 0))
						sJob += ", ";
					sJob += sProject;
					if ((sCategory.length() > 0) && (sJob.length() > 0))
						sJob += ", ";
					sJob += sCategory;
					
					// When all three names are empty, the localized no-project text is shown
					// instead.
					if (sJob.length() == 0)
						sJob = Globals.Context.getString(R.string.noproject);
						
					String sBilling = "";
					boolean bBillable = Globals.StringToBool(cursor.getString(7));
					// Billed is only shown for billable rows, so a billed but non-billable row
					// shows no billing text.
					if (bBillable) {
						sBilling += Globals.Context.getString(R.string.billable);

						boolean bBilled = Globals.StringToBool(cursor.getString(8));
						if (bBilled) {
							if (sBilling.length() > 0)
								sBilling += ", ";
							sBilling += Globals.Context.getString(R.string.billed);
						}
					}

					String sNotes = cursor.getString(3);
					// Notes longer than 60 characters are cut to their first 59 followed by "...":
					// a 61-character note shows as 59 characters plus the dots.
					if ((sNotes != null) && (sNotes.length() > 60))
						sNotes = sNotes.substring(0, 59) + "...";
					
					RecordItem oItem = new RecordItem();
					oItem.sGuid 	= cursor.getString(0);
					oItem.sUserText = "";
					oItem.sText1 	= sStart + "    " + sAmount + "    " + sBilling + "    ";
					oItem.sText2 	= sJob;
					oItem.sText3 	= sNotes;
	    			// Any positive distance marks the item as a mileage entry.
	    			oItem.bMileage = (lMiles > 0 ? true : false);
					oItem.sRecordType = "Expense";
	
					items.add(oItem);

		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		    
	    } catch(Exception e){
			Globals.DatabaseErrorAlert(e);
		}

		return items;
	}

	//	Fills the adapter asynchronously
	public void loadListAsync(RecordListAdapter listAdapter) {
		adapter = listAdapter;

		new FillListThread().execute();
	}
	/**
	 * Does the work of getAllRecordListItems on a background thread and passes each item to the
	 * main thread as soon as it is built, so the list fills while rows are still being read.
	 */
	private class FillListThread extends AsyncTask<Void, RecordItem, Void> {

		protected void onPreExecute() {
		}

		//	IN BACKGROUND THREAD
		protected Void doInBackground(Void... unused) {

			// Errors are caught here and shown through DatabaseErrorAlert; items already published
			// stay in the adapter.
			try {
				// Set up the sql to select all the expenses
				String selectQuery = "SELECT " +
						KEY_GUID + ", " +
						COL_START + ", " +
						COL_AMOUNT + ", " +
						COL_NOTES + ", " +
						COL_CLIENTID + ", " +
						COL_PROJECTID + ", " +
						COL_CATEGORYID + ", " +
						COL_BILLABLE + ", " +
						COL_BILLED + ", " +
						COL_DISTANCE +
						" FROM " + TABLENAME
						+ " ORDER BY " + COL_START + " desc";

				// Uses the enclosing ExpenseSet's helper, so it reads the same database as the
				// other methods.
				SQLiteDatabase db = ExpenseSet.this.getWritableDatabase();
				Cursor cursor = db.rawQuery(selectQuery, null);

				if (cursor.moveToFirst()) {
					do {
						String sStart = cursor.getString(1);
						Date Start = Globals.SecondsToDate(sStart);
						sStart = Globals.DateTimeShortFormat(Start);

						double dAmount = Globals.StringToDouble(cursor.getString(2));
						String sAmount = "[" + Globals.FormatCurrency(dAmount) + "]";

						long lMiles = Globals.StringToLong(cursor.getString(9));

						String sClient = ClientSet.getName(cursor.getString(4));
						String sProject = ProjectSet.getName(cursor.getString(5));
						String sCategory = CategorySet.getName(cursor.getString(6));

						String sJob = sClient;
						if ((sProject.length() > 0) && (sJob.length() > 0))
							sJob += ", ";
						sJob += sProject;
						if ((sCategory.length() > 0) && (sJob.length() > 0))
							sJob += ", ";
						sJob += sCategory;

						if (sJob.length() == 0)
							sJob = Globals.Context.getString(R.string.noproject);

						String sBilling = "";
						boolean bBillable = Globals.StringToBool(cursor.getString(7));
						if (bBillable) {
							sBilling += Globals.Context.getString(R.string.billable);

							boolean bBilled = Globals.StringToBool(cursor.getString(8));
							if (bBilled) {
								if (sBilling.length() > 0)
									sBilling += ", ";
								sBilling += Globals.Context.getString(R.string.billed);
							}
						}

						String sNotes = cursor.getString(3);
						if ((sNotes != null) && (sNotes.length() > 60))
							sNotes = sNotes.substring(0, 59) + "...";

						RecordItem oItem = new RecordItem();
						oItem.sGuid = cursor.getString(0);
						oItem.sUserText = "";
						oItem.sText1 = sStart + "    " + sAmount + "    " + sBilling + "    ";
						oItem.sText2 = sJob;
						oItem.sText3 = sNotes;
						oItem.bMileage = (lMiles > 0 ? true : false);
						oItem.sRecordType = "Expense";

						// Items are passed one at a time to onProgressUpdate, which adds them on
						// the main thread in the order of the query.
						publishProgress(oItem);

					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch(Exception e){
				Globals.DatabaseErrorAlert(e);
			}

			return(null);
		}
		//	CALLED IN MAIN THREAD
		protected void onProgressUpdate(RecordItem... item) {
			// Takes only the first item of each call, since each publishProgress call sends a
			// single item.
			RecordItem oItem = null;

			if ((item != null) && (item.length > 0))
				oItem = item[0];

			if (oItem != null) {
				// adapter is the field set by loadListAsync before the task started.
				adapter.add(oItem);
			}
		}

		protected void onPostExecute(Void unused) {
		}
	}
	
	/**
	 * Writes every field except the guid into the row whose guid is sGuid, after setting Modified
	 * to now; returns the number of rows updated, 0 if no guid is loaded or no row matches, and -1
	 * on error.
	 */
	public int updateRecord() {
		// Write the current data into the existing record and set its modified date to now.
		// Return the number of rows affected, or -1 on error.

		int nCount = 0;

		// Check for text
		if ((sGuid == null) || (sGuid.length() == 0))
			return 0;
		
		// Set the Modified time to now since updating
		Modified = new Date();

		// Opened only after the guid check, so an object with no loaded record never touches the
		// database.
		SQLiteDatabase db = this.getWritableDatabase();

		// Passing false keeps the guid out of the values, so the row's key cannot change.
		ContentValues values = objectToRecord(false);

		try {
			nCount = db.update(TABLENAME, values, KEY_GUID + " = ?", new String[] { sGuid });
		} catch (Exception e) {
			// -1 separates a failed update from 0, which means no row matched.
			nCount = -1;
			Globals.DatabaseErrorAlert(e);
		}
		db.close();

		return nCount;
	}

	/**
	 * The parameter hides the field of the same name, so the row removed is the one passed in, and
	 * the field is not cleared.
	 */
	public void deleteRecord(String sGuid) {

		SQLiteDatabase db = this.getWritableDatabase();

		// Matches on the guid column, so at most the rows with that key are removed.
		db.delete(TABLENAME, KEY_GUID + " = ?", new String[] { sGuid });
		db.close();
	}
	
	/**
	 * Removes every row in the table; passing a null where clause to delete applies it to all
	 * rows.
	 */
	public void deleteAllRecords() {

		SQLiteDatabase db = this.getWritableDatabase();

		// The table itself stays, only its rows are deleted.
		db.delete(TABLENAME, null, null);
		db.close();
	}

	
	/**
	 * Returns display text for one column from the loaded fields: dates in short date-time format,
	 * ids resolved to names through their set classes, flags as "1"/"0", amounts as currency.
	 * Unknown names, the subproject and the project task give "". The header names used by
	 * GetCSVFieldHeaderText below come from the same set of column names, and an unknown column
	 * there falls back to its own name.
	 */
	public String GetColumnText(String sField) {
		//	Returns the sValue of a column name

		return 
			sField.equals(KEY_GUID)			? sGuid :
			sField.equals(COL_CREATED)		? Globals.DateTimeShortFormat(Created) : 
			sField.equals(COL_MODIFIED)		? Globals.DateTimeShortFormat(Modified) : 
			sField.equals(COL_START) 		? Globals.DateTimeShortFormat(Start) : 
			sField.equals(COL_STOP) 		? Globals.DateTimeShortFormat(Stop) : 
			sField.equals(COL_NOTES) 		? sNotes :
			sField.equals(COL_USERNAME) 	? sUsername :
			sField.equals(COL_USERID) 		? sUsername :
			sField.equals(COL_CLIENTID) 	? new ClientSet().getNameByGuid(sClientId) :
			sField.equals(COL_PROJECTID) 	? new ProjectSet().getNameByGuid(sProjectId) :
			sField.equals(COL_SUBPROJID) 	? "" :
			sField.equals(COL_CATEGORYID) 	? new CategorySet().getNameByGuid(sCategoryId) :
			sField.equals(COL_BANKID) 		? new AccountSet().getNameByGuid(sBankId) :
			sField.equals(COL_ACCOUNTID) 	? new AccountSet().getNameByGuid(sAccountId) :
			sField.equals(COL_VEHICLEID) 	? new VehicleSet().getNameByGuid(sVehicleId) :
			sField.equals(COL_PROJTASKID) 	? "" :
			sField.equals(COL_BILLABLE) 	? (bBillable ? "1" : "0") :
			sField.equals(COL_BILLED) 		? (bBilled ? "1" : "0") :
			sField.equals(COL_MILEAGERATE) 	? Globals.DoubleToString(dMileageRate, 3) :
			sField.equals(COL_AMOUNT) 		? Globals.FormatCurrency(dAmount) :
			sField.equals(COL_DISTANCE) 	? Long.toString(Distance) :
			sField.equals(COL_ODOBEGIN) 	? Long.toString(OdoBegin) :
			sField.equals(COL_ODOEND) 		? Long.toString(OdoEnd) :
			sField.equals(COL_TEXT1) 		? sText1 : 
			sField.equals(COL_TEXT2) 		? sText2 : 
			sField.equals(COL_TEXT3) 		? sText3 : 
			// Other value not found
			  ""
		;
	}

	
	/**
	 *    CSV DATA METHODS
	 */
	public String 	GetCSVFieldHeaderText(String sField) {
		//	Returns a field name

		return 
			sField.equals(KEY_GUID)			? "Guid" :
			sField.equals(COL_CREATED)		? "Created" : 
			sField.equals(COL_MODIFIED)		? "Modified" : 
			sField.equals(COL_START) 		? "Date" : 
			sField.equals(COL_STOP)			? "End Date" : 
			sField.equals(COL_NOTES) 		? "Description" :
			sField.equals(COL_USERNAME) 	? "Owner" :
			sField.equals(COL_USERID) 		? "Owner" :
			sField.equals(COL_CLIENTID) 	? "Client" :
			sField.equals(COL_PROJECTID) 	? "Project" :
			sField.equals(COL_SUBPROJID) 	? "Subproject" : 
			sField.equals(COL_CATEGORYID)	? "Category" : 
			sField.equals(COL_PROJTASKID)	? "Project Task" : 
			sField.equals(COL_BANKID) 		? "Bank" :
			sField.equals(COL_ACCOUNTID) 	? "Account" :
			sField.equals(COL_VEHICLEID) 	? "Vehicle" :
			sField.equals(COL_BILLABLE) 	? "Billable" : 
			sField.equals(COL_BILLED) 		? "Billed" : 
			sField.equals(COL_MILEAGERATE) 	? "Mileage Rate" :
			sField.equals(COL_AMOUNT) 		? "Amount" : 
			sField.equals(COL_DISTANCE) 	? "Distance" :
			sField.equals(COL_ODOBEGIN) 	? "Odometer Begin" :
			sField.equals(COL_ODOEND) 		? "Odometer End" :
			sField.equals(COL_TEXT1) 		? "Text 1" :
			sField.equals(COL_TEXT2) 		? "Text 2" :
			sField.equals(COL_TEXT3) 		? "Text 3" :
			// Other value not found
			  sField
		;
	}
	/**
	 * Sets the columns and their order for CSV export; GetCSVFieldHeader and GetCSVFileText both
	 * walk this array, so header and data columns stay aligned as long as both read from it.
	 */
	public final String sCSVFields[] = { 
			COL_START, 
			COL_STOP, 
			COL_AMOUNT,
			COL_NOTES,
			COL_USERNAME,
			COL_CLIENTID,
			COL_PROJECTID,
			COL_CATEGORYID,
			COL_BANKID,
			COL_ACCOUNTID,
			COL_BILLABLE,
			COL_BILLED, 
			COL_MILEAGERATE,
			COL_DISTANCE,
			COL_ODOBEGIN,
			COL_ODOEND,
			COL_TEXT1, 
			COL_TEXT2, 
			COL_TEXT3 
	};
	/**
	 * Joins the header text of each CSV column with commas, in the order of sCSVFields.
	 */
	public String GetCSVFieldHeader()
	{
		//	Return the header for a CSV file of this record
		
		String sHeader = "";
		
		int nFields = sCSVFields.length;
		
		for (int i = 0; i < nFields; i++) {
			String sField = sCSVFields[i];
			
			// No comma goes before the first header, so the header has one fewer comma than it has
			// columns.
			if (sHeader.length() > 0)
				sHeader += ",";
			
			sHeader += GetCSVFieldHeaderText(sField);
		}

		return sHeader;
	}
	/**
	 * Builds CSV text: a header line, then one line per selected row with each column's display
	 * text passed through CheckQuotedValue. Which rows are chosen depends on the flags; if none is
	 * set the result is the header alone.
	 */
	public String GetCSVFileText(
			boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll,
			Date Start, Date End) {
		//	Exports to CSV containing all the fields in each one

		int nFields = sCSVFields.length;
		
		String sData = GetCSVFieldHeader();

		Cursor cursor 		= null;

		// The flags are checked in order and a later one replaces the cursor: with both date range
		// and export all set, every row is exported.
		if (bExportDateRange)	{
			cursor = queryByValues(Start, End);
		}

		// Uses the stexported flag; GetIIFFileText uses the qbexported flag instead.
		if (bExportNotExported)
			cursor = queryNotExportedToST();
		// When more than one flag is set, the cursor opened by the earlier check is replaced
		// without being closed.
		if (bExportExportAll)	
			cursor = queryAll();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Overwrites this object's fields with the current row, so GetColumnText below
					// reads that row.
					recordToObject(cursor);	//	This will load object data members
					
					String sLine = "";

					// Add each field matching the header order
					for (int i = 0; i < nFields; i++) {
						String sField = sCSVFields[i];
						String sValue = GetColumnText(sField);
						// Every value goes through CheckQuotedValue before it is joined with
						// commas.
						sValue = Globals.CheckQuotedValue(sValue);
						
						if (sLine.length() > 0)
							sLine += ",";
						
						sLine += sValue;
					}

					// sData always begins with the header, so each record line gets a CRLF in
					// front of it.
					if (sData.length() > 0)
						sData += "\r\n";
					
					sData += sLine;

			    } while (cursor.moveToNext());
		    }

		    if (cursor != null) {
		    	cursor.close();
		    }
		    
		}

		return sData;
	}

	
	/**
	 *    IIF DATA METHODS
	 */
	public String GetIIFFileText(
			boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll,
			Date StartRange, Date EndRange) {
		//	Exports to IIF for Quickbooks
		
		String sData = "";

		// Both company settings must be non-empty, otherwise the export returns "" without running
		// a query.
		String sCompanyName = Globals.GetAppSetting("QBCompanyName");
		String sCompanyNum = Globals.GetAppSetting("QBCompanyNum");
		
		if ((sCompanyName == null) || (sCompanyName.length() == 0))
			return "";
		
		if ((sCompanyNum == null) || (sCompanyNum.length() == 0))
			return "";

		// These three header lines declare the tab-separated columns of the TRNS, SPL and ENDTRNS
		// lines written for each expense.
		sData += "!TRNS\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\r\n";
		sData += "!SPL\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\r\n";
		sData += "!ENDTRNS\r\n";


		// Now write the individual expense data
		Cursor cursor = null;
		
		// Same flag order as the CSV export: a later flag replaces the cursor chosen by an earlier
		// one.
		if (bExportDateRange)	{
			cursor = queryByValues(StartRange, EndRange);
		}

		if (bExportNotExported)
			cursor = queryNotExportedToQB();
		if (bExportExportAll)	
			cursor = queryAll();
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
		
				do {
					recordToObject(cursor);	//	This will load object data members
					
		 			// recordToObject has just loaded the row, so Start, sBankId, sAccountId,
		 			// dAmount and sNotes belong to the current expense.
		 			String sDate = Globals.DateShortFormat(Start);
		 			String sBank = AccountSet.getName(sBankId);
		 			String sAccount = AccountSet.getName(sAccountId);
		 			
		 			// Empty bank or account names are replaced with placeholder text so the column
		 			// is never blank.
		 			if ((sBank == null) || (sBank.length() == 0))
		 				sBank = "<No Bank>";
		 			
		 			if ((sAccount == null) || (sAccount.length() == 0))
		 				sAccount = "<No Account>";
		 					
		 			// The amount is formatted to two decimals once and used on both lines of the
		 			// transaction.
		 			String sAmount = Globals.DoubleToString(dAmount, 2);
		 			
		 			// Add the entries
		 			sData += "TRNS\tCHECK\t" + sDate + "\t" + sBank + "\t" + sNotes + "\t-" + sAmount + "\r\n";
		 			// The TRNS line above books the negated amount against the bank and this SPL
		 			// line books the positive amount against the account, so the two lines sum to
		 			// zero.
		 			sData += "SPL\tCHECK\t" + sDate + "\t" + sAccount + "\t" + sNotes + "\t" + sAmount + "\r\n";
		 			sData += "ENDTRNS\r\n";

			    } while (cursor.moveToNext());
		
				// One blank line follows the last transaction, and only when at least one row was
				// written.
				sData += "\r\n";

			    if (cursor != null) {
			        cursor.close();
			    }
		    } else {
		    	// When the cursor has no rows it is still closed, and only the header lines are
		    	// returned.
		    	cursor.close();
		    }
		}

		return sData;
	}

	
	/**
	 *    SET THE EXPORT FILE FLAG METHODS:
	 */
	public void SetSTExportedFlag(
			boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll,
			Date StartDate, Date StopDate) {

		// Marks rows as stexported using the same flag order as the exports, so it marks the rows
		// that GetCSVFileText picked for the same flags.
		SQLiteDatabase db = this.getReadableDatabase();

		// Set the dates
		String sDates = "";
		
		sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
		sDates += " AND ";
		sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";

		String sWhere = "";
		// Date range uses the half-open start range built above.
		if (bExportDateRange)
			sWhere = sDates;
		if (bExportNotExported)
			sWhere = COL_STEXPORTED + " = '0'";
		// Export all clears the where clause. If no flag is set, sWhere also stays empty and the
		// update covers every row.
		if (bExportExportAll)
			sWhere = "";
		

		// Sets the flag to the number 1 instead of the text "1" written by objectToRecord; the
		// unexported queries still work because they only test for '0'.
		String sSql = "update " + TABLENAME + " set " + COL_STEXPORTED + "=1";
		// The where clause is appended only when a filter was chosen.
		if (sWhere.length() > 0)
			sSql += " where " + sWhere;

		db.execSQL(sSql);
	}
	/**
	 * Same as SetSTExportedFlag but sets qbexported, matching the rows chosen by GetIIFFileText.
	 */
	public void SetQBExportedFlag(
			boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll,
			Date StartDate, Date StopDate) {

		SQLiteDatabase db = this.getReadableDatabase();

		// Set the dates
		String sDates = "";
		
		sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
		sDates += " AND ";
		sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";

		String sWhere = "";
		if (bExportDateRange)
			sWhere = sDates;
		// Not-exported here tests the qbexported flag, the one queryNotExportedToQB reads.
		if (bExportNotExported)
			sWhere = COL_QBEXPORTED + " = '0'";
		// As above, export all or no flag at all updates every row.
		if (bExportExportAll)
			sWhere = "";
		

		String sSql = "update " + TABLENAME + " set " + COL_QBEXPORTED + "=1";
		if (sWhere.length() > 0)
			sSql += " where " + sWhere;

		db.execSQL(sSql);
	}


	/**
	 *    SYNCHRONIZATION METHODS:
	 */
	public void GetSyncValues(Cursor cursor, SoapObject soapColumns, SoapObject soapValues){
		//	Load the field names and values from cursor into the soap objects

				int nColumns = cursor.getColumnCount();
				// Adds one column name and one value for each cursor column, mapping local names
				// to the remote ones and skipping some columns. Names and values are added in
				// pairs, so the same position in soapColumns and soapValues belongs to one column.
				for (int i = 0; i < nColumns; i++) {
					String sColumn 	= cursor.getColumnName(i);
					// The raw text is used unless a rule below replaces it.
					String sValue 	= cursor.getString(i);
					
					// Convert date fields
					if (sColumn.equals(COL_CREATED))
					{
						// Date values come from this object's fields, not from the cursor, so
						// recordToObject must already have loaded this same row.
						sValue = Globals.DateTimeSQLFormat(this.Created);
					}
					if (sColumn.equals(COL_MODIFIED))
					{
						sValue = Globals.DateTimeSQLFormat(this.Modified);
					}
					if (sColumn.equals(COL_START))
					{
						sValue = Globals.DateTimeSQLFormat(this.Start);
						// The renamed column no longer equals any local name, so the later checks
						// cannot match it again.
						sColumn = "startdate";
					}
					if (sColumn.equals(COL_STOP))
					{
						sValue = Globals.DateTimeSQLFormat(this.Stop);
						sColumn = "enddate";
					}
					
					
					
					// Convert name fields
					if (sColumn.equals(COL_NOTES))
					{
						sColumn = "description";
					}
					if (sColumn.equals(COL_USERID))
					{
						// For now don't sync the user
						sColumn = "useruid";
						// The user id column is still sent under "useruid", but always with an
						// empty value.
						sValue = "";
					}
					if (sColumn.equals(COL_PROJECTID))		sColumn = "projectuid";
					if (sColumn.equals(COL_CLIENTID))		sColumn = "clientuid";

					// Name-only mappings: these columns keep their cursor value and are sent under
					// the remote name.
					if (sColumn.equals(COL_SUBPROJID))		sColumn = "subsystemid";
					if (sColumn.equals(COL_ODOBEGIN))		sColumn = "odometerbegin";
					if (sColumn.equals(COL_ODOEND))			sColumn = "odometerend";

					if (sColumn.equals(COL_TEXT1))			sColumn = "usertext1";
					if (sColumn.equals(COL_TEXT2))			sColumn = "usertext2";
					if (sColumn.equals(COL_TEXT3))			sColumn = "usertext3";
					
					// Don't include values
					if (sColumn.equals(COL_USERNAME) ||
						sColumn.equals(COL_PROJTASKID) ||
						sColumn.equals(COL_STEXPORTED) ||
						sColumn.equals(COL_QBEXPORTED) ||
						sColumn.equals(COL_VEHICLEID)
						)
					{
						// Skipped columns add nothing to either object, so the pairs stay aligned.
						continue;
					}
					
					// Both entries use the property name "string"; their order alone links each
					// name to its value.
					soapColumns.addProperty("string", sColumn);
					soapValues.addProperty("string", sValue);
				}
	}

}
