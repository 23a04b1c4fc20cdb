/*
 * Checks the quick tasks screen reached from the home screen. Projects and a category are written
 * directly, quick tasks are stored as the app stores them, and the list is read back as text rows.
 * Ticking a task's box starts a running time log with the task's name, project and category, and
 * unticking stops it. A long press on a task asks whether to delete it, while a header row offers
 * nothing.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickTasksActivityTest {

	/** A quick task made as QuickTaskSet.checkAddQuickTask makes one. */
	static String quickTask(String sName, String sProjectId, String sCategoryId) {
		// Fills a new record field by field, writes it once with updateRecord, then closes the
		// set.
		QuickTaskSet qts = new QuickTaskSet();
		String sId = qts.newRecord("");
		qts.setValue("name", sName);
		qts.setValue("projectid", sProjectId);
		qts.setValue("categoryid", sCategoryId);
		qts.setValue("billable", "1");
		qts.updateRecord();
		qts.close();
		return sId;
	}

	/**
	 * Renders a task row as "[x] name" or "[ ] name" when its check box is visible, and any other
	 * row as its header text. getChildAt counts only laid-out views, so i must be a row on screen.
	 */
	static String row(ListView list, int i) {
		View v = list.getChildAt(i);
		CheckBox check = (CheckBox) v.findViewById(R.id.checkQuickTask);
		return check.getVisibility() == View.VISIBLE ? (check.isChecked() ? "[x] " : "[ ] ") + check.getText()
				: ((TextView) v.findViewById(R.id.txtQuickTaskParent)).getText().toString();
	}

	@Test
	public void tasksUnderProjectsStartAndStopTheTimerAndLongPressDeletes() {
		HomeActivity.bStartServices = false;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		String sBuild = new ProjectSet().newRecord("Build", "", new Date(), "");
		String sAudit = new ProjectSet().newRecord("Audit", "", new Date(), "");
		// Idle has no quick tasks, so it must not appear in the list.
		new ProjectSet().newRecord("Idle", "", new Date(), "");
		String sDesign = new CategorySet().newRecord("Design", "", new Date());
		String sWalls = quickTask("Walls", sBuild, sDesign);
		quickTask("Roof", sBuild, sDesign);
		quickTask("Books", sAudit, sDesign);

		home.get().findViewById(R.id.btnHomeTasks).performClick();
		ActivityController<QuickTasksActivity> tasks = Robolectric.buildActivity(QuickTasksActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tasks.get().findViewById(android.R.id.list);
		// Projects by name, each over its tasks; a project without quick tasks is left out.
		assertEquals(5, list.getChildCount());
		// Audit comes before Build and Roof before Walls, so both projects and tasks are ordered
		// by name.
		assertEquals("Audit|[ ] Books|Build|[ ] Roof|[ ] Walls",
				row(list, 0) + "|" + row(list, 1) + "|" + row(list, 2) + "|" + row(list, 3) + "|" + row(list, 4));

		// Row 4 is Walls, and clicking its check box toggles the timer for that task.
		list.getChildAt(4).findViewById(R.id.checkQuickTask).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimeLogSet running = new TimeLogSet();
		assertTrue(running.isRunning());
		// The running log takes its notes from the task's name, and its project and category from
		// the task.
		assertEquals("Walls", running.sNotes);
		assertEquals(sBuild, running.sProjectId);
		assertEquals(sDesign, running.sCategoryId);
		assertEquals("[x] Walls", row(list, 4));
		assertEquals(tasks.get().getString(R.string.statusRunning), ShadowToast.getTextOfLatestToast());

		list.getChildAt(4).findViewById(R.id.checkQuickTask).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new TimeLogSet().isRunning());
		assertEquals("[ ] Walls", row(list, 4));
		assertEquals(tasks.get().getString(R.string.statusStopped), ShadowToast.getTextOfLatestToast());

		// A header offers nothing; a task offers to delete itself.
		assertFalse(list.getChildAt(2).performLongClick());
		assertTrue(list.getChildAt(4).performLongClick());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Only the end of the message is checked, against the delete text.
		assertTrue(shadowOf(ask).getMessage().toString().endsWith(tasks.get().getString(R.string.deleteQuickTaskMsg)));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new QuickTaskSet().getRecord(sWalls));
		// Build keeps its header because Roof is still under it, so Roof stays at row 3.
		assertEquals(4, list.getChildCount());
		assertEquals("[ ] Roof", row(list, 3));
		// Both activities are taken down through pause and stop, with the task screen first.
		tasks.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
