/*
 * Opens the "StandardTime" SQLite database and brings its schema up to the layout described in
 * Fields. onCreate and onUpgrade both run CheckUpgrade, which walks Fields three strings at a
 * time. A missing table is created with the first column listed for it, and each missing column is
 * added with ALTER TABLE. The schema therefore only grows: columns are never dropped or changed,
 * and onDowngrade does nothing. The constructor reads Globals.Context, so that context must be set
 * before any instance is created.
 */
package com.landatro.standardtime;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateDbSet
extends SQLiteOpenHelper 
{

	public static final String DATABASE_NAME = "StandardTime";
	/**
	 * Installed databases only get onUpgrade, and so the new triples in Fields, when this number
	 * is higher than their stored version.
	 */
	public static final int DATABASE_VERSION = 8;
	
	// Triples of table, column and column type
	private static final String[] Fields = 
		{	
		"timelogs","guid","TEXT PRIMARY KEY",
		"timelogs","created","integer",
		"timelogs","modified","integer",
		"timelogs","start","integer",
		"timelogs","stop","integer",
		"timelogs","duration","integer",
		"timelogs","running","integer",
		"timelogs","notes","text",
		"timelogs","username","text",
		"timelogs","userid","text",
		"timelogs","clientid","text",
		"timelogs","projectid","text",
		"timelogs","subprojectid","text",
		"timelogs","categoryid","text",
		"timelogs","projecttaskid","text",
		"timelogs","billable","integer",
		"timelogs","billed","integer",
		"timelogs","stexported","integer",
		"timelogs","qbexported","integer",
		"timelogs","clientrate","real",
		"timelogs","costclient","real",
		"timelogs","paytype","integer",
		"timelogs","text1","text",
		"timelogs","text2","text",
		"timelogs","text3","text",
		"expenses","guid","TEXT PRIMARY KEY",
		"expenses","created","integer",
		"expenses","modified","integer",
		"expenses","start","integer",
		"expenses","stop","integer",
		"expenses","notes","text",
		"expenses","username","text",
		"expenses","userid","text",
		"expenses","clientid","text",
		"expenses","projectid","text",
		"expenses","subprojectid","text",
		"expenses","categoryid","text",
		"expenses","projecttaskid","text",
		"expenses","bankid","text",
		"expenses","accountid","text",
		"expenses","vehicleid","text",
		"expenses","billable","integer",
		"expenses","billed","integer",
		"expenses","stexported","integer",
		"expenses","qbexported","integer",
		"expenses","amount","real",
		"expenses","mileagerate","real",
		"expenses","distance","integer",
		"expenses","odobegin","integer",
		"expenses","odoend","integer",
		"expenses","text1","text",
		"expenses","text2","text",
		"expenses","text3","text",
		"clients","guid","TEXT PRIMARY KEY",
		"clients","created","integer",
		"clients","modified","integer",
		"clients","name","text",
		"clients","active","integer",
		"projects","guid","TEXT PRIMARY KEY",
		"projects","created","integer",
		"projects","modified","integer",
		"projects","name","text",
		"projects","active","integer",
		"projects","clientid","text",
		"categories","guid","TEXT PRIMARY KEY",
		"categories","created","integer",
		"categories","modified","integer",
		"categories","name","text",
		"categories","active","integer",
		"accounts","guid","TEXT PRIMARY KEY",
		"accounts","created","integer",
		"accounts","modified","integer",
		"accounts","name","text",
		"accounts","active","integer",
		"accounts","acttype","integer",
		"vehicles","guid","TEXT PRIMARY KEY",
		"vehicles","created","integer",
		"vehicles","modified","integer",
		"vehicles","name","text",
		"vehicles","active","integer",
		"quicktasks","guid","TEXT PRIMARY KEY",
		"quicktasks","created","integer",
		"quicktasks","modified","integer",
		"quicktasks","name","text",
		"quicktasks","active","integer",
		"quicktasks","staging","integer",
		"quicktasks","lastused","integer",
		"quicktasks","clientid","text",
		"quicktasks","projectid","text",
		"quicktasks","subprojectid","text",
		"quicktasks","categoryid","text",
		"quicktasks","projecttaskid","text",
		"quicktasks","billable","integer",
		"appsettings","name","text",
		"appsettings","value","text"
		};
	
    public UpdateDbSet()
	{
		// Globals.Context must be non-null here or the constructor throws a NullPointerException.
		super(Globals.Context.getApplicationContext(), UpdateDbSet.DATABASE_NAME, null, UpdateDbSet.DATABASE_VERSION);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db)
	{

		// On a new database file every table is missing, so each is created from its first triple
		// and then given its remaining columns.
		CheckUpgrade(db);

		return;
	}



	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		CheckUpgrade(db);
		
		return;
	}


	protected void CheckUpgrade(SQLiteDatabase db)
	{

		// Each pass consumes one triple: the two ctr++ inside plus the loop increment advance ctr
		// by three, for example from 0 to 3 after reading indexes 0, 1 and 2. Fields must
		// therefore hold a multiple of three strings.
		for (int ctr=0; ctr<Fields.length; ctr++)
		{
			String sTable = Fields[ctr++];
			String sColumn = Fields[ctr++];
			String sType = Fields[ctr];
			
			// The table check runs only when the table name changes, so a table's triples must be
			// listed together; the first triple always differs from the initial empty sLastTable.
			if (sTable.compareToIgnoreCase(sLastTable)!=0)
			{
				sLastTable = sTable;
				// If the table is created here with this triple's column, the ColumnExists call
				// that follows finds that column and adds nothing.
				TableExists(db, sTable, sColumn, sType, true);
			}
			
			ColumnExists(db, sTable, sColumn, sType, true);
		}

		return;
	}
	
	/**
	 * SQLiteOpenHelper throws on a downgrade by default; this empty override opens a newer
	 * database unchanged instead.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		return;
	}


	/**
	 * Holds the table name of the previous triple across loop passes in CheckUpgrade.
	 */
	private String sLastTable = "";
	/**
	 * Probes for the table with a SELECT; any exception counts as missing, and with bCreate set
	 * the table is created holding just the given column.
	 */
	protected boolean TableExists(SQLiteDatabase db, String sTable, String sColumn, String sType, boolean bCreate)
	{
		boolean bExists = false;
		
	    try 
	    {
	        String countQuery = "SELECT * FROM " + sTable;
	        Cursor cursor = db.rawQuery(countQuery, null); 
	        
	        cursor.getCount();
	        cursor.close();
	        bExists = true;
	    }
	    catch(Exception e)
	    {
	    }
	    
	    if (bExists==false && bCreate==true)
	    {
	    	try 
	    	{
	    		String CREATE_TABLE = "CREATE TABLE " + sTable + " ( " + sColumn + " " + sType + " )";
	            db.execSQL(CREATE_TABLE);
	            bExists = true;
	    	}
	    	catch(Exception e)
	    	{
	    		// A failed create is reported through DatabaseErrorAlert, and the method returns
	    		// false.
	    		Globals.DatabaseErrorAlert(e);
	    	}
	    }
	    
	    
	    
		return bExists;

	
	}
	
	/**
	 * Probes for the column by selecting it; if that throws and bCreate is set, the column is
	 * appended with its declared type.
	 */
	protected boolean ColumnExists(SQLiteDatabase db, String sTable, String sColumn, String sType, boolean bCreate)
	{
		boolean bExists = false;
		
	    try 
	    {
	        String countQuery = "SELECT " + sColumn + " FROM " + sTable;
	        Cursor cursor = db.rawQuery(countQuery, null); 
	        
	        cursor.getCount();
	        cursor.close();
	        bExists = true;
	    }
	    catch(Exception e)
	    {
	    }
	    
	    if (bExists==false && bCreate==true)
	    {
	    	try 
	    	{
	            // For example, the triple "expenses","vehicleid","text" yields ALTER TABLE
	            // expenses ADD vehicleid text.
	            String ALTER_TABLE = "ALTER TABLE " + sTable + " ADD " + sColumn + " " + sType;
	            db.execSQL(ALTER_TABLE);
	            bExists = true;
	    	}
	    	catch(Exception e)
	    	{
	    		Globals.DatabaseErrorAlert(e);
	    	}
	    }
	    
	    
	    
		return bExists;
	}
	
	/**
	 * Opening the database through getReadableDatabase makes SQLiteOpenHelper run onCreate or
	 * onUpgrade when needed, so calling this applies the schema check before the timelogs query.
	 */
	public void StartDbCheck()
	{
	    String countQuery = "SELECT * FROM timelogs";
	    SQLiteDatabase db = this.getReadableDatabase();
	
	    Cursor cursor = db.rawQuery(countQuery, null); 
	
	    cursor.getCount();
	    cursor.close();
	    
	    db.close();
	}
	

}
