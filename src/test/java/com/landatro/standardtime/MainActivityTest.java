/*
 * Drives MainActivity's single list, which shows time logs or expenses according to the stored
 * ViewMode setting. The test switches the mode from the menu, then checks the stored value, the
 * row count and each row's icon. It taps a row to check which editor starts and with which Guid.
 * It also starts and stops a timer from the menu, checking that the running log's Guid reaches the
 * editor and that its row shows the running icon.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The list holds nCount rows, each with icon nIcon but the running one (sRunning) with timer_running. */
	static void assertRows(MainActivity activity, int nCount, int nIcon, String sRunning) {
		ListView lv = activity.getListView();
		assertEquals(nCount, lv.getCount());
		for (int i = 0; i < nCount; i++) {
			// Each row view is made fresh from the adapter, and its icon is compared by the
			// resource id it was created from.
			ImageView img = (ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.imgRecordType);
			boolean bRunning = ((RecordItem) lv.getItemAtPosition(i)).sGuid.equals(sRunning);
			assertEquals(bRunning ? R.drawable.timer_running : nIcon, shadowOf(img.getDrawable()).getCreatedFromResId());
		}
	}

	static void tapRow(MainActivity activity, Class<?> cls) {
		// Taps row 0 and checks that the started editor's class is cls and its Guid extra is that
		// row's Guid.
		shadowOf(activity.getListView()).performItemClick(0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), edit.getComponent().getClassName());
		assertEquals(((RecordItem) activity.getListView().getItemAtPosition(0)).sGuid, edit.getStringExtra("Guid"));
	}

	@Test
	public void explicitIntentShowsTheListByViewModeAndTheMenuWorks() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The explicit intent must resolve, so the manifest has to declare the activity.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		// No ViewMode yet: time logs. The samples are four time logs and two expenses.
		assertRows(activity, 4, R.drawable.timer, "");
		tapRow(activity, TimeLogEditActivity.class);

		shadowOf(activity).clickMenuItem(R.id.expenseView);
		// The chosen view is kept in the ViewMode setting: 1 for expenses, 0 for time logs.
		assertEquals("1", Globals.GetAppSetting("ViewMode"));
		assertRows(activity, 2, R.drawable.expense, "");
		tapRow(activity, ExpenseEditActivity.class);

		shadowOf(activity).clickMenuItem(R.id.timeLogView);
		assertEquals("0", Globals.GetAppSetting("ViewMode"));
		assertRows(activity, 4, R.drawable.timer, "");

		shadowOf(activity).clickMenuItem(R.id.startTimer);
		TimeLogSet timeLog = new TimeLogSet();
		// The running log's Guid is read back from the store and must be the one passed to the
		// editor that the menu started.
		String sRunning = timeLog.queryRunningTimeLog();
		assertTrue(timeLog.isRunning());
		assertEquals(sRunning, shadowOf(activity).getNextStartedActivity().getStringExtra("Guid"));
		// Back from the editor: the new row is there with the running icon.
		controller.pause().resume();
		assertRows(activity, 5, R.drawable.timer, sRunning);

		shadowOf(activity).clickMenuItem(R.id.stopTimer);
		// Stop leaves no running log and opens the editor again on the same log.
		assertFalse(new TimeLogSet().isRunning());
		assertEquals(sRunning, shadowOf(activity).getNextStartedActivity().getStringExtra("Guid"));
		controller.destroy();
	}
}
