/*
 * Stores and reads rows of the "projects" table, with each instance serving both as the database
 * helper and as the holder of one loaded row in its public fields. Lookups such as getRecord and
 * getRecordByName query by key or name and copy the first matching row into the fields through
 * recordToObject. Writes build their column values from the fields through objectToRecord. Dates
 * are stored as second-count strings and the active flag as "1" or "0". The lifecycle callbacks do
 * nothing, so the table has to exist already in the database named by UpdateDbSet. The static
 * helpers each create a short-lived instance for a single lookup or update.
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

public class ProjectSet extends SQLiteOpenHelper {
	
	public static final String KEY_GUID = new String("guid");
	public static final String COL_CREATED = new String("created");
	public static final String COL_MODIFIED = new String("modified");
	public static final String COL_NAME = new String("name");
	public static final String COL_ACTIVE = new String("active");
	public static final String COL_CLIENTID = new String("clientid");
    private static final String TABLENAME = new String("projects");

	/**
	 * Starts as null. Any lookup with a non-empty key or name resets it to "", so an empty value
	 * after a lookup means no row matched.
	 */
	public String sGuid;
	public Date Created = new Date();
	public Date Modified = new Date();
	public String sName = "";
	public boolean bActive = true;
	public String sClientId = "";
	
	/**
	 * Reads Globals.Context, so that has to be set before any ProjectSet is constructed.
	 */
	public ProjectSet() {
		super(Globals.Context.getApplicationContext(), 
			  UpdateDbSet.DATABASE_NAME, null,
			  UpdateDbSet.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}
	/**
	 * Columns are read by name, so the cursor has to include all six of them, as a "*" query does.
	 * A null cursor leaves every field unchanged.
	 */
	protected void recordToObject(Cursor cursor) {
		if (cursor!=null) {
    		sGuid       = Globals.getCursorString(cursor, KEY_GUID);
    		Created     = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_CREATED));
    		Modified    = Globals.SecondsToDate(Globals.getCursorString(cursor, COL_MODIFIED));
    		sName       = Globals.getCursorString(cursor, COL_NAME);
    		bActive     = Globals.StringToBool(Globals.getCursorString(cursor, COL_ACTIVE));
    		sClientId   = Globals.getCursorString(cursor, COL_CLIENTID);
		}
	}
	
	/**
	 * The key is added only for a new record, so update values never change a row's guid. For
	 * example, bActive true with Modified at 1000 seconds gives active "1" and modified "1000".
	 */
	protected ContentValues objectToRecord(boolean bNewRecord) {
		ContentValues values = new ContentValues();
		
		if (bNewRecord) {
			// Creating a new entry
			values.put(KEY_GUID, UUID.randomUUID().toString());
		}
		values.put(COL_CREATED, Globals.GetTotalSecondsAsString(Created));
		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(Modified));
		values.put(COL_NAME, sName);
		values.put(COL_ACTIVE, (bActive ? "1" : "0"));
		values.put(COL_CLIENTID, sClientId);
		
		return values;
	}
		
	/**
	 * Only Modified is taken from the caller. Created keeps whatever the field holds, which on a
	 * fresh instance is its construction time.
	 */
	public String newRecord(String sNewName, String sNewGuid, Date NewModified, String sNewClientId) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	Modified = NewModified;
    	
    	this.sName  = sNewName;
    	this.bActive = true;
    	this.sClientId = sNewClientId;
    	
    	// Passing true when no guid is supplied makes objectToRecord add a random UUID; a supplied
    	// guid is put in its place on the next lines.
    	ContentValues values = objectToRecord((sNewGuid==null || sNewGuid.length()==0));
    	if (sNewGuid!=null && sNewGuid.length() > 0) {
    		values.put(KEY_GUID, sNewGuid);
    	}
    	
    	// This local shadows the field; the sGuid field is not set by newRecord. When the insert
    	// throws, which is reported through DatabaseErrorAlert, the guid returned is empty.
    	String sGuid = values.getAsString(KEY_GUID);
    	
        try {
            db.insertOrThrow(TABLENAME, null, values);
        } catch (SQLException ex) {
        	Globals.DatabaseErrorAlert(ex);
        	sGuid = "";
        }
    	
        db.close();
        
    	return sGuid;
	}
	
	/**
	 * Returns true only when a row with a non-empty guid was loaded. On a miss, the fields other
	 * than sGuid keep their previous values.
	 */
	public boolean getRecord(String sFindGuid) {
		boolean bRet = false;
		if (sFindGuid!=null && sFindGuid.length() != 0) {
			SQLiteDatabase db = this.getReadableDatabase();
	      
	        Cursor cursor = db.query(TABLENAME, 
	        		new String[]{"*"}, 
	        		KEY_GUID+"=?",
	        		new String[] { sFindGuid }, 
	        		null, null, null, null);
	        
	        // Clearing the key first stops a guid left over from an earlier lookup from counting
	        // as a match.
	        sGuid = "";
	        if (cursor != null && cursor.moveToFirst()) {
	        	recordToObject(cursor);
	        }
	 
	        if (cursor!=null) {
	        	cursor.close();
	        }
            db.close();
	        
	        bRet = (sGuid!=null && sGuid.length()>0);
		}
        
        return bRet;
	}
	
	/**
	 * The name match ignores case, and when several rows match, only the first row the cursor
	 * returns is loaded. The parameter hides the sName field, which recordToObject still sets.
	 */
	public boolean getRecordByName(String sName) {
		boolean bRet = false;
        if (sName!=null && sName.length() != 0) {
            SQLiteDatabase db = this.getReadableDatabase();
    		
    		Cursor cursor = db.query(TABLENAME, 
    				new String[]{"*"}, 
    				COL_NAME+"=? COLLATE NOCASE", 
    				new String[] {sName}, 
    				null, null, null, null);
    		
    		sGuid = "";
    		if (cursor!=null && cursor.moveToFirst()) {
    			recordToObject(cursor);
    		}
    		
    		if (cursor!=null) {
    			cursor.close();
    		}
            db.close();
    		
    		bRet = (sGuid.length() > 0);
        }
		
        return bRet;
	}
	
	/**
	 * For a null or empty name no lookup runs, and the previous sGuid is returned unchanged.
	 */
	public String getGuidByName(String sName) {
        getRecordByName(sName);
        return sGuid;
	}
	
	/**
	 * On a miss, the name returned is whatever sName held before, because recordToObject is not
	 * called.
	 */
	public String getNameByGuid(String sGuid) {
		String sRet = "";
        if (sGuid!=null && sGuid.length() != 0) {
        	getRecord(sGuid);
    		sRet = sName;
        }
        
        return sRet;
	}
	
	/**
	 * The caller owns the returned cursor and must close it. It is null if the query threw. The
	 * database stays open here because the cursor reads from it.
	 */
	public Cursor queryModifiedAfter(Date ModDate) {
		Cursor cursor = null;
        try {
        	SQLiteDatabase db = this.getReadableDatabase();

        	String sDates = "";
        	sDates = sDates + COL_MODIFIED + " > " + "'" 
				+ Globals.GetTotalSecondsAsString(ModDate) + "'";
			
        	String selectQuery = "SELECT * FROM " + TABLENAME + " WHERE " + sDates;
			cursor = db.rawQuery(selectQuery, null);
        } catch (Exception ex) {
        	Globals.DatabaseErrorAlert(ex);
        }
        
        return cursor;
	}
	
	/**
	 * Returns "" for an empty id. When no row matches, sName stays at its initial "".
	 */
	public static String getName(String sId)
	{
		String sRet = "";
		
		if (sId!=null && sId.length()!=0) {
			ProjectSet projectSet = new ProjectSet();
			projectSet.getNameByGuid(sId);
			sRet = projectSet.sName;
		}
		return sRet;
	}
	
	/**
	 * A name that is non-empty but unmatched gives "", because getRecordByName resets sGuid before
	 * querying.
	 */
	public static String getId(String sName)
	{
		String sRet = "";
		
		if (sName!=null && sName.length()!=0) {
			ProjectSet projectSet = new ProjectSet();
			projectSet.getRecordByName(sName);
			sRet = projectSet.sGuid;
		}
		return sRet;
	}

    /**
     * Rewrites sColumn to the new guid in every row where it equals the old one, and stamps
     * modified with the current time. For example, replaceId(COL_CLIENTID, "a", "b") re-points
     * every project of client "a". Returns the number of rows changed, or 0 when either guid is
     * empty or the update threw.
     */
    public static int replaceId(String sColumn, String sOldGuid, String sNewGuid) {
    	int nRet = 0;
    	if (sOldGuid!=null && sOldGuid.length() != 0) {
    			if (sNewGuid!=null && sNewGuid.length() != 0) {
		    		ProjectSet projectSet = new ProjectSet();
		    		SQLiteDatabase db = projectSet.getWritableDatabase();
		    		ContentValues values = new ContentValues();
		    		values.put(sColumn, sNewGuid);
		    		values.put(COL_MODIFIED, Globals.GetTotalSecondsAsString(new Date()));
		    			    		
		    		try {
		    			nRet = db.update(TABLENAME, values, sColumn + " = ?", new String[] {sOldGuid});
		    		} catch (Exception ex) {
		    			 Globals.DatabaseErrorAlert(ex);
		    		}
		    		db.close();
    			}
    	}
        
		return nRet;
    }
    
    /**
     * The empty guid passed to newRecord makes it generate a random UUID.
     */
    public void CheckCreateProject(String sName, String sClientId) {
    	if (!getRecordByName(sName)) {
    		// Nothing found, needs to be created
    		newRecord(sName, "", new Date(), sClientId);
    	}
    }
    
	/**
	 * If the guid matches nothing, sGuid ends up "" or null, so updateRecord writes nothing.
	 */
	static void Rename(String sGuid, String sNewName, String sNewClientId) {
		ProjectSet projectSet = new ProjectSet();
		projectSet.getRecord(sGuid);
		projectSet.sName = sNewName;
		projectSet.sClientId = sNewClientId;
		projectSet.Modified = new Date();
		projectSet.updateRecord();
	}
	public int getRecordCount() {
        String countQuery = "SELECT  * FROM " + TABLENAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from the size of a full-table cursor.
        int nRet = cursor.getCount();
        cursor.close();
        db.close();

        // return count
        return nRet;
	}
	/**
	 * Builds entries in this fixed order: "none", "create new", "all", then, only when at least
	 * one project exists and bEdit is set, an "edit" entry and a spacer, then the projects sorted
	 * by name. For example, bNone and bEdit with projects A and B give five items: none, edit,
	 * spacer, A, B. Every added entry has an empty guid, which sets it apart from real projects.
	 */
	public List<RecordItem> getAllRecordListItems(boolean bNone, boolean bAll, boolean bNew, boolean bEdit) {
		
		// Retrieve all the records
	    List<RecordItem> RecordList = new ArrayList<RecordItem>();
		
	    if (bNone) {
	    	RecordItem Record = new RecordItem();
	    	Record.sGuid = "";
	    	Record.sText1 = Globals.Context.getString(R.string.none_object);
	    	RecordList.add(Record);
	    }

	    if (bNew) {
	    	RecordItem Record = new RecordItem();
	    	Record.sGuid = "";
	    	Record.sText1 = Globals.Context.getString(R.string.create_new_project);
	    	RecordList.add(Record);
	    }

	    if (bAll) {
	    	RecordItem Record = new RecordItem();
	    	Record.sGuid = "";
	    	Record.sText1 = Globals.Context.getString(R.string.all_projects);
	    	RecordList.add(Record);
	    }

	    String selectQuery = "SELECT " + KEY_GUID 
				+ ", " + COL_NAME
				+ " FROM " + TABLENAME 
				+ " ORDER BY " + COL_NAME;

	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    Cursor cursor;
	    try {
	    	cursor = db.rawQuery(selectQuery, null);
	    } catch (Exception ex) {
	    	 Globals.DatabaseErrorAlert(ex);
			 // If the query fails, the list returned holds only the entries added above.
			 return RecordList;
	    }
	    boolean bFirstRecord = false;
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
			do {
				if (!bFirstRecord) {
					bFirstRecord = true;
					if (bEdit) {
						// This section will only be displayed if there is at least one record
						RecordItem TopItem = new RecordItem();
						TopItem.sGuid = "";
						TopItem.sText1 = Globals.Context.getString(R.string.edit_project);
						RecordList.add(TopItem);
						
						RecordItem Spacer = new RecordItem();
						Spacer.sGuid = "";
						Spacer.sText1 = "______________________";
						RecordList.add(Spacer);
					}
				}
				// Adding record to list
				RecordItem Record = new RecordItem();
				// Indexes 0 and 1 follow the column order of the SELECT: guid, then name.
				Record.sGuid = cursor.getString(0);
				Record.sText1 = cursor.getString(1);
				RecordList.add(Record);
			} while (cursor.moveToNext());
	    }
	
	    if (cursor!=null) {
	    	cursor.close();
	    }
	    db.close();
	
	    // return list
	    return RecordList;
	}

	/**
	 * Sets Modified to now and writes every column except the key to the row matching sGuid.
	 * Returns the number of rows updated, 0 when no guid is loaded, and -1 when the update threw.
	 */
	public int updateRecord() {
		int nRet = 0;
		if (sGuid!=null && sGuid.length() != 0) {
						
			Modified = new Date();
			
			SQLiteDatabase db = this.getWritableDatabase();
	 
			ContentValues values = objectToRecord(false);
 
			// updating row
			try {
				nRet = db.update(TABLENAME, values, KEY_GUID + " = ?",
									new String[] { sGuid });
			} catch (Exception ex) {
				 Globals.DatabaseErrorAlert(ex);
				 nRet = -1;
			}
			db.close();
		}
		return nRet;
	}

    /**
     * The parameter hides the field, so the row deleted is the one named by the argument, not the
     * one loaded into this object.
     */
    public void deleteRecord(String sGuid) {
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
	 * Adds the name and value of each column in the cursor's current row to request and values, in
	 * the same order, so entry n of one matches entry n of the other. The created and modified
	 * values are taken from this object's Created and Modified fields, formatted with
	 * DateTimeSQLFormat, rather than from the cursor text.
	 */
	public void GetSyncValues(Cursor cursor, 
							  SoapObject request, SoapObject values) {
		String sColumn;
		String sValue;
	    // Iterate through all fields and add
		int nColumns = cursor.getColumnCount();
		for (int i=0; i< nColumns; i++) {
            sColumn = cursor.getColumnName(i);
            sValue = cursor.getString(i);
            if(sColumn.equals(COL_CREATED)) {
				 sValue = Globals.DateTimeSQLFormat(Created);
			 }
			if(sColumn.equals(COL_MODIFIED)) {
				 sValue = Globals.DateTimeSQLFormat(Modified);
			}
			// Only the active column is left out of both lists.
			if(sColumn.equals(COL_ACTIVE)) {
				// the active column is not sent
			}
			else {
				 request.addProperty("string", sColumn);
				 values.addProperty("string", sValue);
			}
		}
	}

    /**
     * Flattens quick tasks under their projects, with projects sorted by name. Each project that
     * has at least one quick task gets a header item holding only its name, followed by its tasks
     * indented by four spaces. Projects with no quick tasks are left out. Every item gets the
     * given callback. If an exception occurs, the items built so far are returned.
     */
    public List<QuickTaskListItem> queryQuickTaskList(RebuildListCallback RebuildCallBack) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<QuickTaskListItem> QuickTaskList = new ArrayList<QuickTaskListItem>();
		
		try {
		    String selectQuery = "SELECT " + KEY_GUID 
				+ ", " + COL_NAME
				+ " FROM " + TABLENAME 
				+ " ORDER BY " + COL_NAME;
	
			db = this.getWritableDatabase();
			cursor = db.rawQuery(selectQuery, null);
	
			if (cursor != null && cursor.moveToFirst()) {
				do {
	    			String sProjectId = cursor.getString(0);
		    		String sProject = cursor.getString(1);
	
		    		QuickTaskSet quickTaskSet = new QuickTaskSet();
		    		List<QuickTaskListItem> QuickTaskSubList = 
		    			quickTaskSet.queryQuickTaskList(sProjectId);
	
		    		if (QuickTaskSubList!=null && QuickTaskSubList.size() > 0) {
			    		// Create project item
	
		    			QuickTaskListItem ProjectListItem = new QuickTaskListItem();
			    		ProjectListItem.sName = sProject;
			    		ProjectListItem.RebuildCallBack = RebuildCallBack;
			    		QuickTaskList.add(ProjectListItem);
			            // Add the contents of the sub list to the list
			            int nQuickTasks = QuickTaskSubList.size();
			            for (int i=0; i<nQuickTasks; i++) {
							QuickTaskListItem quickTaskItem = QuickTaskSubList.get(i);
							quickTaskItem.RebuildCallBack = RebuildCallBack;
							quickTaskItem.sIndent = "    ";
							QuickTaskList.add(quickTaskItem);
			            }
		    		}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Globals.DatabaseErrorAlert(ex);
		}
    
        // These run after the catch, so the cursor and database are closed whether or not the loop
        // failed.
        if (cursor!=null) {
        	cursor.close();
        }
        if (db!=null) {
        	db.close();
        }
    
        // return list
        return QuickTaskList;
	}
}
