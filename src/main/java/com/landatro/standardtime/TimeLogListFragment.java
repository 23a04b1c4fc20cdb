/*
 * Displays the user's time log records in a ListView and lets them open, delete or restart a
 * record from that list. onViewCreated stores the root view in viewFragment and sets
 * Globals.Context; every later method finds the list through that view, so they depend on
 * onViewCreated having run. onResume calls RebuildList, which sets a fresh adapter, has TimeLogSet
 * fill it through loadListAsync, and then reselects the last chosen record. A long press stores
 * the pressed record's guid in the "EditTimeLogId" app setting, and the edit, delete and start
 * actions read that setting and clear it before acting.
 */
package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;

public class TimeLogListFragment extends SherlockFragment implements AdapterView.OnItemClickListener{

    /**
     * Root view of the fragment, assigned in onViewCreated and used for every list lookup.
     */
    View viewFragment;



    
    @Override
    public SherlockFragmentActivity getSherlockActivity() {
        return super.getSherlockActivity();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    		super.onActivityCreated(savedInstanceState);    	
 
    		ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);
    		registerForContextMenu(lv);

    }
     
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    		
		viewFragment = view;
    	// Globals.Context is assigned here and again in onResume; DeleteRecord builds its dialog
    	// from it.
    	Globals.Context = view.getContext();
    	
		ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);
		registerForContextMenu(lv);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		// Without this call the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.timelog_list_fragment, container, false);
    }
    
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.timelog_list_fragment, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
    {

    	super.onCreateContextMenu(menu, v, menuInfo);
    	ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);

    	// Only a long press on the list builds this menu; other registered views get the default
    	// menu.
    	if (v.getId()==lv.getId())
    	{
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		int listPosition = info.position;
    		RecordItem record = (RecordItem) lv.getItemAtPosition(listPosition);
    		String sTimeLogId = record.sGuid;
    		
    		// The menu items carry no record data, so the chosen guid is passed to the
    		// onContextItemSelected handlers through this app setting.
    		Globals.SetAppSetting("EditTimeLogId", sTimeLogId);
    		
	        menu.setHeaderTitle(getString(R.string.timelog_contextmenu_title));
	        // The string resource ids also serve as the menu item ids, which onContextItemSelected
	        // switches on.
	        menu.add(Menu.NONE, R.string.menuTimeLogEdit, Menu.NONE, getString(R.string.menuTimeLogEdit));
	        menu.add(Menu.NONE, R.string.menuTimeLogDelete, Menu.NONE, getString(R.string.menuTimeLogDelete));
	        menu.add(Menu.NONE, R.string.menuTimeLogStart, Menu.NONE, getString(R.string.menuTimeLogStart));
	        
    	}
        
    	
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	switch(item.getItemId())
    	{
	    	case R.string.menuTimeLogEdit:
	    		EditRecord();
	    		return true;
	    	case R.string.menuTimeLogDelete:
	    		DeleteRecord();
	    		return true;
	    	case R.string.menuTimeLogStart:
	    		StartTaskLikeThisOne();
	    		return true;
	    	default:
	    		// Returning false lets other handlers process items this fragment did not add.
	    		return false;
    	}
    }
    
    public void EditRecord()
    {
    	// A null or empty id means no record is pending from a context menu, so nothing is opened.
    	String sTimeLogId = Globals.GetAppSetting("EditTimeLogId");
    	if (sTimeLogId==null || sTimeLogId.length()==0)
    	{
    		return;
    	}
    	
    	// Clearing the setting first means a later menu action cannot reuse this id; the record
    	// opens with empty user text.
    	Globals.SetAppSetting("EditTimeLogId", "");
    	Globals.OpenTimeLogActivity(sTimeLogId, "");    	
    }
    
    public void DeleteRecord()
    {	
    	// Declared final so the Yes listener below can capture it after this method returns.
    	final String sTimeLogId = Globals.GetAppSetting("EditTimeLogId");	
    	if (sTimeLogId==null || sTimeLogId.length()==0)
    	{
    		return;
    	}

    	// Ask for confirmation before deleting
    	Globals.SetAppSetting("EditTimeLogId", "");
    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Globals.Context);
        dlgAlert.setTitle(Globals.Context.getString(R.string.titleDelete));
        dlgAlert.setMessage(getString(R.string.msgDeleteRecord));
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                TimeLogSet tlst = new TimeLogSet();
            	tlst.deleteRecord(sTimeLogId);
            	// Rebuilding the list reloads it from TimeLogSet, so the deleted row drops out of
            	// the view.
            	RebuildList();
            }
        });

        dlgAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show returns at once; the record is only deleted later, if the user presses Yes.
        dlgAlert.show();
    }
    
    
    public void StartTaskLikeThisOne()
    {
    	String sTimeLogId = Globals.GetAppSetting("EditTimeLogId");
    	if (sTimeLogId==null || sTimeLogId.length()==0)
    	{
    		return;
    	}
    	
    	Globals.SetAppSetting("EditTimeLogId", "");
    	    	    	
    	TimeLogSet tlst = new TimeLogSet();
    	// A running timer is stopped before the new one is started from the chosen record.
    	if (tlst.isRunning()==true)
    	{
    		Globals.StopTimer(false);
    	}
    	
    	tlst = new TimeLogSet();
		// The chosen record is loaded into a new TimeLogSet, and the timer starts only if
		// getRecord reports success; if it fails, any timer stopped above stays stopped.
		boolean bSuccess = tlst.getRecord(sTimeLogId);
		if (bSuccess==true)
		{
			Globals.StartTimer(tlst);
		}
		    	     	
    }
    

    
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
    	// The timer and new-log items first switch to the timesheet tab and new expense switches
    	// to the expense tab; every item, including these, still goes on to processMenus.
    	switch (item.getItemId()) {
    		case R.id.newTimeLog:
    		case R.id.startTimer:
    		case R.id.stopTimer:
    			MainTabActivity.MainActivity.setTimesheetTab();
    			break;
    		case R.id.newExpense:
    			MainTabActivity.MainActivity.setExpenseTab();
    			break;
    		default:
    			break;
    	}
    	
    	
		// processMenus returning true means it handled the item, so the superclass is not
		// consulted.
		if (Globals.processMenus(getActivity(), item.getItemId()))
		{   		
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    
    
	@Override
	 public void onSaveInstanceState(Bundle outState) 
	 {
		super.onSaveInstanceState(outState);
		this.setUserVisibleHint(true);
	 }
      
	 @Override 
	 public void onResume()
	 {
		 super.onResume();
		 // Each resume refreshes the shared context and rebuilds the list, so the rows reflect the
		 // data as it is on return to this screen.
		 Globals.Context = viewFragment.getContext();
			 
		 RebuildList();			 
	 }
	 

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);
		// Items in this list are RecordItem objects; tapping one opens it with its guid and user
		// text.
		RecordItem recordItem = (RecordItem) lv.getItemAtPosition(position);
		String sGuid = recordItem.sGuid;
		String sUserText = recordItem.sUserText;
		
		Globals.OpenTimeLogActivity(sGuid, sUserText);
	}
	
	/**
	 * A new empty adapter replaces the old one on every call; single-choice mode is what lets
	 * SelectLastListItem mark one row as checked.
	 */
	public void RebuildList() 
	 {
			ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);
			List<RecordItem> rowItems = new ArrayList<RecordItem>();
			RecordListAdapter adapter = new RecordListAdapter(viewFragment.getContext(), rowItems, lv);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			
			TimeLogSet timeLogSet = new TimeLogSet();
			timeLogSet.loadListAsync(adapter);
			
			// SelectLastListItem scans whatever items the list holds at the moment it runs.
			SelectLastListItem();
			
	 }

	 /**
	  * Searches the list in order for the guid saved as "LastSelectedTimeLogId", comparing without
	  * regard to case, and selects, checks and scrolls to the first match. With no saved id or no
	  * match, the list is left as it is.
	  */
	 void SelectLastListItem()
	 {
		 	String sItemId = Globals.GetAppSetting("LastSelectedTimeLogId");
		 	if (sItemId==null || sItemId.length()<=0)
		 	{
		 		return;
		 	}
		 	
		 	ListView lv = (ListView) viewFragment.findViewById(android.R.id.list);
		 	int nCount = lv.getCount();
		 	
		 	for (int ctr=0; ctr<nCount; ctr++)
		 	{
		 		RecordItem recordItem = (RecordItem) lv.getItemAtPosition(ctr);
		 		
		 		if ( sItemId.compareToIgnoreCase(recordItem.sGuid) == 0 )
		 		{
		 			lv.setSelection(ctr);
		 			lv.setItemChecked(ctr, true);
		 			lv.smoothScrollToPosition(ctr);

		 			return;
		 		}
		 	}
		 	
	 }	
}
