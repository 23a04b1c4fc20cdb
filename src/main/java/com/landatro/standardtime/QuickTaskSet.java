/*
 * Stores quick tasks in the quicktasks table of the shared app database and starts timers from
 * them; each quick task is a saved set of client, project, subproject, category and project-task
 * ids with a name and a billable flag. An instance acts as a one-row buffer: newRecord, getRecord,
 * getRecordByName and queryByValues replace values and sGuid, setValue edits values, and
 * updateRecord writes values back to the row whose guid is sGuid. Each database call opens and
 * closes its own connection. Static helpers build a temporary instance per call, and startTimer
 * and checkAddQuickTask copy the key ids between a time log and a quick task.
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

public class QuickTaskSet extends SQLiteOpenHelper {
	private static final String TABLENAME = "quicktasks";
	private static final String KEY_GUID = "guid";

	/**
	 * Guid of the row currently held in values, and the key that updateRecord writes to. It is
	 * empty when nothing is loaded or the last load or insert failed.
	 */
	public String sGuid = "";
	public QuickTaskSet() {
		// Opens through the application context of Globals.Context, so Globals.Context must be set
		// before any instance is created.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	/**
	 * Column values of the current row, all held as strings. Each load or new record replaces the
	 * whole map, so setValue edits made before a load are lost.
	 */
	ContentValues values = new ContentValues();
	
	/**
	 * The lifecycle hooks are empty, so this helper never creates or alters quicktasks. It only
	 * shares UpdateDbSet's database name and version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) { }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	
	public void setValue(String sDbColumn, String sValue) {
		values.put(sDbColumn, sValue);
	}
	
	public String getValue(String sDbColumn) {
		return values.getAsString(sDbColumn);
	}
	public int getValueAsInt(String sDbColumn) {
		return values.getAsInteger(sDbColumn);
	}
	public double getValueAsDouble(String sDbColumn) {
		return values.getAsDouble(sDbColumn);
	}
	public Date getValueAsDate(String sDbColumn) {
		return Globals.SecondsToDate(values.getAsString(sDbColumn));
	}
	/**
	 * A column counts as a valid date when its stored integer is positive; for example, '0' gives
	 * false.
	 */
	public boolean isValueValidDate(String sDbColumn) {
		return values.getAsInteger(sDbColumn) > 0;
	}
	
	/**
	 * Inserts a row with the given guid, or with a random UUID when the guid is null or empty, and
	 * keeps it as the current row. Returns the guid on success. If the insert throws, the error
	 * goes to Globals.DatabaseErrorAlert and an empty string is returned.
	 */
	public String newRecord(String sNewGuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		if (sNewGuid == null || sNewGuid.length() == 0)
			sNewGuid = UUID.randomUUID().toString();

		values = new ContentValues();
		values.put("guid", sNewGuid);
		values.put("created", Globals.GetTotalSecondsAsString(new Date()));
		values.put("modified", Globals.GetTotalSecondsAsString(new Date()));
		values.put("lastused", Globals.GetTotalSecondsAsString(new Date()));
		values.put("active", "1");
		values.put("staging", "0");
		
		// Cleared before the insert so that a failed insert leaves no stale guid for updateRecord
		// to target.
		sGuid = "";
		try {
			db.insertOrThrow(TABLENAME, null, values);
			sGuid = sNewGuid;
		}
		catch (SQLException ex) {
			Globals.DatabaseErrorAlert(ex);
		}
		
		db.close();				// Closing database connection
		
		return sGuid;
	}
	
	// Set member variables for specified record
	public boolean getRecord(String sFindGuid) {
		if (sFindGuid == null || sFindGuid.length() == 0)
			return false;

		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first matching row is used, and every column is copied through getString, so
		// numbers are kept in text form.
		Cursor cursor = db.query(TABLENAME, new String[] { "*" }, KEY_GUID + "=?", new String[] { sFindGuid }, null, null, null, null);

		// Reset before the cursor is checked, so a miss leaves the instance empty rather than
		// holding the previous row.
		sGuid = "";
		values = new ContentValues();
		if (cursor != null && cursor.moveToFirst()) {
		 	String Columns[] = cursor.getColumnNames();
			for (int ii=0; ii<Columns.length; ii++) {
				values.put(Columns[ii], cursor.getString(ii));
			}
			sGuid = getValue("guid");
			cursor.close();
			db.close();
			return true;
		}
		if (cursor != null)
			cursor.close();
		
		if (db != null)
			db.close();

		return false;
	}

	// Find a record by name, optionally limited to a project and to project tasks
	public boolean getRecordByName(String sName, String sProjectId, Boolean bProjectTaskOnly) {
		
		if (sName == null || sName.length() == 0)
			return false;
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Names match case-insensitively. The project filter is added only when a project id is
		// given. With bProjectTaskOnly, a non-empty projecttaskid is also required; for example,
		// name 'Design', project 'P1' and true give three ANDed conditions with two bound
		// parameters.
		String sWhere = "(name =? COLLATE NOCASE)";
		String[] cParams = new String[] { sName };
		if (sProjectId != null && sProjectId.length() > 0) {
			sWhere += " AND ";
			sWhere += "(projectid =? COLLATE NOCASE)";
			cParams = new String[] { sName, sProjectId };
		}
		if (bProjectTaskOnly) {
			sWhere += " AND ";
			sWhere += "(projecttaskid IS NOT NULL AND projecttaskid <> '')";
		}
		Cursor cursor = db.query(TABLENAME, new String[] { "*" }, sWhere, cParams, null, null, null, null);

		sGuid = "";
		values = new ContentValues();
		if (cursor != null && cursor.moveToFirst()) {
		 	String Columns[] = cursor.getColumnNames();
			for (int ii=0; ii<Columns.length; ii++) {
				values.put(Columns[ii], cursor.getString(ii));
			}
			sGuid = getValue("guid");
		}
			
		if (cursor != null)
			cursor.close();
		
		if (db != null)
			db.close();

		// Success is judged by the loaded guid, so a row with an empty guid counts as not found.
		return sGuid.length() > 0;
	}

	/**
	 * Matches only quick tasks tied to a project task; returns an empty string when none matches.
	 */
	public static String getId(String sName, String sProjectId) {
		if (sName == null || sName.length() == 0)
			return "";
		
		QuickTaskSet qts = new QuickTaskSet();
		qts.getRecordByName(sName, sProjectId, true);
		
		return qts.sGuid;
	}
	
	public int getRecordCount() {
		// Counts by fetching every row and reading the cursor size.
		String countQuery = "SELECT  * FROM " + TABLENAME;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int nRecords = cursor.getCount();
	    cursor.close();
	    db.close();
	    
	    return nRecords;
	}
	
	public static boolean hasRecords() {
		QuickTaskSet qts = new QuickTaskSet();
		return qts.getRecordCount() > 0;
	}
	
	/**
	 * Returns the guid of a quick task whose key ids match the running time log. Returns an empty
	 * string when no time log is running or none matches.
	 */
	public static String queryRunningQuickTask() {
		String sGuid = "";
		
		// First check to see if a TimeLog is running....
		TimeLogSet tls = new TimeLogSet();
		String sTimeLogId = tls.queryRunningTimeLog();
		if (sTimeLogId != null && sTimeLogId.length() > 0) {
			// Now see if an identical QuickTask exists
			QuickTaskSet qts = new QuickTaskSet();
			sGuid = qts.queryByValues(tls.sClientId, tls.sProjectId, tls.sCategoryId, tls.sSubprojectId, tls.sProjectTaskId);
		}
		
		return sGuid;
	}
	
	/**
	 * Order matters: any running timer is stopped before the new time log is created and started,
	 * and lastused is stamped only after that log is saved. If the time log insert fails, the old
	 * timer is already stopped but lastused is left unchanged.
	 */
	public static void startTimer(String sQuickTaskId) {
		if (sQuickTaskId == null || sQuickTaskId.length() == 0)
			return;
		
		// Retrieve QuickTask
		QuickTaskSet qts = new QuickTaskSet();
		if (qts.getRecord(sQuickTaskId)) {

			// Stop any running timer
			Globals.StopTimer(false);
			
			// Create new TimeLog
			TimeLogSet tls = new TimeLogSet();
			String sTimeLogId = tls.newRecord("", 0.0, "");
			
			if (sTimeLogId == null || sTimeLogId.length() == 0)
				return ;

			// Copy values from QuickTask to new TimeLog
			tls.sNotes = qts.getValue("name");
			tls.sClientId = qts.getValue("clientid");
			tls.sProjectId = qts.getValue("projectid");
			tls.sSubprojectId = qts.getValue("subprojectid");
			tls.sCategoryId = qts.getValue("categoryid");
			tls.sProjectTaskId = qts.getValue("projecttaskid");
			tls.bBillable = Globals.StringToBool(qts.getValue("billable"));
			
			// Start the timer & mark it "running"
			tls.startTimer();
			tls.updateRecord();
			
			// Update LastUsed
			qts.setValue("lastused", Globals.GetTotalSecondsAsString(new Date()));
			// qts still holds the full row from getRecord, so this writes every column back, with
			// only lastused and modified changed.
			qts.updateRecord();
		}
	}

	// Return Name Based on GUID
	public String getNameByGuid(String sGuid) {
		String sName = "";
		if (sGuid != null && sGuid.length() != 0) {
			// The found flag is ignored. On a miss, values is empty and getValue returns null
			// rather than an empty string.
			getRecord(sGuid);
			sName = getValue("name");
		}
		return sName;
	}
	
	// Select QuickTask Name Based on GUID
	public static String getName(String sId) {
		String sName = "";
		if (sId != null && sId.length() != 0) {
			QuickTaskSet qts = new QuickTaskSet();
			sName = qts.getNameByGuid(sId);
		}
		return sName;
	}
	
	/**
	 * Fills aboutQuickTaskFmt with the client, project and category names and a localized yes or
	 * no for billable, in that order. Returns an empty string when the quick task is not found.
	 */
	public static String getAboutText(String sQuickTaskId) {
		String sAbout = "";
		
		QuickTaskSet qts = new QuickTaskSet();
		if (!qts.getRecord(sQuickTaskId))
			return sAbout;

		String sClient = ClientSet.getName(qts.getValue("clientid"));
		String sProject = ProjectSet.getName(qts.getValue("projectid"));
		String sCategory = CategorySet.getName(qts.getValue("categoryid"));
		String sBillable = Globals.StringToBool(qts.getValue("billable")) ? Globals.Context.getString(R.string.yes) : Globals.Context.getString(R.string.no);
		sAbout = String.format(Globals.Context.getString(R.string.aboutQuickTaskFmt), sClient, sProject, sCategory, sBillable);
		
		return sAbout;
	}
	
	/**
	 * The column order in the SELECT fixes the getString indexes below. If an error occurs, it is
	 * reported and the rows read so far are returned.
	 */
	public List<QuickTaskListItem> queryQuickTaskList(String sProjectId) {
		List<QuickTaskListItem> records = new ArrayList<QuickTaskListItem>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			String selectQuery = "SELECT guid, name, clientid, projectid, subprojectid, categoryid, projecttaskid, billable FROM quicktasks ";
			selectQuery += " WHERE projectid = ?";
			selectQuery += " ORDER BY name";
			
			// Open Database
			db = this.getWritableDatabase();
			
			// Execute Query
			cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(sProjectId) });
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					QuickTaskListItem qtListItem = new QuickTaskListItem();
					qtListItem.sQuickTaskId = cursor.getString(0);
					qtListItem.sName = cursor.getString(1);
					qtListItem.sClientId = cursor.getString(2);
					qtListItem.sProjectId = cursor.getString(3);
					qtListItem.sSubProjectId = cursor.getString(4);
					qtListItem.sCategoryId = cursor.getString(5);
					qtListItem.sProjectTaskId = cursor.getString(6);
					qtListItem.bBillable = Globals.StringToBool(cursor.getString(7));
					records.add(qtListItem);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Globals.DatabaseErrorAlert(ex);
		}
		
		if (cursor != null)
			cursor.close();
			
		if (db != null)
			db.close();
		
		return records;
	}

	// Only return a valid GUID if all key values match
	public String queryByValues(String sClientId, String sProjectId, String sCategoryId, String sSubprojectId, String sProjectTaskId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			String selectQuery = "SELECT * FROM quicktasks WHERE ";
			
			String sWhere = "";
			List<String> whereArgs = new ArrayList<String>();
			if (sProjectTaskId == null || sProjectTaskId.length() == 0) {
				if (sClientId != null && sClientId.length() > 0) {
					if (sWhere.length() > 0) sWhere += " AND ";
					sWhere += "clientid = ?";
					whereArgs.add(sClientId);
				}
				if (sProjectId != null && sProjectId.length() > 0) {
					if (sWhere.length() > 0) sWhere += " AND ";
					sWhere += "projectid = ?";
					whereArgs.add(sProjectId);
				}
				if (sSubprojectId != null && sSubprojectId.length() > 0) {
					if (sWhere.length() > 0) sWhere += " AND ";
					sWhere += "subprojectid = ?";
					whereArgs.add(sSubprojectId);
				}
				if (sCategoryId != null && sCategoryId.length() > 0) {
					if (sWhere.length() > 0) sWhere += " AND ";
					sWhere += "categoryid = ?";
					whereArgs.add(sCategoryId);
				}
			} else {
				if (sProjectTaskId != null && sProjectTaskId.length() > 0) {
					if (sWhere.length() > 0) sWhere += " AND ";
					sWhere += "projecttaskid = ?";
					whereArgs.add(sProjectTaskId);
				}
			}
			// With no criteria, the method returns before opening the database instead of matching
			// every row.
			if (sWhere == null || sWhere.length() == 0)
				return "";

			// Open Database
			db = this.getReadableDatabase();

			selectQuery += sWhere;
			
			// Execute Query
			cursor = db.rawQuery(selectQuery, whereArgs.toArray(new String[0]));
			
			sGuid = "";
			values = new ContentValues();
			if (cursor != null && cursor.moveToFirst()) {
			 	String Columns[] = cursor.getColumnNames();
				for (int ii=0; ii<Columns.length; ii++) {
					values.put(Columns[ii], cursor.getString(ii));
				}
				sGuid = getValue("guid");
				// Closed here because a match returns early and skips the closing code below.
				cursor.close();
				db.close();
				return sGuid;
			}
		} catch (Exception ex) {
			Globals.DatabaseErrorAlert(ex);
		}
		
		if (cursor != null)
			cursor.close();
			
		if (db != null)
			db.close();
		
		return sGuid;
	}
	
	// If this timelog does not already have a QuickTask associated, AddUpdate one
	public static String checkAddQuickTask(TimeLogSet tls)	{
		QuickTaskSet qts = new QuickTaskSet();
		String sGuid = qts.queryByValues(tls.sClientId, tls.sProjectId, tls.sCategoryId, tls.sSubprojectId, tls.sProjectTaskId);
		if (sGuid != null && sGuid.length() > 0)
			return sGuid;
		
		// newRecord leaves its defaults and the new guid loaded, so the setValue calls and
		// updateRecord below fill in that same row. If the insert fails, sGuid stays empty,
		// updateRecord does nothing and an empty string is returned.
		sGuid = qts.newRecord("");
		// If ProjectTaskId is Blank use the Category name
		String sName = "";
		// Project-task logs get the fixed name '[Project Task]'; all others are named after their
		// category.
		if (tls.sProjectTaskId != null && tls.sProjectTaskId.length() > 0)
			sName = "[Project Task]";
		else
			sName = CategorySet.getName(tls.sCategoryId);
		qts.setValue("name", sName);
		qts.setValue("clientid", tls.sClientId);
		qts.setValue("projectid", tls.sProjectId);
		qts.setValue("subprojectid", tls.sSubprojectId);
		qts.setValue("categoryid", tls.sCategoryId);
		qts.setValue("projecttaskid", tls.sProjectTaskId);
		qts.setValue("billable", tls.bBillable ? "1" : "0");
		qts.updateRecord();
		
		return sGuid;
	}
	
	// Update the record with the current GUID value
	public int updateRecord() {
		int nResponse = 0;
		if (sGuid != null && sGuid.length() != 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			values.put("modified", Globals.GetTotalSecondsAsString(new Date()));
			try {
				// Sends the whole values map, so every loaded column, guid included, is written
				// back.
				nResponse = db.update(TABLENAME, values, KEY_GUID + " = ?", new String[] { sGuid });
			}
			catch (Exception ex) {
				Globals.DatabaseErrorAlert(ex);
				nResponse = -1;
			}
			db.close();
		}
		
		return nResponse;
	}
	
	// Delete a Record
	public void deleteRecord(String sGuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by the given guid, not by the loaded sGuid, and leaves values untouched.
		db.delete(TABLENAME, KEY_GUID + " = ?", new String[] { sGuid });
		db.close();
	}
	
	public void deleteAllRecords() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row in the table.
		db.delete(TABLENAME, null, null);
		db.close();
	}
}
