/*
 * Shows, for the project picked in the spinner, logged hours and expense amounts for each of the
 * last seven days, for this and last week, and for this and last month. onCreate binds the text
 * views, fills the spinner through FillProjects, then calls updateValues once. Picking another
 * project saves its id under the app setting "SummaryProjectId" and calls updateValues again.
 * updateValues gets each figure from a fresh TimeLogSet or ExpenseSet query over a start and end
 * date and writes the returned text straight into its view. The toolbar menu opens the home or
 * settings screen.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.List;

public class SummaryActivity extends SherlockActivity {
	/**
	 * Its selected RecordItem supplies the project id passed to every total query in updateValues.
	 */
	Spinner spinProject;
	
	// Time textviews
	TextView txtDayMinus0;
	TextView txtDayMinus1;
	TextView txtDayMinus2;
	TextView txtDayMinus3;
	TextView txtDayMinus4;
	TextView txtDayMinus5;
	TextView txtDayMinus6;
	TextView txtDayMinus0Hours;
	TextView txtDayMinus1Hours;
	TextView txtDayMinus2Hours;
	TextView txtDayMinus3Hours;
	TextView txtDayMinus4Hours;
	TextView txtDayMinus5Hours;
	TextView txtDayMinus6Hours;
	/**
	 * Period totals: the week pair uses the week boundaries from Globals, the month pair the month
	 * boundaries.
	 */
	TextView txtThisWeekHours;
	TextView txtLastWeekHours;
	TextView txtThisMonthHours;
	TextView txtLastMonthHours;

	// Amount textviews
	TextView txtDayMinus0Amt;
	TextView txtDayMinus1Amt;
	TextView txtDayMinus2Amt;
	TextView txtDayMinus3Amt;
	TextView txtDayMinus4Amt;
	TextView txtDayMinus5Amt;
	TextView txtDayMinus6Amt;
	TextView txtThisWeekAmt;
	TextView txtLastWeekAmt;
	TextView txtThisMonthAmt;
	TextView txtLastMonthAmt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_summary);
		// SettingsSet's constructor takes its context from Globals.Context, so this screen
		// registers itself there before FillProjects and updateValues run.
		Globals.Context = this;
		Globals.Activity = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		spinProject = (Spinner) findViewById(R.id.spinProject);

		// Get field references
		txtDayMinus0 = (TextView) findViewById(R.id.txtDayMinus0);
		txtDayMinus1 = (TextView) findViewById(R.id.txtDayMinus1);
		txtDayMinus2 = (TextView) findViewById(R.id.txtDayMinus2);
		txtDayMinus3 = (TextView) findViewById(R.id.txtDayMinus3);
		txtDayMinus4 = (TextView) findViewById(R.id.txtDayMinus4);
		txtDayMinus5 = (TextView) findViewById(R.id.txtDayMinus5);
		txtDayMinus6 = (TextView) findViewById(R.id.txtDayMinus6);
		txtDayMinus0Hours = (TextView) findViewById(R.id.txtDayMinus0Hours);
		txtDayMinus1Hours = (TextView) findViewById(R.id.txtDayMinus1Hours);
		txtDayMinus2Hours = (TextView) findViewById(R.id.txtDayMinus2Hours);
		txtDayMinus3Hours = (TextView) findViewById(R.id.txtDayMinus3Hours);
		txtDayMinus4Hours = (TextView) findViewById(R.id.txtDayMinus4Hours);
		txtDayMinus5Hours = (TextView) findViewById(R.id.txtDayMinus5Hours);
		txtDayMinus6Hours = (TextView) findViewById(R.id.txtDayMinus6Hours);
		txtThisWeekHours = (TextView) findViewById(R.id.txtThisWeekHours);
		txtLastWeekHours = (TextView) findViewById(R.id.txtLastWeekHours);
		txtThisMonthHours = (TextView) findViewById(R.id.txtThisMonthHours);
		txtLastMonthHours = (TextView) findViewById(R.id.txtLastMonthHours);

		txtDayMinus0Amt = (TextView) findViewById(R.id.txtDayMinus0Amt);
		txtDayMinus1Amt = (TextView) findViewById(R.id.txtDayMinus1Amt);
		txtDayMinus2Amt = (TextView) findViewById(R.id.txtDayMinus2Amt);
		txtDayMinus3Amt = (TextView) findViewById(R.id.txtDayMinus3Amt);
		txtDayMinus4Amt = (TextView) findViewById(R.id.txtDayMinus4Amt);
		txtDayMinus5Amt = (TextView) findViewById(R.id.txtDayMinus5Amt);
		txtDayMinus6Amt = (TextView) findViewById(R.id.txtDayMinus6Amt);
		txtThisWeekAmt = (TextView) findViewById(R.id.txtThisWeekAmt);
		txtLastWeekAmt = (TextView) findViewById(R.id.txtLastWeekAmt);
		txtThisMonthAmt = (TextView) findViewById(R.id.txtThisMonthAmt);
		txtLastMonthAmt = (TextView) findViewById(R.id.txtLastMonthAmt);

		// FillProjects must run first, because updateValues reads the spinner's current selection,
		// which is empty until the adapter is set.
		FillProjects(spinProject);

		updateValues();
	}

	protected void updateValues() {
		RecordItem RecItem;
		String sProjectId = "";
		
		// With no projects the spinner has no selected item, so sProjectId stays an empty string
		// and that is what the queries receive.
		RecItem = (RecordItem) spinProject.getSelectedItem();
		if (RecItem != null) sProjectId = RecItem.sGuid;
		
		// Update days
		Date Day = Globals.AddDays(new Date(), -2);
		// Date labels are written only for two to six days back. Day starts two days before now
		// and steps back one day per label, so with today on the 10th the labels read the 8th,
		// 7th, 6th, 5th and 4th.
		txtDayMinus2.setText(Globals.DateShortFormat(Day));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus3.setText(Globals.DateShortFormat(Day));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus4.setText(Globals.DateShortFormat(Day));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus5.setText(Globals.DateShortFormat(Day));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus6.setText(Globals.DateShortFormat(Day));
		// Hours
		Day = new Date();
		// Day is reset to now, and each hours query covers Day up to one day after it. Day then
		// moves back one day, so the seven queries walk from today back to six days ago.
		txtDayMinus0Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus1Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus2Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus3Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus4Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus5Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus6Hours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, Day, Globals.AddDays(Day, 1)));

		// Amounts
		Day = new Date();
		// The amount rows repeat the same seven one-day ranges against ExpenseSet, again starting
		// from now.
		txtDayMinus0Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus1Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus2Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus3Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus4Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus5Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));
		Day = Globals.AddDays(Day, -1);
		txtDayMinus6Amt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, Day, Globals.AddDays(Day, 1)));

		// Weeks
		Date DayStart;
		Date DayEnd;
		DayStart = Globals.DateThisWeek();
		DayEnd = Globals.DateNextWeek();
		txtThisWeekHours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, DayStart, DayEnd));
		// Last week's range reuses this week's start as its end, so the two periods meet at
		// exactly the same date value rather than at two separately computed ones.
		DayEnd = DayStart;
		DayStart = Globals.DateLastWeek();
		txtLastWeekHours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, DayStart, DayEnd));
		// Amounts
		DayStart = Globals.DateThisWeek();
		DayEnd = Globals.DateNextWeek();
		txtThisWeekAmt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, DayStart, DayEnd));
		DayEnd = DayStart;
		DayStart = Globals.DateLastWeek();
		txtLastWeekAmt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, DayStart, DayEnd));
		
		// Months
		DayStart = Globals.DateThisMonth();
		DayEnd = Globals.DateNextMonth();
		txtThisMonthHours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, DayStart, DayEnd));
		// Months follow the same pattern as weeks: this month's start becomes last month's end.
		DayEnd = DayStart;
		DayStart = Globals.DateLastMonth();
		txtLastMonthHours.setText(new TimeLogSet().queryTotalHoursAsText(sProjectId, DayStart, DayEnd));
		// Amounts
		DayStart = Globals.DateThisMonth();
		DayEnd = Globals.DateNextMonth();
		txtThisMonthAmt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, DayStart, DayEnd));
		DayEnd = DayStart;
		DayStart = Globals.DateLastMonth();
		txtLastMonthAmt.setText(new ExpenseSet().queryTotalAmountAsText(sProjectId, DayStart, DayEnd));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.time_summary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent IntentHome;
		Intent IntentSettings;
		boolean bRet;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation starts HomeActivity with a new intent rather than finishing this
				// screen.
				IntentHome = new Intent(SummaryActivity.this, HomeActivity.class);
				startActivity(IntentHome);
				bRet = true;
				break;
				
			case R.id.action_settings:
				// Start the applications general settings
				IntentSettings = new Intent(SummaryActivity.this, SettingsActivity.class);
				startActivity(IntentSettings);
				bRet = true;
				break;
					
			default:
				// Let the system handle it
				bRet = super.onOptionsItemSelected(item);
				break;
		}

		return bRet;
	}

	protected void FillProjects(Spinner spinner){
		boolean bFound;
		int idxProjectID;
		int i;
		// Each RecordItem's sGuid is the project id matched against the saved setting and later
		// passed to the queries.
		List<RecordItem> ProjectRecords = new ProjectSet().getAllRecordListItems(false, true, false, false);

		//Set Selected ProjectID from shared prefs
		bFound = false;
		idxProjectID = -1;
		
		// This is a linear search for the saved project id. bFound ends the loop at the first
		// match, so idxProjectID holds that item's position. The setting is read again on every
		// pass.
		for (i = 0; i < ProjectRecords.size() && !bFound; i++) {
			if (ProjectRecords.get(i).sGuid.equals(Globals.GetAppSetting("SummaryProjectId"))) {
				idxProjectID = i;
				bFound = true;
			}
		}
		
		// Default to first project if none has been selected yet
		if (!bFound) idxProjectID = 0;
	
		// Fill spinner
		// Creating adapter for spinner
		final SpinnerAdapter projectSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item,  ProjectRecords);
	    // The adapter wraps the same list searched above, so idxProjectID is a valid position in
	    // it whenever a match was found.
	    spinner.setAdapter(projectSpinAdapter);
		//Set Selected ProjectID to selected item
	    spinner.setSelection(idxProjectID);   
	    // The listener is attached after setSelection. Each selection saves the chosen sGuid and
	    // rebuilds every total. projectSpinAdapter is final so the anonymous listener can capture
	    // it.
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	        	// Set the selected ProjectID as selected in shared prefs  
	        	Globals.SetAppSetting("SummaryProjectId", projectSpinAdapter.getItem(position).sGuid);
	        	// This refreshes all totals for the newly chosen project.
	        	updateValues();
	        }
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> adapterView) {
	        }
	    });	
	}

}
