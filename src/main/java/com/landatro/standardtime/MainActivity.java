/*
 * Lists either time log records or expense records, depending on the "ViewMode" app setting: 0
 * means time logs, 1 means expenses. On first creation it updates the database, creates default
 * categories if none exist, and inserts sample records once. Each onResume rebuilds the list and
 * highlights the record opened last. Menu actions create records, start or stop a timer, switch
 * the mode, or open other screens. The mode is re-read from the setting before each use, because
 * HomeActivity and the create methods here change it.
 */
package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class MainActivity extends SherlockListActivity 
{
	

	
	/**
	 * Only a cached copy; every method reloads it from the "ViewMode" setting before relying on
	 * it, so the setting stays the source of truth.
	 */
	protected int ViewMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set before the try block, because the startup-error dialog below is built from
		// Globals.Context.
		Globals.Context = this;
		
		// Any exception in the layout, database update or seeding shows its message in a dialog.
		// Execution then continues to the list lookup below.
		try {

			setContentView(R.layout.activity_main);
			
			// Update Database
			UpdateDbSet UpdDbSet = new UpdateDbSet();
			UpdDbSet.StartDbCheck();
			
			// Create default categories if none
			CheckCreateDefaultCategories();
						
			// Insert sample records if none
			TimeLogSet oTimeLogSet = new TimeLogSet();
			// Seeds only when the time log table is empty and the flag is unset. The flag is saved
			// before inserting, so deleting every sample later (count 0, flag true) does not bring
			// the samples back.
			if (oTimeLogSet.getRecordCount() == 0 && !Globals.GetAppSettingBoolean("SampleRecords"))
			{
				Globals.SetAppSetting("SampleRecords", true);
				
				// Categories are passed by name from the same string resources used to create the
				// default categories when the category table was empty.
				oTimeLogSet.newRecord("This is a sample time record to record your work.  It contains dates, hours, notes, and project information.", 1.25, getString( R.string.default_category_admin));
				oTimeLogSet.newRecord("Sample: You can enter new records or start a timer to create them.  Export to ST or QB.", 0.5, getString( R.string.default_category_travel));
				oTimeLogSet.newRecord("Sample: Try changing some fields, then delete when finished.", 8., getString( R.string.default_category_work));
				oTimeLogSet.newRecord("Sample: Visit www.vendor.example for the full timesheet.", 0.25, getString(R.string.default_category_research));
				
				ExpenseSet oExpenseSet = new ExpenseSet();
				oExpenseSet.newRecord("Sample: Client invoices include time and expenses.", 28.87, 0L, getString( R.string.default_category_work));
				oExpenseSet.newRecord("Sample: Assign these to a client and project.", 759.25, 0L, getString( R.string.default_category_work));
				
			}
				
			
		} catch (Exception e) {
			// Startup Error

			new AlertDialog.Builder(Globals.Context)
				.setTitle("Startup Error")
				.setMessage(e.getMessage())
				.setNeutralButton("Close", null).show();
		}
		
		// Single choice mode lets setItemChecked in SelectLastListItem highlight exactly one row.
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Called before the menu is shown. Start is enabled only when no timer is running and Stop
	 * only when one is, and the view check marks follow the stored mode; each item is null-checked
	 * in case it is absent from the inflated menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
									
		boolean bRunning = false;
		
		TimeLogSet oTimeLogSet = new TimeLogSet();

		bRunning = oTimeLogSet.isRunning();
		
		MenuItem StartItem = menu.findItem(R.id.startTimer);
		MenuItem StopItem = menu.findItem(R.id.stopTimer);
			
		if (StartItem != null) { StartItem.setEnabled(!bRunning); }
		if (StopItem != null) { StopItem.setEnabled(bRunning); }	
		
		ViewMode = Globals.StringToInt(Globals.GetAppSetting("ViewMode"));		
		
		MenuItem TimeLogItem = menu.findItem(R.id.timeLogView);
		MenuItem ExpenseItem = menu.findItem(R.id.expenseView);
	
		if (TimeLogItem != null) { TimeLogItem.setChecked(ViewMode == 0); }
		if (ExpenseItem != null) { ExpenseItem.setChecked(ViewMode == 1); }
		
		return super.onPrepareOptionsMenu(menu);
	}	

	/**
	 * Returns true for every handled id; unknown ids fall through to the superclass, whose answer
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean bResult = true;
		
		switch (item.getItemId())
		{
			case R.id.syncST:

				Intent IntentSyncST = new Intent(this, SyncSTActivity.class);
				startActivity(IntentSyncST);			
				
				break;
				
			case R.id.action_settings:
				
				Intent IntentSettings = new Intent(this, SettingsActivity.class);
				startActivity(IntentSettings);			

				break;
				
			case R.id.newTimeLog:
				
				NewTimeLog();
				
				break;
				
			case R.id.startTimer:
				
				StartTimer();
				
				break;				

			case R.id.stopTimer:
				
				StopTimer(true);
				
				break;	
				
			case R.id.newExpense:
				
				NewExpense();
				
				break;	
				
			case R.id.menuSummary:

				SummaryActivity();
				
				break;					
				
			case R.id.emailST:
				
				Intent IntentExportST = new Intent(this, ExportSTActivity.class);
				startActivity(IntentExportST);			

				break;
	
			case R.id.emailQB:
				
				Intent IntentExportQB = new Intent(this, ExportQBActivity.class);
				startActivity(IntentExportQB);	
				
				break;
				
			case R.id.aboutST:
				
				Intent IntentAbout = new Intent(this, AboutActivity.class);
				startActivity(IntentAbout);		
				
				break;
				
			case R.id.timeLogView:
				
				// Switching the view saves the mode first and then rebuilds, because RebuildList
				// reads the setting rather than this field.
				ViewMode = 0;
				Globals.SetAppSetting("ViewMode", Integer.valueOf(ViewMode).toString());
				RebuildList();				
				
				break;
				
			case R.id.expenseView:
				
				ViewMode = 1;
				Globals.SetAppSetting("ViewMode", Integer.valueOf(ViewMode).toString());
				RebuildList();				
				
				break;	
			
			default:
				
				bResult = super.onOptionsItemSelected(item);		
		}
		

		return bResult;

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);

	}	

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Rows are RecordItem objects supplied by RecordListAdapter. The mode is re-read so the
		// click opens the editor that matches the list currently shown.
		RecordItem oRecordItem = (RecordItem) l.getItemAtPosition(position);
		
		String sGuid = oRecordItem.sGuid;
		String sUserText = oRecordItem.sUserText;
		
		ViewMode = Globals.StringToInt(Globals.GetAppSetting("ViewMode"));
		
		if (ViewMode == 0)
		{
			OpenTimeLogActivity(sGuid, sUserText);
		}

		if (ViewMode == 1)
		{
			OpenExpenseActivity(sGuid, sUserText);
		}
		
	}	
	
	/**
	 * A null or empty guid opens nothing. Storing the id before launching lets onResume, through
	 * RebuildList and SelectLastListItem, highlight this record after the editor closes.
	 */
	public void OpenTimeLogActivity(String sGuid, String sUserText)
	{
		if (sGuid == null || sGuid.length() == 0)
		{
			return;
		}
		
		// set selected timelog - refresh when comes back
		Globals.SetAppSetting("LastSelectedTimeLogId", sGuid);
				
		Intent intent = new Intent(this, TimeLogEditActivity.class);
        intent.putExtra("Guid", sGuid);
        intent.putExtra("UserText", sUserText);
		startActivity(intent);

	}
	
	/**
	 * Same flow as OpenTimeLogActivity, but it records the id under the expense key and opens the
	 * expense editor.
	 */
	public void OpenExpenseActivity(String sGuid, String sUserText)
	{
		if (sGuid == null || sGuid.length() == 0)
		{
			return;
		}
		
		// set selected expense - refresh when comes back
		Globals.SetAppSetting("LastSelectedExpenseId", sGuid);		
		
		Intent intent = new Intent(this, ExpenseEditActivity.class);
        intent.putExtra("Guid", sGuid);
        intent.putExtra("UserText", sUserText);
		startActivity(intent);		
		
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
		Globals.Context = this;
		RebuildList();
	}
	

	
    /**
     * A new adapter is built on every call. If the mode is neither 0 nor 1, Records stays null and
     * the list keeps its previous adapter and selection.
     */
    void RebuildList()
    {
    	List<RecordItem> Records = null;

    	ViewMode = Globals.StringToInt(Globals.GetAppSetting("ViewMode"));
    	
    	if (ViewMode == 0)
    	{    	
	    	TimeLogSet oTimeLogSet = new TimeLogSet();    	
	    	Records = oTimeLogSet.getAllRecordListItems();    	
    	}
    	
    	if (ViewMode == 1)
    	{    	
	    	ExpenseSet oExpenseSet = new ExpenseSet();    	
	    	Records = oExpenseSet.getAllRecordListItems();    	
    	}    	
    	
    	if (Records != null)
    	{
			
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	
			RecordListAdapter adaptRecords = new RecordListAdapter(this, Records, null);
			
			list.setAdapter(adaptRecords);
			
	
			SelectLastListItem();       				
    	}
    	
    }	

    /**
     * Scans rows from the top and stops at the first one whose guid matches the stored id,
     * ignoring case. For example, if the id matches row 2 of 5, that row is selected, checked and
     * scrolled into view; with no match the list is left as it is.
     */
    void SelectLastListItem()
    {
    	String sItemId = "";

    	ViewMode = Globals.StringToInt(Globals.GetAppSetting("ViewMode"));
    	
    	if (ViewMode == 0)
    	{
	    	sItemId = Globals.GetAppSetting("LastSelectedTimeLogId"); 
    	}

    	
    	if (ViewMode == 1)
    	{
	    	sItemId = Globals.GetAppSetting("LastSelectedExpenseId"); 
    	}    	
    	
    	if (sItemId != null && sItemId.length() > 0)
    	{
    		// select the item in listview
    	    ListView list = (ListView) findViewById(android.R.id.list);
    	    
    	    for (int pos = 0; pos < list.getCount(); pos++)
    	    {
    	    	RecordItem oRow = (RecordItem) list.getItemAtPosition(pos);
    	    	
    	    	if (sItemId.compareToIgnoreCase(oRow.sGuid) == 0)
    	    	{
    	    		// found, select item
    	    		list.setSelection(pos);
    	    		list.setItemChecked(pos, true);
    	    		list.smoothScrollToPosition(pos);
    	    		
    	    		return;
    	    	}
    	    }
    		   		
    		return;
    	}  	
    	
    	
    }	
	
    // create default categories if they have none
    void CheckCreateDefaultCategories()
    {

		CategorySet oCategorySet = new CategorySet();
		// Categories are created only when the table is empty, so a user who keeps even one
		// category never gets the defaults re-added.
		if (oCategorySet.getRecordCount() == 0)
		{
			
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_admin));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_travel));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_meeting));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_email));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_research));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_support));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_telephone));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_work));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_management));
			oCategorySet.CheckCreateCategory(getString(R.string.default_category_design));
		}
    }
	

	/**
	 * Creates a blank record (empty text, 0.0, empty category). Only if it can be read back by its
	 * guid does the view switch to time logs and the editor open, so the list shows time logs
	 * after the user returns.
	 */
	public void NewTimeLog()
	{
		
		String sDefaultCategory = "";
		
		TimeLogSet oTimeLogSet = new TimeLogSet();

		String sGuid = oTimeLogSet.newRecord("", 0.0, sDefaultCategory);
		
		if (sGuid != null && sGuid.length() > 0)
		{
			if (oTimeLogSet.getRecord(sGuid))
			{	
				ViewMode = 0;
				Globals.SetAppSetting("ViewMode", Integer.valueOf(ViewMode).toString());
	 			OpenTimeLogActivity(sGuid, "");				
			}
		}
	}
	
	/**
	 * Returns "" without creating anything if a timer is already running; otherwise it returns the
	 * new record's guid. startTimer and updateRecord are called only after getRecord succeeds for
	 * that guid, and the editor opens afterwards.
	 */
	public String StartTimer()
	{
		
		String sGuid = "";
		
		// do not start a second timer
		
		if(new TimeLogSet().isRunning()) { return sGuid; }
		
		
		String sDefaultCategory = "";
		
		TimeLogSet oTimeLogSet = new TimeLogSet();
		
		sGuid = oTimeLogSet.newRecord("", 0.0, sDefaultCategory);
		
		if (sGuid != null && sGuid.length() > 0)
		{
			if (oTimeLogSet.getRecord(sGuid))
			{				
				oTimeLogSet.startTimer();
				oTimeLogSet.updateRecord();

				ViewMode = 0;
				Globals.SetAppSetting("ViewMode", Integer.valueOf(ViewMode).toString());
				
	 			OpenTimeLogActivity(sGuid, "");				
				
			}
		}		
		
		
		return sGuid;		
	}
	
	/**
	 * queryRunningTimeLog yields the guid of the running time log, or null or empty when none is
	 * running, in which case nothing happens. The menu passes true, so the stopped record opens
	 * for editing.
	 */
	public void StopTimer(boolean bEditAfterStop)
	{
		TimeLogSet oTimeLogSet = new TimeLogSet();
		
		String sGuid = oTimeLogSet.queryRunningTimeLog();
		
		if (sGuid != null && sGuid.length() > 0)
		{
			oTimeLogSet.stopTimer();
			oTimeLogSet.updateRecord();
			
			if (bEditAfterStop)
			{
				OpenTimeLogActivity(sGuid, "");
			}
		}
	}
	
	public void SummaryActivity()
	{
 			Intent intent = new Intent(this, SummaryActivity.class);
			startActivity(intent);		
	}
	
	
	/**
	 * Mirrors NewTimeLog for expenses: a blank expense with 0.0 and 0L is created, read back, the
	 * mode is set to 1, and the expense editor opens.
	 */
	public void NewExpense()
	{
		
		String sDefaultCategory = "";		

		ExpenseSet oExpenseSet = new ExpenseSet();
		
		String sGuid = oExpenseSet.newRecord("", 0.0, 0L, sDefaultCategory);
		
		if (sGuid != null && sGuid.length() > 0)
		{

			if (oExpenseSet.getRecord(sGuid))
			{	
				ViewMode = 1;
				Globals.SetAppSetting("ViewMode", Integer.valueOf(ViewMode).toString());
	 			OpenExpenseActivity(sGuid, "");								
			}
		}		
	}

	
}
