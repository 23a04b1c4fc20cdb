/*
 * Stores time-log entries in the SQLite table timelogs and formats them for lists, CSV, IIF and
 * sync. Each instance is both the database helper and a buffer for one record: recordToObject
 * copies a cursor row into the public fields, and objectToRecord copies the fields out as text
 * ContentValues for insert or update. Readers such as getRecord, queryRunningTimeLog and the
 * exporters overwrite those fields, so after a call the object holds the last row read. The query
 * methods return open cursors that the export methods walk row by row. The timer and rounding
 * methods change Start, Stop and Duration in memory only, and updateRecord is what saves them. The
 * helper never creates or alters the table.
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
 * Reading any row replaces every field below, so one instance should not be shared between a
 * record being edited and an export or running-timer check.
 */
public class TimeLogSet extends SQLiteOpenHelper {
	
	// Database fields
	public Date Created = new Date();
	public Date Modified = new Date();
	public Date Start = new Date();
	public Date Stop = new Date();
	/**
	 * Start, Stop and Duration are kept in step by stopTimer, checkRoundFields and newRecord,
	 * which derives Duration from hours.
	 */
	public long Duration = 0; // save to seconds
	/**
	 * Saved as "1" or "0". queryRunningTimeLog selects rows where this column is greater than 0.
	 */
	public boolean bRunning = false;
	public String sNotes = "";
	public String sUsername = "";
	public String sUserId = "";
	public String sClientId = "";
	public String sProjectId = "";
	public String sSubprojectId = "";
	public String sProjectTaskId = "";
	public String sCategoryId = "";
	public boolean bBillable = true;
	public boolean bBilled = false;
	public boolean bSTexported = false;
	public boolean bQBexported = false;	
	public double dClientRate = 0.0;
	public double dCostClient = 0.0;
	public int nPaytype = 0;
	public String sText1 = "";
	public String sText2 = "";
	public String sText3 = "";
	/**
	 * The lookup key for every single-row read, update and delete. It holds a random UUID string
	 * when objectToRecord(true) creates the record.
	 */
	private static final String KEY_GUID = "guid";
	private static final String COL_CREATED = "created";
	private static final String COL_MODIFIED = "modified";
	private static final String COL_START = "start";
	private static final String COL_STOP = "stop";
	private static final String COL_DURATION = "duration";
	private static final String COL_RUNNING = "running";
	private static final String COL_NOTES = "notes";
	public static final String COL_USERNAME = "username";
	public static final String COL_USERID = "userid";
	public static final String COL_CLIENTID = "clientid";
	public static final String COL_PROJECTID = "projectid";
	public static final String COL_SUBPROJID = "subprojectid";
	public static final String COL_PROJTASKID = "projecttaskid";
	public static final String COL_CATEGORYID = "categoryid";
	/**
	 * Holds the same column name as COL_PROJTASKID, so either constant matches that column.
	 */
	public static final String COL_PROJECTTASKID = "projecttaskid";
	private static final String COL_BILLABLE = "billable";
	private static final String COL_BILLED = "billed";
	private static final String COL_STEXPORTED="stexported";
	private static final String COL_QBEXPORTED = "qbexported";
	private static final String COL_CLIENTRATE = "clientrate";
	private static final String COL_COSTCLIENT = "costclient";
	private static final String COL_PAYTYPE = "paytype";
	private static final String COL_TEXT1 = "text1";
	private static final String COL_TEXT2 = "text2";
	private static final String COL_TEXT3 = "text3";
	
	private static final String TABLENAME = "timelogs";
	
	/**
	 * Empty or null means no record is loaded. getRecord and queryRunningTimeLog clear it before
	 * reading, so a miss leaves it empty.
	 */
	public String sGuid;
	/**
	 * The list that FillListThread fills. loadListAsync must set it before the task starts
	 * publishing items.
	 */
	public RecordListAdapter adapter = null;
	
	/**
	 * Gives the column order of every CSV export. GetCSVFieldHeader and each data line in
	 * GetCSVFileText both walk this array, so headers and values stay aligned.
	 */
	public final String[] sCSVFields = { COL_START, COL_STOP, COL_DURATION, COL_NOTES,
		COL_CLIENTID, COL_PROJECTID, COL_CATEGORYID, COL_USERNAME,
		COL_BILLABLE, COL_BILLED,
		COL_TEXT1, COL_TEXT2, COL_TEXT3 };
	
	public TimeLogSet() {
		// Uses the application context from Globals.Context, so that must be set before any
		// instance is made. The database name and version are shared with UpdateDbSet.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	/**
	 * Left empty because this helper never creates or changes the table and only opens the
	 * existing database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// NOP
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// NOP
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// NOP
	}
	
	// Record-based functions/keys/fields
	
	/**
	 * Copy values from cursor to class members
	 * @param cursor - record data from database
	 */
	protected void recordToObject(Cursor cursor) {
		if (cursor != null) {
		    // Columns are read by name, and every value comes back as text. Dates are stored as
		    // second counts and are turned back into Date objects by SecondsToDate.
		    this.sGuid = Globals.getCursorString(cursor, KEY_GUID);
			this.Created = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_CREATED));
			this.Modified = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_MODIFIED));
			this.Start = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_START));
			this.Stop = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_STOP));
			// Duration is parsed with StringToInt, so it passes through an int before it is
			// widened to long.
			this.Duration = Globals.StringToInt(Globals.getCursorString(cursor, COL_DURATION));
			// Flags come back from the "1"/"0" text that objectToRecord writes.
			this.bRunning = Globals.StringToBool(Globals.getCursorString(cursor, COL_RUNNING));
			this.sNotes = Globals.getCursorString(cursor, COL_NOTES);
			this.sUsername = Globals.getCursorString(cursor, COL_USERNAME);
			this.sUserId = Globals.getCursorString(cursor, COL_USERID);
			this.sClientId = Globals.getCursorString(cursor, COL_CLIENTID);
			this.sProjectId = Globals.getCursorString(cursor, COL_PROJECTID);
			this.sSubprojectId = Globals.getCursorString(cursor, COL_SUBPROJID);
			this.sProjectTaskId = Globals.getCursorString(cursor, COL_PROJTASKID);
			this.sCategoryId = Globals.getCursorString(cursor, COL_CATEGORYID);
			// Reads the same column as COL_PROJTASKID, so it assigns the same value again.
			this.sProjectTaskId = Globals.getCursorString(cursor, COL_PROJECTTASKID);
			this.bBillable = Globals.StringToBool(Globals.getCursorString(cursor, COL_BILLABLE));
			this.bBilled = Globals.StringToBool(Globals.getCursorString(cursor, COL_BILLED));
			this.bSTexported = Globals.StringToBool(Globals.getCursorString(cursor, COL_STEXPORTED));
			this.bQBexported = Globals.StringToBool(Globals.getCursorString(cursor, COL_QBEXPORTED));
			this.dClientRate = Globals.StringToDouble(Globals.getCursorString(cursor, COL_CLIENTRATE));
			this.dCostClient = Globals.StringToDouble(Globals.getCursorString(cursor, COL_COSTCLIENT));
			this.nPaytype = Globals.StringToInt(Globals.getCursorString(cursor, COL_PAYTYPE));
			this.sText1 = Globals.getCursorString(cursor, COL_TEXT1);
			this.sText2 = Globals.getCursorString(cursor, COL_TEXT2);
			this.sText3 = Globals.getCursorString(cursor, COL_TEXT3);
			// A row with no username takes the STUsername app setting, so exports and list views
			// show a user.
			if (this.sUsername == null || this.sUsername.length() == 0) {
				this.sUsername = Globals.GetAppSetting("STUsername");
			}
		}
	}
	
	/**
	 * Copy values from class members to content values
	 * @param bNewRecord true to create guid for new record
	 * @return ContentValues object
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {
		ContentValues values = new ContentValues();
		
		// A guid is added only for new rows. updateRecord passes false, so the key column is never
		// rewritten on update.
		if (bNewRecord) {
			values.put(KEY_GUID, UUID.randomUUID().toString());
		}
		// Dates are written as total-seconds strings, which recordToObject reverses with
		// SecondsToDate.
		values.put(COL_CREATED, Globals.GetTotalSecondsAsString(Created));
		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(Modified));
		values.put(COL_START, Globals.GetTotalSecondsAsString(Start));
		values.put(COL_STOP, Globals.GetTotalSecondsAsString(Stop));
		values.put(COL_DURATION, Long.valueOf(Duration).toString());
		// Booleans are written as "1"/"0". The not-exported queries compare against '0' and the
		// running query uses > 0.
		values.put(COL_RUNNING, bRunning ? "1" : "0");
		values.put(COL_NOTES, sNotes);
		values.put(COL_USERNAME, sUsername);
		values.put(COL_USERID, sUserId);
		values.put(COL_CLIENTID, sClientId);
		values.put(COL_PROJECTID, sProjectId);
		values.put(COL_SUBPROJID, sSubprojectId);
		values.put(COL_PROJTASKID, sProjectTaskId);
		values.put(COL_CATEGORYID, sCategoryId);
		// Writes the same key as the COL_PROJTASKID put above, with the same value.
		values.put(COL_PROJECTTASKID, sProjectTaskId);
		values.put(COL_BILLABLE, bBillable ? "1" : "0");
		values.put(COL_BILLED, bBilled ? "1" : "0");
		values.put(COL_STEXPORTED, bSTexported ? "1" : "0");
		values.put(COL_QBEXPORTED, bQBexported ? "1" : "0");
		values.put(COL_CLIENTRATE, Double.toString(dClientRate));
		values.put(COL_COSTCLIENT, Double.toString(dCostClient));
		values.put(COL_PAYTYPE, Integer.valueOf(nPaytype).toString());
		values.put(COL_TEXT1, sText1);
		values.put(COL_TEXT2, sText2);
		values.put(COL_TEXT3, sText3);
		
		return values;
	}
	
	/**
	 * Apply rounding rules to timelog's fields.
	 */
	public void checkRoundFields() {
		long lStart;
		long lStop;
		
		// Rounding options are reloaded on every call, so changed settings apply to the next start
		// or stop.
		Globals.loadRoundingOptions();
		// 0 turns rounding off. 1 rounds the Start and Stop timestamps and then recomputes
		// Duration. 2 rounds Duration and moves Stop to match.
		if (Globals.nRoundFields > 0) {
			if (Globals.nRoundFields == 1) {
				lStart = Globals.GetTotalSeconds(Start);
				lStop = Globals.GetTotalSeconds(Stop);
				lStart = Globals.roundSeconds(lStart);
				lStop = Globals.roundSeconds(lStop);
				// For example, if Start and Stop both round to 36000 and nRoundSeconds is 900,
				// Stop becomes 36900 and Duration becomes 900 instead of 0.
				if (Globals.bRoundNeverZero && lStop <= lStart) {
					// add rounding seconds to end if zero length
					lStop = lStart + Globals.nRoundSeconds;
				}
				Start = Globals.SecondsToDate(lStart);
				Stop = Globals.SecondsToDate(lStop);
				// Duration comes from the rounded times, so the saved duration always equals Stop
				// minus Start in this mode.
				Duration = Globals.GetTotalSeconds(Start, Stop);
				Modified = new Date();
			}
			if (Globals.nRoundFields == 2) {
				Duration = Globals.roundSeconds(Duration);
				// Start keeps its exact value here, and only the end moves. For example, a raw
				// 1000 seconds rounded to 900 puts Stop 900 seconds after Start.
				Stop = Globals.AddSeconds(Start, Duration);
				Modified = new Date();
			}
		}
	}

	/**
	 * Create a new time log record for the specified guid
	 * @return String the guid passed in
	 */
	public String newRecord(String sNewGuid) {
		// Inserts a row that holds only the guid. None of this object's other fields are written,
		// so the remaining columns get their table defaults.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_GUID, sNewGuid);	        	

	    // Inserting Row
		try {
			db.insertOrThrow(TABLENAME, null, values);
			// sGuid is set only when the insert succeeds, but the method returns the passed guid
			// even after a failed insert.
			sGuid = sNewGuid;
		} catch (SQLException e) {
			Globals.DatabaseErrorAlert(e);
		}
	    db.close(); // Closing database connection
	    return sNewGuid;
	}

	/**
	 * Create a new time log record.
	 * @param sNewNotes - nullable, set this as the notes
	 * @param dHours - set duration and stop time, based on start time, from this
	 * @param sCategoryName - nullable
	 * @return String guid of the new record
	 */
	public String newRecord(String sNewNotes, double dHours, String sCategoryName) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sNewGuid;

		sNotes = sNewNotes;
		// Converts hours to seconds through an int cast, which truncates. For example, 1.5 hours
		// gives 5400, and 0.3333 hours gives 1199.88, stored as 1199.
		Duration = (int)(3600 * dHours);
		// Stop is measured from the current Start field, which is the construction time unless a
		// caller changed it.
		Stop = Globals.AddSeconds(Start, Duration);
		// A non-empty category name is looked up to a guid. Otherwise the last-used category
		// setting is applied below.
		if (sCategoryName != null && sCategoryName.length() > 0) {
			CategorySet cat = new CategorySet();
			sCategoryId = cat.getGuidByName(sCategoryName);
		}
		bBillable = true;
		// Client and project always come from the last-used settings, and the new entry is always
		// marked billable.
		sClientId = Globals.GetAppSetting("LastClientId");
		sProjectId = Globals.GetAppSetting("LastProjectId");
		if (sCategoryName == null || sCategoryName.length() == 0)
			sCategoryId = Globals.GetAppSetting("LastCategoryId");
		
		// objectToRecord(true) generates the UUID, which is read back so it can be returned and
		// kept in sGuid.
		ContentValues values = objectToRecord(true);
		sNewGuid = values.getAsString(KEY_GUID);
	        	
	    // Inserting Row
		try {
			db.insertOrThrow(TABLENAME, null, values);
		} catch (SQLException e) {
			Globals.DatabaseErrorAlert(e);
			sNewGuid = "";
		}
		db.close(); // Closing database connection
		// sGuid and the return value get the generated guid, or are empty when the insert failed
		// and the error alert was shown.
		sGuid = sNewGuid;
		return sNewGuid;
	}

	/**
	 * Read a time log record and set the object fields.
	 * @return true if successful
	 */
	public boolean getRecord(String sFindGuid) {
		SQLiteDatabase db;
		Cursor cursor;
		boolean bStat = false;
		
		// A null or empty guid returns false without opening the database.
		if (sFindGuid != null && sFindGuid.length() != 0) {
			db = this.getReadableDatabase();

			cursor = db.query(TABLENAME, 
					new String[] { "*" }, 
					KEY_GUID+"=?", 
					new String[]{sFindGuid}, 
					null, null, null, null);
			
			// Cleared first so that success can be detected by recordToObject refilling it. When
			// no row matches, the other fields keep their earlier values.
			sGuid = "";
			if (cursor != null && cursor.moveToFirst()) {
				recordToObject(cursor);
			}
			
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			// True only when the loaded row carried a non-empty guid.
			if (sGuid != null && sGuid.length() > 0)
				bStat = true;
		}
		
		return bStat;
	}

	/**
	 * Read running log records and set the object fields.
	 * @return guid of running timelog (blank if none)
	 */
	public String queryRunningTimeLog() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = this.getReadableDatabase();
			// If more than one row is flagged running, only the first row the cursor returns is
			// loaded.
			String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + COL_RUNNING + " > 0";
			cursor = db.rawQuery(selectQuery, null);
		
			// Cleared before reading, so the result is empty when no row is running. If opening
			// the database throws before this line, the earlier sGuid is returned instead.
			sGuid = "";
			if (cursor != null && cursor.moveToFirst()) {
				recordToObject(cursor);
			}
		
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		// The close calls are repeated after the try block so that an exception path also releases
		// the cursor and database.
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
		return sGuid;
	}

	/**
	 * Check running log records.
	 * @return true if running timelog exists
	 */
	public boolean isRunning() {
		boolean bStat = false;
		// This local variable hides the field. The call still loads any running record into this
		// object's fields as a side effect.
		String sGuid = queryRunningTimeLog();
		if (sGuid != null && sGuid.length() > 0)
			bStat = true;
		return bStat;
	}
	
	/**
	 * Replace the old guid value with new guid.
	 * @return int Count of records updated
	 */
	public static int replaceId(String sColumn, String sOldGuid, String sNewGuid) {
		TimeLogSet timeLog;
		SQLiteDatabase db;
		
		int nCount = 0;

		// Both guids must be non-empty. Otherwise the method returns 0 without opening the
		// database.
		if (sOldGuid != null && sOldGuid.length() != 0) {
			if (sNewGuid != null && sNewGuid.length() != 0) {
				// The method is static, so it opens the database through a temporary instance.
				timeLog = new TimeLogSet();
				db = timeLog.getWritableDatabase();
			
				ContentValues values = new ContentValues();
				// sColumn is placed into the where clause as a column name, and only the old guid
				// value is bound. Stamping modified with the current time makes the changed rows
				// show up in queryModifiedAfter.
				values.put(sColumn, sNewGuid);	        	
		        values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(new Date()));
			
			    try {
			        // updating row
			    	nCount = db.update(TABLENAME, values, sColumn + " = ?", 
			                new String[] { sOldGuid });		    				    
			    } catch (Exception e) {
			    	// After an error the count stays 0, and the database is still closed below.
			    	Globals.DatabaseErrorAlert(e);
			    }
			    db.close(); // Closing database connection
			}		
		}
		return nCount;
	}

	/**
	 * Return sum of timelog hours between start/stop time and specified project
	 * @param sProjectId - null=all projects
	 * @param StartDate - first date included
	 * @param StopDate - date before which records are included
	 */
	public double queryTotalHours(String sProjectId, Date StartDate, Date StopDate) {
		double dTotal = 0.0;
		long lTotal;
		String sProject;
		String sDates;
		
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			sProject = "";
			// The project filter is added only for a non-empty id, and its value is bound as
			// parameter 1 at the bindString call.
			if (sProjectId != null && sProjectId.length() > 0) {
				sProject += " AND ";
				sProject += COL_PROJECTID + " = ?"; 
			}

			Globals.DateTimeShortFormat(StartDate);
			Globals.DateTimeShortFormat(StopDate);

			sDates = "";
			// Both bounds are taken from the date part only. So StopDate on day D+7 with StartDate
			// on day D includes entries starting on days D through D+6, whatever the times of day.
			sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
			sDates += " AND ";
			sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";
			String selectQuery = "SELECT SUM(" + COL_DURATION + ") FROM " + TABLENAME + " WHERE " + sDates + sProject;
			
		    SQLiteStatement st = db.compileStatement(selectQuery);
		    if (sProject.length() > 0) {
		    	st.bindString(1, sProjectId);
		    }
	        lTotal = st.simpleQueryForLong();
	        // Converts the summed seconds to hours, so 5400 becomes 1.5. On any exception the
	        // alert is shown and 0.0 is returned.
	        dTotal = (lTotal / 3600.0);
	        
	        db.close();
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
		}
		return dTotal;
	}

	/**
	 * Return sum of timelog hours between start/stop time and specified project
	 * @param sProjectId - null=all projects	 
	 * @param StartDate - first date included
	 * @param StopDate - date before which records are included
	 */
	public String queryTotalHoursAsText(String sProjectId, Date StartDate, Date StopDate) {
		// Formats the same hour total with two decimal places.
		return Globals.DoubleToString(queryTotalHours(sProjectId, StartDate, StopDate), 2);
	}

	/**
	 * Return all timelog records
	 * @return Cursor 
	 */
	public Cursor queryAll() {
		// The cursor is returned open and the caller must close it. The result is null if the
		// query throws.
		Cursor cursor = null;
		String selectQuery;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			selectQuery = "SELECT * FROM " + TABLENAME;
		
			cursor = db.rawQuery(selectQuery, null);
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		return cursor;
	}
	
	/**
	 * Return timelog records for the specified period
	 * @return Cursor 
	 */
	public Cursor queryByValues(Date StartDate, Date StopDate) {
		String sDates;
		Cursor cursor = null;
		String selectQuery;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			sDates = "";
			// Uses the same day-based range as queryTotalHours: from the start of StartDate's day,
			// up to but not including StopDate's day.
			sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
			sDates += " AND ";
			sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";
			
			selectQuery = "SELECT * FROM "+ TABLENAME + " WHERE " + sDates;
		
			cursor = db.rawQuery(selectQuery, null);
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		return cursor;
	}

	/**
	 * Return timelog records modified after the specified date/time
	 * @return Cursor 
	 */
	public Cursor queryModifiedAfter(Date ModDate) {
		String sDates;
		Cursor cursor = null;
		String selectQuery;

		try {
			SQLiteDatabase db = this.getReadableDatabase();

			sDates = "";
			// The comparison is strict, so a row whose modified time equals ModDate in whole
			// seconds is not returned.
			sDates += COL_MODIFIED + " > '" + Globals.GetTotalSecondsAsString(ModDate) + "'";
			
			selectQuery = "SELECT * FROM "+ TABLENAME + " WHERE " + sDates; 		
			cursor = db.rawQuery(selectQuery, null);
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		return cursor;
	}	

	/**
	 * Return unexported timelogs to Standard Time
	 */
	public Cursor queryNotExportedToST() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();
		
			// Matches the "0" text that objectToRecord writes for an unexported flag.
			String selectQuery = "SELECT * FROM "+ TABLENAME + " WHERE stexported = '0'";		
			cursor = db.rawQuery(selectQuery, null);
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		return cursor;
	}
	
	/**
	 * Return unexported timelogs to QuickBooks
	 */
	public Cursor queryNotExportedToQB() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();
		
			String selectQuery = "SELECT * FROM "+ TABLENAME + " WHERE qbexported = '0'";		
			cursor = db.rawQuery(selectQuery, null);
		} catch ( Exception e ) {
			Globals.DatabaseErrorAlert(e);
		}
		return cursor;
	}
	
	/**
	 * Return all timelog records
	 * @return List of TimeLogSet objects
	 */
	public List<TimeLogSet> getAllRecords() {
		// Each list entry is a separate instance with only sGuid and sNotes filled in. All other
		// fields keep their defaults.
		List<TimeLogSet> records = new ArrayList<TimeLogSet>();

		String selectQuery = "SELECT " + 
				KEY_GUID + ", " +
				COL_NOTES + " FROM " + TABLENAME;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TimeLogSet timeLog = new TimeLogSet();
				timeLog.sGuid = cursor.getString(0);
				timeLog.sNotes = cursor.getString(1);
				
				records.add(timeLog);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return records;
	}
	
	/**
	 * Get timelog record count
	 */
	public int getRecordCount() {
		int nRecords;
		Cursor cursor;
		
		// Counts rows by fetching all of them and reading the cursor count.
		String countQuery = "SELECT  * FROM " + TABLENAME;
		SQLiteDatabase db = this.getReadableDatabase();
		cursor = db.rawQuery(countQuery, null);
		nRecords = cursor.getCount();
		cursor.close();
		db.close();
		return nRecords;
	}

	/**
	 * Return all timelog records
	 * @return List of RecordItem objects
	 */
	public List<RecordItem> getAllRecordListItems() {
		List<RecordItem> records = new ArrayList<RecordItem>();

		try {
			// Rows come back newest first. The getString indexes below depend on the order of
			// columns in this select list.
			String selectQuery = "SELECT " +
					KEY_GUID + ", " +
					COL_START + ", " +
					COL_DURATION + ", " +
					COL_NOTES + ", " +
					COL_CLIENTID + ", " +
					COL_PROJECTID + ", " +
					COL_CATEGORYID + ", " +
					COL_BILLABLE + ", " +
					COL_BILLED + ", " +
					COL_RUNNING + 
					" FROM " + TABLENAME +
					" ORDER BY " + COL_START + " desc";
	
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
	
			String sStart;
			String sBilling;
			String sHours;
			String sJob;
			String sNotes;
			String sProject;
			String sCategory;
			String sClient;
			String sRunning;
			long lDur;
			Date Start;
			boolean bRunning;
			if (cursor.moveToFirst()) {
				do {
					sStart = cursor.getString(1);
					Start = Globals.SecondsToDate(sStart);
					sStart = Globals.DateTimeShortFormat(Start);
					sHours = "[" + Globals.DurationToString(cursor.getString(2)) + "]";
					// Client, project and category ids are turned into display names through the
					// static getName helpers.
					sClient = ClientSet.getName(cursor.getString(4));
					sProject = ProjectSet.getName(cursor.getString(5));
					sCategory = CategorySet.getName(cursor.getString(6));
					// Non-empty names are joined with ", ". For example, client "A", no project
					// and category "C" give "A, C". If all three are empty, the noproject string
					// is shown.
					sJob = sClient;
					if (sProject.length() > 0 && sJob.length() > 0)
						sJob += ", ";
					sJob += sProject;
					if (sCategory.length() > 0 && sJob.length() > 0)
						sJob += ", ";
					sJob += sCategory;
					if (sJob.length() == 0)
						sJob = Globals.Context.getString(R.string.noproject);
					sBilling = "";
					// "Billed" is shown only for entries that are also billable.
					if (Globals.StringToBool(cursor.getString(7))) {
						sBilling += Globals.Context.getString(R.string.billable);
						if (Globals.StringToBool(cursor.getString(8))) {
							if (sBilling.length() > 0) {
								sBilling += ", ";
							}
							sBilling += Globals.Context.getString(R.string.billed);
						}
					}
					sRunning = "";
					bRunning = Globals.StringToBool(cursor.getString(9));
					// A running entry shows the time elapsed from Start to now instead of its
					// stored duration. The value is clamped to 0 when Start lies in the future.
					if (bRunning) {
						sRunning = Globals.Context.getString(R.string.running);
						lDur = Globals.GetTotalSeconds(Start, new Date());
						if (lDur < 0)
							lDur = 0;
						sHours = "[" + Globals.DurationToString(Long.toString(lDur)) + "]";
					}
					sNotes = cursor.getString(3);
					// Notes longer than 60 characters are cut to their first 59 characters plus
					// "...".
					if (sNotes != null && sNotes.length() > 60)
						sNotes = sNotes.substring(0, 59) + "...";
					
					RecordItem recordItem = new RecordItem();
					recordItem.sGuid = cursor.getString(0);
					recordItem.sUserText = "";
					recordItem.sText1 = sStart + "    " + sHours + "    " + sBilling + "    " + sRunning;
					recordItem.sText2 = sJob;
					recordItem.sText3 = sNotes;
		        	recordItem.sRecordType = "Timelog";
					records.add(recordItem);
				} while (cursor.moveToNext());
			}
	
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			Globals.DatabaseErrorAlert(e);
		}
	
		return records;
	}

	/**
	 * Async thread version of loading list.
	 */
	private class FillListThread extends AsyncTask<Void, RecordItem, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Builds the same items as getAllRecordListItems, but publishes each one as it is built
         * instead of collecting them into a list.
         */
        @Override
        protected Void doInBackground(Void... params) {

        	try {
				String selectQuery = "SELECT " +
						KEY_GUID + ", " +
						COL_START + ", " +
						COL_DURATION + ", " +
						COL_NOTES + ", " +
						COL_CLIENTID + ", " +
						COL_PROJECTID + ", " +
						COL_CATEGORYID + ", " +
						COL_BILLABLE + ", " +
						COL_BILLED + ", " +
						COL_RUNNING + 
						" FROM " + TABLENAME +
						" ORDER BY " + COL_START + " desc";
		
				// Opens the database through the outer instance, whose fields stay untouched
				// because only local variables are filled.
				SQLiteDatabase db = TimeLogSet.this.getWritableDatabase();
				Cursor cursor = db.rawQuery(selectQuery, null);
		
				String sStart;
				String sBilling;
				String sHours;
				String sJob;
				String sNotes;
				String sProject;
				String sCategory;
				String sClient;
				String sRunning;
				long lDur;
				Date Start;
				boolean bRunning;
				RecordItem recordItem;
				if (cursor.moveToFirst()) {
					do {
						sStart = cursor.getString(1);
						Start = Globals.SecondsToDate(sStart);
						sStart = Globals.DateTimeShortFormat(Start);
						sHours = "[" + Globals.DurationToString(cursor.getString(2)) + "]";
						sClient = ClientSet.getName(cursor.getString(4));
						sProject = ProjectSet.getName(cursor.getString(5));
						sCategory = CategorySet.getName(cursor.getString(6));
						sJob = sClient;
						if (sProject.length() > 0 && sJob.length() > 0)
							sJob += ", ";
						sJob += sProject;
						if (sCategory.length() > 0 && sJob.length() > 0)
							sJob += ", ";
						sJob += sCategory;
						if (sJob.length() == 0)
							sJob = Globals.Context.getString(R.string.noproject);
						sBilling = "";
						if (Globals.StringToBool(cursor.getString(7))) {
							sBilling += Globals.Context.getString(R.string.billable);
							if (Globals.StringToBool(cursor.getString(8))) {
								if (sBilling.length() > 0) {
									sBilling += ", ";
								}
								sBilling += Globals.Context.getString(R.string.billed);
							}
						}
						sRunning = "";
						bRunning = Globals.StringToBool(cursor.getString(9));
						if (bRunning) {
							sRunning = Globals.Context.getString(R.string.running);
							lDur = Globals.GetTotalSeconds(Start, new Date());
							if (lDur < 0)
								lDur = 0;
							sHours = "[" + Globals.DurationToString(Long.toString(lDur)) + "]";
						}
						sNotes = cursor.getString(3);
						if (sNotes != null && sNotes.length() > 60)
							sNotes = sNotes.substring(0, 59) + "...";
						
						recordItem = new RecordItem();
						recordItem.sGuid = cursor.getString(0);
						recordItem.sUserText = "";
						recordItem.sText1 = sStart + "    " + sHours + "    " + sBilling + "    " + sRunning;
						recordItem.sText2 = sJob;
						recordItem.sText3 = sNotes;
			        	recordItem.sRecordType = "Timelog";
			        	// Hands the item to onProgressUpdate, which runs on the main thread. Rows
			        	// reach the adapter one at a time, newest first.
			        	publishProgress(recordItem);
					} while (cursor.moveToNext());
				}
		
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			} catch (Exception e) {
				Globals.DatabaseErrorAlert(e);
			}
        	
            return null;        	
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(RecordItem... progress) {
        	// Only the first element is used, since each publishProgress call passes exactly one
        	// item.
        	RecordItem item = null;
        	if (progress != null && progress.length > 0)
        		item = progress[0];
        	if (item != null) {
            	adapter.add(item);
        	}
        }
	}
	
	/**
	 * Load list adapter asynchronously
	 */
	public void loadListAsync(RecordListAdapter listAdapter) {
		// The adapter is stored before execute, so onProgressUpdate always has a target.
		adapter = listAdapter;
		new FillListThread().execute();	
	}
	
	/**
	 * Update a single record
	 * @return int The number of rows affected (-1 if there was an error updating)
	 */
	public int updateRecord() {
		int nCount = 0;
		
		// Without a loaded guid, nothing is written and 0 is returned.
		if (sGuid != null && sGuid.length() != 0) {
			// Modified is stamped before objectToRecord runs, so the saved row carries the new
			// time and is picked up by queryModifiedAfter.
			Modified = new Date();
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = objectToRecord(false);        

		    try {
		        // updating row
		    	nCount = db.update(TABLENAME, values, KEY_GUID + " = ?",
		                new String[] { sGuid });		    				    
		    } catch (Exception e) {
		    	Globals.DatabaseErrorAlert(e);
		    	// -1 separates a failed update from 0, which means no row matched the guid.
		    	nCount = -1;
		    } 
		    db.close();
		}
	    return nCount;
	}

	/**
	 * Delete individual log record
	 * @param sGuid guid of record to delete
	 */
	public void deleteRecord(String sGuid) {
	    // The parameter hides the field, so the loaded record is not involved and sGuid keeps its
	    // value after the delete.
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(TABLENAME, KEY_GUID + " = ?",
	            new String[] { sGuid });
	    db.close();
	}

	/**
	 * Delete all records from timelog table
	 */
	public void deleteAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLENAME, null, null);
		db.close();
	}
	
	/**
	 * Start the current timelog item
	 */
	public void startTimer() {
		// Sets Start and Stop to now with a zero duration, then applies rounding. In mode 1 with
		// the never-zero option, Stop can move one rounding step past Start. Nothing is saved
		// until updateRecord is called.
		bRunning = true;
		Start = new Date();
		Stop = new Date();
		Duration = 0;
		checkRoundFields();
	}	

	/**
	 * Stop the current timelog item
	 */
	public void stopTimer() {
		bRunning = false;
		Stop = new Date();
		// Duration is measured from the stored Start to now before rounding, so rounding may then
		// move Stop or change Duration.
		Duration = Globals.GetTotalSeconds(Start, Stop);
		checkRoundFields();
	}	
	
	/**
	 * Return a formatted string from the specified field name
	 */
	public String GetColumnText(String sField) {
		// The first matching field wins, and an unknown field gives "". The username and userid
		// columns both return sUsername. Client, project and category ids are resolved to names
		// through new instances of their sets. COL_PROJTASKID holds the same text as
		// COL_PROJECTTASKID, so it gives "".
		return sField.equals(KEY_GUID) ? this.sGuid :
			sField.equals(COL_CREATED) ? Globals.DateTimeShortFormat(this.Created) :
			sField.equals(COL_MODIFIED) ? Globals.DateTimeShortFormat(this.Modified) :
			sField.equals(COL_START) ? Globals.DateTimeShortFormat(this.Start) :
			sField.equals(COL_STOP) ? Globals.DateTimeShortFormat(this.Stop) :
			sField.equals(COL_DURATION) ? Globals.DurationToString(Long.toString(this.Duration)) :
		    sField.equals(COL_NOTES) ? this.sNotes :
		    sField.equals(COL_USERNAME) ? this.sUsername :
		    sField.equals(COL_USERID) ? this.sUsername :
		    sField.equals(COL_CLIENTID) ? new ClientSet().getNameByGuid(this.sClientId) :
		    sField.equals(COL_PROJECTID) ? new ProjectSet().getNameByGuid(this.sProjectId) :
		    sField.equals(COL_SUBPROJID) ? "" :
		    sField.equals(COL_CATEGORYID) ? new CategorySet().getNameByGuid(this.sCategoryId) :
		    sField.equals(COL_PROJECTTASKID) ? "" :
			sField.equals(COL_BILLABLE) ? (this.bBillable ? "1" : "0") :
			sField.equals(COL_BILLED) ? (this.bBilled ? "1" : "0") :
			sField.equals(COL_CLIENTRATE) ? Globals.DoubleToString(this.dClientRate, 2) :
			sField.equals(COL_COSTCLIENT) ? Globals.DoubleToString(this.dCostClient, 2) :
			sField.equals(COL_PAYTYPE) ? Integer.toString(this.nPaytype) :
			sField.equals(COL_TEXT1) ? this.sText1 :
			sField.equals(COL_TEXT2) ? this.sText2 :
			sField.equals(COL_TEXT3) ? this.sText3 : "";
	}
	
	/**
	 * Return formatted header column label for the specified field name
	 */
	public String GetCSVFieldHeaderText(String sField) {
		// Field names with no label here are returned unchanged.
		if (sField.equals(KEY_GUID)) sField = "Guid";
		else if (sField.equals(COL_CREATED)) sField = "Created";
		else if (sField.equals(COL_MODIFIED)) sField = "Modified";
		else if (sField.equals(COL_START)) sField = "Start";
		else if (sField.equals(COL_STOP)) sField = "Stop";
		else if (sField.equals(COL_DURATION)) sField = "Actual work";
		else if (sField.equals(COL_NOTES)) sField = "Notes";
		else if (sField.equals(COL_USERNAME)) sField = "User";
		else if (sField.equals(COL_USERID)) sField = "User";
		else if (sField.equals(COL_CLIENTID)) sField = "Client";
		else if (sField.equals(COL_PROJECTID)) sField = "Project";
		else if (sField.equals(COL_SUBPROJID)) sField = "Subproject";
		else if (sField.equals(COL_CATEGORYID)) sField = "Category";
		else if (sField.equals(COL_PROJECTTASKID)) sField = "Project Task";
		else if (sField.equals(COL_BILLABLE)) sField = "Billable";
		else if (sField.equals(COL_BILLED)) sField = "Billed";
		else if (sField.equals(COL_CLIENTRATE)) sField = "Client rate";
		else if (sField.equals(COL_COSTCLIENT)) sField = "Cost client";
		else if (sField.equals(COL_PAYTYPE)) sField = "Pay type";
		else if (sField.equals(COL_TEXT1)) sField = "Text 1";
		else if (sField.equals(COL_TEXT2)) sField = "Text 2";
		else if (sField.equals(COL_TEXT3)) sField = "Text 3";
		
		return sField;
	}	
	
	/**
	 * Return comma delimited header line for exported file
	 */
	public String GetCSVFieldHeader() {
		// Labels are joined by commas in sCSVFields order and are not passed through
		// CheckQuotedValue.
		String sHeader = "";
		String sField;
		int nFields = sCSVFields.length;
		
		for (int i = 0; i < nFields; i++) {
			sField = sCSVFields[i];
			if (sHeader.length() > 0) {
				sHeader += ",";
			}
			sHeader += GetCSVFieldHeaderText(sField);
		}		
		return sHeader;
	}

	/**
	 * Return comma-delimited file of timelogs
	 * @return String FileText
	 */
	public String GetCSVFileText(boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll, Date Start, Date End) {
		// The flags are checked in order, and each one replaces the earlier cursor, so ExportAll
		// wins over NotExported, which wins over DateRange. With no flag set, only the header line
		// is returned. The not-exported choice uses the ST flag.
		String sValue;
		String sLine;
		String sField;
		int i;
		int nFields;
		String sData;
		Cursor cursor = null;

		nFields = this.sCSVFields.length;
		sData = GetCSVFieldHeader();
		if (bExportDateRange) {
			cursor = queryByValues(Start, End);
		}
		if (bExportNotExported) {
			cursor = queryNotExportedToST();
		}
		if (bExportExportAll) {
			cursor = queryAll();
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Loads each row into this object's fields so that GetColumnText can format
					// it. After the loop the object holds the last exported row.
					recordToObject(cursor);
					sLine = "";
					for (i = 0; i < nFields; i++) {
						sField = this.sCSVFields[i];
						sValue = GetColumnText(sField);
						// Each value goes through CheckQuotedValue before it is joined with
						// commas.
						sValue = Globals.CheckQuotedValue(sValue);
						if (sLine.length() > 0) {
							sLine += ",";
						}
						sLine += sValue;
					}
					if (sData.length() > 0) {
						// Rows are separated by CRLF. Because the header is already in sData, each
						// data row starts on its own line after it.
						sData += "\r\n";
					}
					sData += sLine;
				} while(cursor.moveToNext());
				cursor.close();
			} else {
				cursor.close();
			}
		}
		return sData;
	}	

	/**
	 * Return IIF formatted file string (only certain columns included in timelog format)
	 * @return String of record data
	 */
	public String GetIIFFileText(boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll, Date StartRange, Date EndRange) {
		String sData = "";
		String sProjectName;
		String sQBEmployee;
		String sCategory;
		String sCustomer;
		String sDate;
		String sDescription;
		String sDuration;
		String sCompanyName;
		String sCompanyNum;
		String sBillable;
		String sJob = "";
		double dHours;
		Cursor cursor = null;

		sCompanyName = Globals.GetAppSetting("QBCompanyName");
		sCompanyNum = Globals.GetAppSetting("QBCompanyNum");

		// Both the company name and company number settings must be non-empty. Otherwise an empty
		// string is returned, with no header and no rows.
		if (sCompanyName != null && sCompanyName.length() != 0) {
			if (sCompanyNum != null && sCompanyNum.length() != 0) {
				sData += "!TIMERHDR\tVER\tREL\tCOMPANYNAME\tIMPORTEDBEFORE\tFROMTIMER\tCOMPANYCREATETIME" + "\r\n";
				sData += "TIMERHDR\t100\t0\t" + sCompanyName + "\tN\tY\t" + sCompanyNum + "\r\n";
				sData += "\r\n";
				sData += "!TIMEACT\tDATE\tJOB\tEMP\tITEM\tPITEM\tDURATION\tPROJ\tNOTE\tXFERTOPAYROLL\tBILLINGSTATUS" + "\r\n";
			
				// Uses the same precedence as the CSV export, except that the not-exported choice
				// uses the QB flag.
				if (bExportDateRange) {
					cursor = queryByValues(StartRange, EndRange);
				}
				if (bExportNotExported) {
					cursor = queryNotExportedToQB();
				}
				if (bExportExportAll) {
					cursor = queryAll();
				}
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							recordToObject(cursor);
							sDate = Globals.DateShortFormat(Start);
							
							sCustomer = ClientSet.getName(sClientId);
							sJob = ProjectSet.getName(sProjectId);
							
							// Builds "customer:job" when both exist. For example, "A" and "B" give
							// "A:B". With no customer, only the job is used.
							sProjectName = sCustomer;
							if (sCustomer != null && sCustomer.length() > 0
									&& sJob != null && sJob.length() > 0) {
								sProjectName += ":" + sJob;
							}
							if (sCustomer == null || sCustomer.length() == 0) {
								sProjectName = sJob;
							}
							sQBEmployee = Globals.GetAppSetting("QBEmployee");
							sCategory = CategorySet.getName(sCategoryId);
							sDescription = sNotes;
							// Converts seconds to hours with two decimals, so 5400 seconds becomes
							// 1.5 hours before formatting.
							dHours = Duration / 3600.0;
							sDuration = Globals.DoubleToString(dHours, 2);
							sBillable = bBillable ? "1" : "0";

							sData += "TIMEACT"; sData += "\t";
							sData += sDate; sData += "\t";
							sData += sProjectName; sData += "\t";
							sData += sQBEmployee; sData += "\t";
							sData += sCategory; sData += "\t";
							sData += ""; sData += "\t";  // Parent Item
							sData += sDuration; sData += "\t";
							// The PROJ column is filled from sText3 and the NOTE column from the
							// notes, matching the order of the TIMEACT header.
							sData += sText3; sData += "\t";
							sData += sDescription; sData += "\t";
							// XFERTOPAYROLL is always "N", and BILLINGSTATUS is "1" or "0" taken
							// from the billable flag.
							sData += "N"; sData += "\t";
							sData += sBillable;
			
							sData += "\r\n";
						} while(cursor.moveToNext());
						cursor.close();
					} else {
						cursor.close();
					}
				}			
			}
		}
		return sData;
	}	
	
	/**
	 * Set the Exported To Standard Time flags for the selected records.
	 */
	public void SetSTExportedFlag(boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll, Date StartDate, Date StopDate) {
		String sDates;
		String sWhere;
		String sSql;
		
		// Uses the same choice rules as the exporters: the last true flag decides, and ExportAll
		// leaves no where clause, so every row is flagged.
		SQLiteDatabase db = this.getReadableDatabase();

		sDates = "";
		sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
		sDates += " AND ";
		sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";

		// Set the where condition
		sWhere = "";
		if (bExportDateRange) {
			sWhere = sDates;
		}
		if (bExportNotExported) {
			sWhere = COL_STEXPORTED + " = '0'";
		}
		if (bExportExportAll) {
			sWhere = "";
		}
		// The Modified column is not changed, so these flag updates do not appear in
		// queryModifiedAfter.
		sSql = "update timelogs set stexported=1";
		if (sWhere.length() > 0) {
			sSql += " where " + sWhere;
		}
		db.execSQL(sSql);
	}

	/**
	 * Set the Exported To QuickBooks flags for records within the specified date range.
	 * @param bExportDateRange - true=update timelogs with date >= StartDate and < StopDate
	 * @param bExportNotExported - true=update timelog where qbexported=0
	 * @param bExportExportAll - true=update all timelogs
	 * @param StartDate - first date of records to update
	 * @param StopDate - last date of records to update
	 */
	public void SetQBExportedFlag(boolean bExportDateRange, boolean bExportNotExported, boolean bExportExportAll, Date StartDate, Date StopDate) {
		String sDates;
		String sWhere;
		String sSql;
		
		// Mirrors SetSTExportedFlag, but sets and tests the qbexported column.
		SQLiteDatabase db = this.getReadableDatabase();

		sDates = "";
		sDates += COL_START + " >= '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StartDate)) + "'";
		sDates += " AND ";
		sDates += COL_START + " < '" + Globals.GetTotalSecondsAsString(Globals.GetDateOnly(StopDate)) + "'";

		// Set the where condition
		sWhere = "";
		if (bExportDateRange) {
			sWhere = sDates;
		}
		if (bExportNotExported) {
			sWhere = COL_QBEXPORTED + " = '0'";
		}
		if (bExportExportAll) {
			sWhere = "";
		}
		// With no flag true, sWhere stays empty and every row is marked as exported.
		sSql = "update timelogs set qbexported=1";
		if (sWhere.length() > 0) {
			sSql += " where " + sWhere;
		}
		db.execSQL(sSql);
	}

	/**
	 * @param cursor Current record data to send
	 * @param soapColumns receives the column names
	 * @param soapValues receives the column values
	 */
	public void GetSyncValues(Cursor cursor, SoapObject soapColumns, SoapObject soapValues) {
		String sColumn;
		String sValue;
		// Date values come from this object's fields and not from the cursor, so recordToObject
		// must already have loaded the same row. Otherwise the dates of another record are sent.
		int nColumns = cursor.getColumnCount();
		
		for (int i = 0; i < nColumns; i++) {
			sColumn = cursor.getColumnName(i);
        	sValue = cursor.getString(i);
        	if (sColumn.equals(COL_CREATED)) {
        		sValue = Globals.DateTimeSQLFormat(this.Created);
        	}
        	if (sColumn.equals(COL_MODIFIED)) {
        		sValue = Globals.DateTimeSQLFormat(this.Modified);
        	}
        	if (sColumn.equals(COL_START)) {
        		sValue = Globals.DateTimeSQLFormat(this.Start);
        		// The column is renamed after the comparison, so the later checks see "starttime"
        		// and do not match it again.
        		sColumn = "starttime";
        	}
        	if (sColumn.equals(COL_STOP)) {
        		sValue = Globals.DateTimeSQLFormat(this.Stop);
        		sColumn = "endtime";
        	}
        	if (sColumn.equals(COL_NOTES)) {
        		sColumn = "desc";
        	}
        	if (sColumn.equals(COL_USERNAME)) {
        		// Both the username and the userid are sent as empty strings.
        		sValue = ""; // username is sent blank
        	}
        	if (sColumn.equals(COL_USERID)) {
        		sValue = ""; // userid is sent blank
        	}
        	// This value comes from the loaded field instead of the cursor, and the column is sent
        	// under the name "subsystemid".
        	if (sColumn.equals(COL_SUBPROJID)) {
        		sValue = this.sSubprojectId;
        		sColumn = "subsystemid";
        	}
        	if (sColumn.equals(COL_BILLABLE)) {
        		// The billable and billed flags are sent as the words "true" or "false" instead of
        		// the stored "1"/"0".
        		if (this.bBillable) {
        			sValue = "true";
        		} else {
        			sValue = "false";
        		}
        	}
        	if (sColumn.equals(COL_BILLED)) {
        		if (this.bBilled) {
        			sValue = "true";
        		} else {
        			sValue = "false";
        		}
        	}
        	if (sColumn.equals(COL_TEXT1)) {
        		sColumn = "usertext1";
        	}
        	if (sColumn.equals(COL_TEXT2)) {
        		sColumn = "usertext2";
        	}
        	if (sColumn.equals(COL_TEXT3)) {
        		sColumn = "usertext3";
        	}
        	// The running flag and the two export flags are never sent. Names and values are added
        	// in the same step, so the two lists pair up by position.
        	if (!sColumn.equals(COL_RUNNING) && !sColumn.equals(COL_STEXPORTED) && !sColumn.equals(COL_QBEXPORTED)) {
	        	soapColumns.addProperty("string", sColumn);
	        	soapValues.addProperty("string", sValue);
        	}
		}
	}

}
