/*
 * Checks the summary screen's totals of hours and amounts for today, yesterday, this week and this
 * month. Totals are checked first over all projects, then for one project picked in the spinner.
 * Records get their project through the last-project setting and are then backdated by changing
 * their start.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

	/** A time log and an expense for the project, started nDaysAgo, made as the app makes new ones. */
	static void record(String sProjectId, int nDaysAgo, double dHours, double dAmount) {
		// The new time log and expense take their project from this setting, so it is set before
		// either newRecord call.
		Globals.SetAppSetting("LastProjectId", sProjectId);
		TimeLogSet timeLog = new TimeLogSet();
		timeLog.newRecord("work", dHours, "");
		// Moves the start back nDaysAgo days from now before the record is written.
		timeLog.Start = Globals.AddDays(new Date(), -nDaysAgo);
		timeLog.updateRecord();
		ExpenseSet expense = new ExpenseSet();
		// The Guid returned by newRecord is loaded before Start is changed and written back.
		expense.getRecord(expense.newRecord("cost", dAmount, 0L, ""));
		expense.Start = timeLog.Start;
		expense.updateRecord();
		timeLog.close();
		expense.close();
	}

	static String totals(Activity a) {
		StringBuilder s = new StringBuilder();
		// Reads the eight total fields in a fixed order, four hour totals then four amounts,
		// separated by spaces.
		for (int nId : new int[] { R.id.txtDayMinus0Hours, R.id.txtDayMinus1Hours, R.id.txtThisWeekHours, R.id.txtThisMonthHours,
				R.id.txtDayMinus0Amt, R.id.txtDayMinus1Amt, R.id.txtThisWeekAmt, R.id.txtThisMonthAmt })
			s.append(((TextView) a.findViewById(nId)).getText()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void totalsPerDayWeekAndMonthForThePickedProject() {
		// Turned on for this test only and cleared at its end, so it doesn't carry into other
		// tests.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		HomeActivity.bStartServices = false;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		String sBuild = new ProjectSet().newRecord("Build", "", new Date(), "");
		String sAudit = new ProjectSet().newRecord("Audit", "", new Date(), "");
		record(sBuild, 0, 1.5, 20);
		record(sAudit, 0, 2, 5.25);
		// Forty days back is before this month, whatever today is.
		record(sBuild, 40, 3, 100);

		home.get().findViewById(R.id.btnHomeSummary).performClick();
		ActivityController<SummaryActivity> c = Robolectric.buildActivity(SummaryActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		SummaryActivity a = c.get();
		assertEquals("Today", ((TextView) a.findViewById(R.id.txtDayMinus0)).getText().toString());
		assertEquals("Yesterday", ((TextView) a.findViewById(R.id.txtDayMinus1)).getText().toString());
		// First all projects, then the picked one.
		assertEquals("3.50 0.00 3.50 3.50 $25.25 $0.00 $25.25 $25.25", totals(a));
		Spinner spinner = (Spinner) a.findViewById(R.id.spinProject);
		// Build sits at position 2, so that is the position picked.
		assertEquals("Build", ((RecordItem) spinner.getItemAtPosition(2)).sText1);
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Only Build's record from today counts: 1.5 hours and 20. Its 40-day-old record falls
		// outside the month, whereas the all-projects totals were 1.5 + 2 = 3.5 hours and 20 +
		// 5.25 = 25.25.
		assertEquals("1.50 0.00 1.50 1.50 $20.00 $0.00 $20.00 $20.00", totals(a));
		// The pick is stored in SummaryProjectId.
		assertEquals(sBuild, Globals.GetAppSetting("SummaryProjectId"));
		c.pause().stop().destroy();
		home.pause().stop().destroy();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}
}
