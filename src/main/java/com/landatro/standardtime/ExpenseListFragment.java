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

/**
 * Lists expenses. Tapping a row opens it in the expense editor, and a long press offers edit or
 * delete.
 */
public class ExpenseListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	View				 		viewFragment;
	
	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		return super.getSherlockActivity();
		}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);

		// Get reference to our list
		viewFragment =    view;
		// Use this view's context globally
		Globals.Context =     view.getContext();
		
		ListView listView = (ListView) viewFragment.findViewById(android.R.id.list);
		registerForContextMenu(listView);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set menu flag
		setHasOptionsMenu(true);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.expense_list_fragment, container, false);
		// returns the inflated view parameter (so it can be rendered to screen automatically)
		return view;
		}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.expense_list_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
    	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
       
        // Show the correct menu, based on the view identifier
		ListView listView = (ListView) viewFragment.findViewById(android.R.id.list);
        // Expenses
        if(v.getId() == listView.getId()){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int nPosition =   info.position;
    		// Grab current selected Expense id and save it for the chosen action
            String sId = ((RecordItem) listView.getItemAtPosition(nPosition)).sGuid;
            // onContextItemSelected receives only the MenuItem, so the chosen expense id is passed
            // to it through the "EditExpenseId" setting.
            Globals.SetAppSetting("EditExpenseId", sId);
        	// Create the menu
            menu.setHeaderTitle(getString(R.string.expense_contextmenu_title));
            // The item ids reuse the string resource ids, and those are the values the switch in
            // onContextItemSelected matches.
            menu.add(Menu.NONE, R.string.menuExpenseEdit, Menu.NONE, getString(R.string.menuExpenseEdit));
            menu.add(Menu.NONE, R.string.menuExpenseDelete, Menu.NONE, getString(R.string.menuExpenseDelete));
        	}
    	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean bRet =   true;
        switch(item.getItemId()) {
            case R.string.menuExpenseEdit:
            	EditRecord();
                break;
            case R.string.menuExpenseDelete:
            	DeleteRecord();
            	break;
            // Returning false lets other handlers receive menu items that are not ours.
            default:
            	bRet =   false;
                }
      	return bRet;
		}

    public void EditRecord(){
        // Edit our currently selected Expense
    	// (expense selected via our context menu)
		String sExpenseId =   Globals.GetAppSetting("EditExpenseId");
		if(sExpenseId != null  &&  sExpenseId.length() != 0)
		{
			// Clearing the setting before acting makes each selection usable only once. An empty
			// setting means there is nothing to edit.
			Globals.SetAppSetting("EditExpenseId","");
			// Open activity that handles user adding expense
	    	Globals.OpenExpenseActivity(sExpenseId, "");
		}
    	}

    public void DeleteRecord() {
    	// Delete our currently selected Expense
    	// (expense selected via our context menu)
		final String sExpenseId =   Globals.GetAppSetting("EditExpenseId");
		if(sExpenseId != null  &&  sExpenseId.length() != 0)
		{
			// The id is cleared now but kept in a final local, which the Yes listener uses later.
			Globals.SetAppSetting("EditExpenseId","");
			// Confirm the delete
	        new AlertDialog.Builder(Globals.Context)
	        	.setTitle(Globals.Context.getString(R.string.titleDelete))
	        	.setMessage(getString(R.string.msgDeleteRecord))
	        	.setCancelable(true)
	        	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               	@Override
		            public void onClick(DialogInterface dialog, int which) {
	            		dialog.cancel();
	            		// Yes - Delete the record
	                	ExpenseSet expenseSet = new ExpenseSet();
	                	expenseSet.deleteRecord(sExpenseId);
	                	// Rebuild the list to show the user our change
	                	RebuildList();
		            	}})
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		dialog.cancel();
		            	}})
	            .show();
			}
		}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        // Log objects
        case R.id.newTimeLog:
        // These actions all switch to the timesheet tab. The item is then still passed to
        // processMenus, since the switch does not return.
        case R.id.startTimer:
        case R.id.stopTimer:
			MainTabActivity.MainActivity.setTimesheetTab();
			break;
        case R.id.newExpense:
			MainTabActivity.MainActivity.setExpenseTab();
			break;
		}
		// First, see if this is a standard menu (if so we are done)
        if(Globals.processMenus(getActivity(), item.getItemId()))return true;

		return super.onOptionsItemSelected(item);						
		}
    
	// Keep the fragment visible after saving state
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		setUserVisibleHint(true);
		}

    // Rebuild the list each time we resume
	@Override
	public void onResume() {
		super.onResume();
		// Rebuild our Expense to reflect any changes
		Globals.Context =   viewFragment.getContext();
		RebuildList();
	}

	
    // Rebuild the list of expenses
    public void RebuildList() {
		// Clear the ListView (truly ugly way to rebuild)
		ListView listView = (ListView) viewFragment.findViewById(android.R.id.list);
		
        // Each rebuild starts with a new empty adapter, which ExpenseSet fills through
        // loadListAsync.
        List<RecordItem> records =  new ArrayList<>();
 		RecordListAdapter adapter =      new RecordListAdapter(viewFragment.getContext(), records, listView);
		// Allow ListView to manage highlighting of icons while we update the UI
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ExpenseSet expenseSet = new ExpenseSet();
        expenseSet.loadListAsync(adapter);
        // Select the last item shown (if it exists)
        SelectLastListItem();
        }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) viewFragment.findViewById(android.R.id.list);
		// Get the Expense
	    RecordItem record =  (RecordItem) listView.getItemAtPosition(position);
    	String sGuid =       record.sGuid;
    	// sUserText is passed to the editor along with the GUID.
    	String sUserText =   record.sUserText;
    	// Open activity that handles user adding expense
    	Globals.OpenExpenseActivity(sGuid, sUserText);
		}

    void SelectLastListItem(){
    	// See what was the last ID we selected
    	String sItemId = Globals.GetAppSetting("LastSelectedExpenseId");
    	if(sItemId != null  &&  sItemId.length() > 0){
            // Select the proper item in our list to highlight it (if needed)
    		// Don't unselect it so if user navigates away we stay selected
    		ListView listView = (ListView) viewFragment.findViewById(android.R.id.list);
    		// Load our list
            for( int i = 0;  i < listView.getCount();  ++i ){
            	// Find the one we need to select
            	RecordItem record =   (RecordItem) listView.getItemAtPosition(i);
            	// GUIDs are compared ignoring case. Every list item needs a non-null sGuid,
            	// because compareToIgnoreCase throws on null.
            	if(sItemId.compareToIgnoreCase(record.sGuid) == 0
            	){
            		// Select the item
                	// Allow ListView to manage highlighting of icons
            		listView.setSelection(i);
            		listView.setItemChecked(i, true);	// MUST come after setSelection()
            		// Scroll the record into view
            		listView.smoothScrollToPosition(i);
            		// We're done
            		return;
            		}	// if match
            	}	// for
        	}	// if 
    	}	
	}
