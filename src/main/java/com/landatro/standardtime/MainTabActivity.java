/*
 * Hosts the two-tab main screen and turns spoken commands into app actions. On creation it
 * registers itself in Globals and runs the database check. On a fresh install it also seeds
 * default categories and sample time and expense records. It then links a ViewPager and the action
 * bar tabs so each follows the other. PagerContent reads its page count from the action bar
 * through the static MainActivity reference, so that reference must be set before the pager asks
 * for a count. onActivityResult scans the recognized speech for client, project and category names
 * and an amount, then starts or stops the timer or opens a new expense or time log.
 */
package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class MainTabActivity extends SherlockFragmentActivity  {
	
	/**
	 * The pager that shows the list fragments; the page-change and tab listeners keep it in step
	 * with the action bar tabs.
	 */
	ViewPager mPager;
	/**
	 * Reused while the tabs are built, so after onCreate it holds the last tab added, the expenses
	 * tab.
	 */
	ActionBar.Tab tab;
	/**
	 * Public because PagerContent reads the tab count from it through MainActivity.
	 */
	public ActionBar mActionBar;
	public static int NUM_TABS = 2;
	/**
	 * Static handle to the running activity, assigned in onCreate, that the static PagerContent
	 * class uses to reach mActionBar.
	 */
	static MainTabActivity MainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        
        // Save application and context to use through app
        Globals.Context = this;
        Globals.Activity = this;

        // Cached from initialization
        MainActivity = this;
        
        // Home menu button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Check at startup for changed database
		try {
			// The database check runs before any category or record queries in this block.
			UpdateDbSet dbSet = new UpdateDbSet();
			dbSet.StartDbCheck();
			
			// Categories are created before the sample records, because the samples refer to
			// categories by their default names.
			CheckCreateDefaultCategories();

			// Create sample timesheets at new install
			TimeLogSet timeLogSet = new TimeLogSet();
			// Samples are added only when there are no time records and the flag has never been
			// set. The flag is written before the inserts, so if an insert throws, the samples are
			// not retried on the next start.
			boolean bNoRecords = (timeLogSet.getRecordCount() == 0);
			if (bNoRecords && Globals.GetAppSettingBoolean("SampleRecords") == false) {
				Globals.SetAppSetting("SampleRecords", true);
				timeLogSet.newRecord("This is a sample time record to record your work.  It contains dates, hours, notes, and project information.", 1.25, getString(R.string.default_category_admin));
				timeLogSet.newRecord("Sample: You can enter new records or start a timer to create them.  Export to ST or QB.", 0.50, getString(R.string.default_category_travel));
				timeLogSet.newRecord("Sample: Try changing some fields, then delete when finished.", 8.0, getString(R.string.default_category_work));
				timeLogSet.newRecord("Sample: Visit www.timesheet-app.example for the full timesheet.", 0.25, getString(R.string.default_category_research));
				
				ExpenseSet expenseSet = new ExpenseSet();
				expenseSet.newRecord("Sample: Client invoices include time and expenses.", 28.87, 0L, getString(R.string.default_category_work));
				expenseSet.newRecord("Sample: Assign these to a client and project.", 759.25, 0L, getString(R.string.default_category_work));
				expenseSet.newRecord("Sample: Track mileage with multiple vehicles.", 67.80, 120L, getString(R.string.default_category_mileage));
			}			
		} catch (Exception e) {
			// Report
			new AlertDialog.Builder(Globals.Context)
			.setTitle("Startup Error")
			.setMessage(e.getMessage())
			.setNeutralButton("Close", null)
			.show();
		}

        // Any exception from the checks or the seeding is shown in a dialog, and setup of the tabs
        // and pager still continues below.
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        mPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        
        // Setup the PagerContent
        ViewPager.SimpleOnPageChangeListener ViewPageListener = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int nPos) {
                super.onPageSelected(nPos);
                // Swiping to a page selects the tab at the same position.
                mActionBar.setSelectedNavigationItem(nPos);
 
            }
        };
        // The listener is attached before the adapter is set, so the first page selection already
        // updates the tabs.
        mPager.setOnPageChangeListener(ViewPageListener);
        PagerContent pagerContent = new PagerContent(fm);
        mPager.setAdapter(pagerContent);
        
        // Setup the Tabs
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tapping a tab moves the pager to that tab's position, the reverse of the page
                // listener above.
                mPager.setCurrentItem(tab.getPosition());
            }
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        
        // Add the tabs
        int nViewMode = Globals.StringToInt(Globals.GetAppSetting("ViewMode"));
        tab = mActionBar.newTab()
            	.setTag(this.getString(R.string.tab_timelogs))
                .setText(this.getString(R.string.tab_timelogs))
                .setTabListener(tabListener);
        tab.setIcon(getResources().getDrawable(R.drawable.ic_tab_timelogs));
        mActionBar.addTab(tab);
        if (nViewMode==0) mActionBar.selectTab(tab);
        
        tab = mActionBar.newTab()
        		.setTag(this.getString(R.string.tab_expenses))
                .setText(this.getString(R.string.tab_expenses))
                .setTabListener(tabListener);        
        tab.setIcon(getResources().getDrawable(R.drawable.ic_tab_expenses));
        mActionBar.addTab(tab);
        if (nViewMode==1) mActionBar.selectTab(tab);
        // The page count follows the tabs, which were added after the adapter was set
        pagerContent.notifyDataSetChanged();
        
	}
    @Override
    public void onResume()
	{
		super.onResume();
		
        // Save application and context to use through app
        Globals.Context = this;
        Globals.Activity = this;

	}
    
    /**
     * Creates the eleven default categories only while the sample flag is unset and the category
     * table is empty. Once samples have been seeded, deleting every category does not bring the
     * defaults back.
     */
    void CheckCreateDefaultCategories() {
    	if (Globals.GetAppSettingBoolean("SampleRecords") == false) {
    		CategorySet categorySet = new CategorySet();
    		if (categorySet.getRecordCount() == 0) {
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_admin));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_travel));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_mileage));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_meeting));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_email));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_research));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_support));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_telephone));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_work));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_management));
				categorySet.CheckCreateCategory(this.getString(R.string.default_category_design));
    		}
    	}
    }
    
    void setTimesheetTab () {
    	// Position 0 is the time log tab because it was added first in onCreate.
    	mActionBar.setSelectedNavigationItem(0);
    }

    void setExpenseTab () {
    	// Position 1 is the expense tab, the second one added.
    	mActionBar.setSelectedNavigationItem(1);
    }

    
    /*
     * Menu Bar items
     */
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button opens HomeActivity, then falls through to the superclass and returns
            // its result.
            case android.R.id.home:
                // app icon in action bar clicked; go to parent

               	Intent homeIntent = new Intent(this, HomeActivity.class);
            	startActivity(homeIntent);
                break;
        
        }
        return super.onOptionsItemSelected(item);
    }

    
    /*
     * Speech Recognition Processing 
     */
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Only successful speech results with the shared request code are handled here; every
    	// other result goes straight to the superclass.
    	if (requestCode == Globals.SPEECH_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// Get text and process
			ArrayList<String> frasi = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first phrase in the result list is used.
			if (frasi != null && frasi.size() > 0)
			{
				// Convert command to string
			    String sCommands = frasi.get(0).toString();
				// Echoes the recognized text so the user can see what was heard.
				Toast.makeText(Globals.Context, sCommands, Toast.LENGTH_LONG).show();

				// Use sets to scan for keywords
				ClientSet clientSet = new ClientSet();
				ProjectSet projectSet = new ProjectSet();
				CategorySet categorySet = new CategorySet();
				
				String sClientId = "";
				String sProjectId = "";
				String sCategoryId = "";
				// An amount of 0 means no amount has been found yet.
				double dAmount = 0;
				
				// Check out every word for keywords
				String[] words = sCommands.split(" ");
				// Each position is tried as a single word, a pair and a triple, and the first
				// match for each kind is kept. For example, with words start, timer, big, site, if
				// "big" alone matches nothing, the pair "big site" found at i=2 can still match a
				// project.
				for(int i=0;i < words.length;i++)
				{
					// One keyword
					String sWord = words[i];
					if (sClientId.length() == 0)
					{
					    // When getRecordByName returns true, the set's sGuid holds the matched
					    // record's id.
					    if (clientSet.getRecordByName(sWord))
					    	sClientId = clientSet.sGuid;
					}
					if (sProjectId.length() == 0)
					{
					    if (projectSet.getRecordByName(sWord))
					    	sProjectId = projectSet.sGuid;
					}

					if (sCategoryId.length() == 0)
					{
					    if (categorySet.getRecordByName(sWord))
					    	sCategoryId = categorySet.sGuid;
					}
					
					// First positive number is the amount
					double dNum = Globals.StringToDouble(sWord);
					// Only the first word whose parsed value is positive is taken. In "new expense
					// 12.50 lunch 3", the amount is 12.5 and the 3 is ignored.
					if (dAmount == 0 && dNum > 0)
						dAmount = dNum;

					// Two keywords
					if (i < words.length - 1)
					{
						sWord = words[i] + " " + words[i+1];
						if (sClientId.length() == 0)
						{
						    if (clientSet.getRecordByName(sWord))
						    	sClientId = clientSet.sGuid;
						}
						if (sProjectId.length() == 0)
						{
						    if (projectSet.getRecordByName(sWord))
						    	sProjectId = projectSet.sGuid;
						}
						if (sCategoryId.length() == 0)
						{
						    if (categorySet.getRecordByName(sWord))
						    	sCategoryId = categorySet.sGuid;
						}
					}
					
					// Three keywords
					if (i < words.length - 2)
					{
						sWord = words[i] + " " + words[i+1] + " " + words[i+2] ;
						if (sClientId.length() == 0)
						{
						    if (clientSet.getRecordByName(sWord))
						    	sClientId = clientSet.sGuid;
						}
						if (sProjectId.length() == 0)
						{
						    if (projectSet.getRecordByName(sWord))
						    	sProjectId = projectSet.sGuid;
						}
						if (sCategoryId.length() == 0)
						{
						    if (categorySet.getRecordByName(sWord))
						    	sCategoryId = categorySet.sGuid;
						}
					}
					
				}
				
				// Scan for action commands
				if (sCommands.indexOf(getString(R.string.cmd_start_timer)) >= 0)
				{
					// A start while the timer is already running is ignored. Otherwise the matched
					// ids are saved as the Last settings before the timer starts.
					if (Globals.isTimerRunning() == false)
					{
						if (sClientId.length() > 0)
							Globals.SetAppSetting("LastClientId", sClientId);
						if (sProjectId.length() > 0)
							Globals.SetAppSetting("LastProjectId", sProjectId);
						if (sCategoryId.length() > 0)
							Globals.SetAppSetting("LastCategoryId", sCategoryId);
						Globals.StartTimer();
					}
				}
				else if (sCommands.indexOf(getString(R.string.cmd_stop_timer)) >= 0)
				{
					// A stop is ignored when no timer is running.
					if (Globals.isTimerRunning() == true)
						Globals.StopTimer(false);
				}
				else if (sCommands.indexOf(getString(R.string.cmd_new_expense)) >= 0)
				{
					// Only the ids that were matched overwrite the Last settings; the others keep
					// their earlier values.
					if (sClientId.length() > 0)
						Globals.SetAppSetting("LastClientId", sClientId);
					if (sProjectId.length() > 0)
						Globals.SetAppSetting("LastProjectId", sProjectId);
					if (sCategoryId.length() > 0)
						Globals.SetAppSetting("LastCategoryId", sCategoryId);
					// The amount is stored with two decimals for the new expense, and only when
					// one was spoken.
					if (dAmount > 0)
						Globals.SetAppSetting("NewExpenseAmount", Globals.DoubleToString(dAmount, 2));
					Globals.NewExpense();
				}    
				else if (sCommands.indexOf(getString(R.string.cmd_new_time_log)) >= 0)
				{
					if (sClientId.length() > 0)
						Globals.SetAppSetting("LastClientId", sClientId);
					if (sProjectId.length() > 0)
						Globals.SetAppSetting("LastProjectId", sProjectId);
					if (sCategoryId.length() > 0)
						Globals.SetAppSetting("LastCategoryId", sCategoryId);
					// For a time log, the same spoken number is stored as hours.
					if (dAmount > 0)
						Globals.SetAppSetting("NewTimeLogHours", Globals.DoubleToString(dAmount, 2));
					Globals.NewTimeLog();
				}
				else 
				{
					// Unknown command, show the form for reference
					String sFmt = getString(R.string.cmd_speak_help);
					String sFmtCmds = "    " + getString(R.string.cmd_start_timer);
					sFmtCmds += "\n    " + getString(R.string.cmd_stop_timer);
					sFmtCmds += "\n    " + getString(R.string.cmd_new_time_log);
					sFmtCmds += "\n    " + getString(R.string.cmd_new_expense);
					String sMsg = String.format(sFmt, sFmtCmds);
					Globals.GeneralApplicationMsg(sMsg);    					
				}
			}    		
		}

        // Let parent process
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /*
     * Paging display fragment page content.
     */

	static class PagerContent extends FragmentPagerAdapter {

		  /**
		   * Fragments are kept and supplied through the given manager.
		   */
		  public PagerContent(FragmentManager fm) {
		    super(fm);
		  }

		  @Override
		  public int getCount() {
			// The page count equals the number of action bar tabs. This is why onCreate calls
			// notifyDataSetChanged after adding the tabs, since the adapter was set while no tabs
			// existed.
			return MainActivity.mActionBar.getNavigationItemCount();
		  }

		  @Override
		  public Fragment getItem(int nPos) {
			  
			  // Stays null for any position other than 0, 1 or 2.
			  SherlockFragment fragment = null;
		    switch (nPos) {
		        case 0:
		        	fragment = new TimeLogListFragment();
		        	break;
		    	case 1:
		    		fragment = new ExpenseListFragment();
		        	break;
		        case 2:
		    		fragment = new ExpenseListFragment();
		        	break;
		    }
		    return fragment;
		  }
		}

}
