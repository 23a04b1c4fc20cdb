/*
 * Drives the time-log editor through Robolectric the way a user reaches it. The home screen starts
 * the tab screen, and a click on the first list row starts the editor. Each test then works the
 * editor's fields, dialogs, spinners and menu items, and checks both the views and the record read
 * back from storage by the Guid extra. Reopen builds another editor from the same intent, so
 * values seen after it come from storage, not from the first editor's views. Stored, Reopen and
 * ListRow read editIntent, so OpenFromList must run first in each test.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TimeLogEditActivityTest {

	ActivityController<HomeActivity> home;
	ActivityController<MainTabActivity> tabs;
	ArrayList<ActivityController<TimeLogEditActivity>> editors = new ArrayList<>();
	Intent editIntent;
	TimeLogEditActivity editor;

	// Home > Time > first row of the time-log list, as a user opens the editor
	void OpenFromList() {
		// The list loads through an AsyncTask; run it in line so its rows are there after idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each screen is built on the intent the previous one sent, since shadows record started
		// intents instead of launching them.
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.btnHomeTime).performClick();
		tabs = Robolectric.buildActivity(MainTabActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		idle();
		ListView list = (ListView) tabs.get().findViewById(android.R.id.list);
		// The click at position 0 makes the list start the editor; the record's Guid then reaches
		// the test only through that intent.
		list.performItemClick(null, 0, 0);
		editIntent = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(TimeLogEditActivity.class.getName(), editIntent.getComponent().getClassName());
		Reopen();
	}

	void Reopen() {
		// Every editor controller is kept so tearDown destroys each one; editor always points at
		// the newest, and idle runs the work it posted while starting.
		editors.add(Robolectric.buildActivity(TimeLogEditActivity.class, editIntent).setup());
		editor = editors.get(editors.size() - 1).get();
		idle();
	}

	@After
	public void tearDown() {
		// Editors are destroyed first, then the screens beneath them, in reverse order of
		// starting.
		for (ActivityController<TimeLogEditActivity> c : editors)
			c.destroy();
		tabs.destroy();
		home.destroy();
	}

	static void idle() {
		// The paused main looper holds posted work until idled, so tests call this after clicks
		// and selections before reading views or storage.
		shadowOf(Looper.getMainLooper()).idle();
	}

	TimeLogSet Stored() {
		TimeLogSet set = new TimeLogSet();
		// A fresh set read by Guid shows only what the editor wrote to storage; getRecord's
		// boolean result is not checked here.
		set.getRecord(editIntent.getStringExtra("Guid"));
		return set;
	}

	EditText Edit(int nId) {
		return (EditText) editor.findViewById(nId);
	}

	String Text(int nId) {
		return Edit(nId).getText().toString();
	}

	void Select(int nSpinner, String sText) {
		Spinner spinner = (Spinner) editor.findViewById(nSpinner);
		// Every item whose first text matches is selected, so the last match wins; with no match
		// the selection stays as it was. The idle afterwards lets the spinner's selection handling
		// run.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((RecordItem) spinner.getItemAtPosition(i)).sText1.equals(sText))
				spinner.setSelection(i);
		idle();
	}

	String Selected(int nSpinner) {
		return ((RecordItem) ((Spinner) editor.findViewById(nSpinner)).getSelectedItem()).sText1;
	}

	// The list row of the record, after the list comes back to the front
	String ListRow() {
		// Pausing and resuming brings the tab screen back to the front before its list is read.
		// The row is the three texts joined by |, or null when no row has the record's Guid.
		tabs.pause().resume();
		idle();
		ListView list = (ListView) tabs.get().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			RecordItem item = (RecordItem) list.getItemAtPosition(i);
			if (item.sGuid.equals(editIntent.getStringExtra("Guid")))
				return item.sText1 + "|" + item.sText2 + "|" + item.sText3;
		}
		return null;
	}

	@Test
	public void eachFieldIsStoredAtOnceAndShownAgain() {
		OpenFromList();
		// Start is set three hours before the stored stop, so the hours field reads 3*3600/3600 =
		// 3.00 as soon as the text changes.
		Date start = Globals.AddSeconds(Stored().Stop, -3 * 3600);
		Edit(R.id.editStartDate).setText(Globals.DateTimeShortFormat(start));
		assertEquals("3.00", Text(R.id.editHours));
		Edit(R.id.editText1).setText("one");
		Edit(R.id.editText2).setText("two");
		Edit(R.id.editText3).setText("three");
		((CheckBox) editor.findViewById(R.id.checkBilled)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.checkBillable)).setChecked(false);
		// Clearing billable disables the billed box but keeps the check that was set just before.
		assertFalse(editor.findViewById(R.id.checkBilled).isEnabled());
		Select(R.id.spinCategory, "Design");

		// Notes come from the speech button, answered as the recognizer would
		Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The package manager is given an activity for the speech intent so the button's request
		// resolves. The test then hands back two candidates, and only the first is stored as
		// notes.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "recognizer";
		info.activityInfo.name = "Recognizer";
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(speech, info);
		editor.findViewById(R.id.btnSpeak).performClick();
		Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("met the client", "meet the client"))));

		// The record is read back without leaving the editor, so each change was stored as it
		// happened.
		TimeLogSet stored = Stored();
		assertEquals(Globals.GetTotalSeconds(start), Globals.GetTotalSeconds(stored.Start));
		assertEquals(3 * 3600, stored.Duration);
		assertEquals("met the client", stored.sNotes);
		assertEquals("one|two|three", stored.sText1 + "|" + stored.sText2 + "|" + stored.sText3);
		assertFalse(stored.bBillable);
		assertTrue(stored.bBilled);
		assertEquals("Design", CategorySet.getName(stored.sCategoryId));

		Reopen();
		assertEquals(Globals.DateTimeShortFormat(start), Text(R.id.editStartDate));
		assertEquals("3.00", Text(R.id.editHours));
		assertEquals("met the client", Text(R.id.editNotes));
		assertEquals("two", Text(R.id.editText2));
		assertFalse(((CheckBox) editor.findViewById(R.id.checkBillable)).isChecked());
		assertTrue(((CheckBox) editor.findViewById(R.id.checkBilled)).isChecked());
		assertEquals("Design", Selected(R.id.spinCategory));
		// The row's first text joins the start, padding and the hours in brackets; the second and
		// third texts hold the category and the notes.
		assertEquals(Globals.DateTimeShortFormat(start) + "    [3.00 hrs]        |Design|met the client", ListRow());
	}

	@Test
	public void dialogsSetStopAndHoursAndEmptyHoursStoreZero() {
		OpenFromList();
		// The date-time dialog sets stop an hour on (or back across midnight); hours follow
		editor.findViewById(R.id.btnStopDate).performClick();
		Dialog dateTime = ShadowDialog.getLatestDialog();
		DateTimePicker picker = (DateTimePicker) dateTime.findViewById(R.id.DateTimePicker);
		TimePicker time = (TimePicker) picker.getChildAt(1);
		// For example, hour 23 becomes 0 on the same date. The asserts hold either way, as they
		// only check stop, duration and hours against the picker and each other.
		time.setHour((time.getHour() + 1) % 24);
		dateTime.findViewById(R.id.SetDateTime).performClick();
		TimeLogSet stored = Stored();
		assertEquals(picker.getCalendar().getTimeInMillis() / 1000, Globals.GetTotalSeconds(stored.Stop));
		assertEquals(Globals.GetTotalSeconds(stored.Start, stored.Stop), stored.Duration);
		assertEquals(Globals.DoubleToString(stored.Duration / 3600.0, 2), Text(R.id.editHours));

		editor.findViewById(R.id.btnHours).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DurationPickerDialog);
		// 2 h 45 min is 2*3600 + 45*60 = 9900 seconds, shown as 9900/3600 = 2.75. Stop moves so
		// that start to stop stays 9900 seconds.
		dialog.updateTime(2, 45);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("2.75", Text(R.id.editHours));
		stored = Stored();
		assertEquals(9900, stored.Duration);
		assertEquals(9900, Globals.GetTotalSeconds(stored.Start, stored.Stop));
		assertEquals(Globals.DateTimeShortFormat(stored.Stop), Text(R.id.editStopDate));

		// An empty hours field counts as zero: the duration becomes 0 and stop is set back to
		// start.
		Edit(R.id.editHours).setText("");
		stored = Stored();
		assertEquals(0, stored.Duration);
		assertEquals(stored.Start, stored.Stop);
	}

	@Test
	public void roundingToTheDurationTurns1000SecondsInto900() {
		OpenFromList();
		// With these options, 1000 seconds (16 min 40 s) is stored as 900 (15 min). Stop and hours
		// follow: start + 900, and 900/3600 = 0.25.
		Globals.setRoundingOptions(2, 15, true, false);
		Date start = Stored().Start;
		Edit(R.id.editStopDate).setText(Globals.DateTimeShortFormat(Globals.AddSeconds(start, 1000)));
		assertEquals(900, Stored().Duration);
		assertEquals(Globals.DateTimeShortFormat(Globals.AddSeconds(start, 900)), Text(R.id.editStopDate));
		assertEquals("0.25", Text(R.id.editHours));
	}

	@Test
	public void spinnerCreatesRenamesAndDeletesAClient() {
		OpenFromList();
		// The spinner's create entry opens a name dialog instead of staying selected. Saving makes
		// the new client both the record's client and the stored last-used client.
		Select(R.id.spinClient, editor.getString(R.string.create_new_client));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editName)).setText("Acme");
		dialog.findViewById(R.id.btnNew).performClick();
		idle();
		String sClientId = Stored().sClientId;
		assertEquals("Acme", ClientSet.getName(sClientId));
		assertEquals(sClientId, Globals.GetAppSetting("LastClientId"));
		assertEquals("Acme", Selected(R.id.spinClient));

		// The edit entry opens the same dialog filled with the current name; saving renames the
		// client under the same id.
		Select(R.id.spinClient, editor.getString(R.string.edit_client));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Acme", ((EditText) dialog.findViewById(R.id.editName)).getText().toString());
		((EditText) dialog.findViewById(R.id.editName)).setText("Acme Ltd");
		dialog.findViewById(R.id.btnNew).performClick();
		idle();
		assertEquals("Acme Ltd", ClientSet.getName(sClientId));
		assertEquals("Acme Ltd", Selected(R.id.spinClient));

		Select(R.id.spinClient, editor.getString(R.string.edit_client));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Acme Ltd?", shadowOf(question).getMessage().toString());
		// Confirming the delete clears the client's name and the record's link to it, and the
		// spinner falls back to the none entry.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", ClientSet.getName(sClientId));
		assertEquals("", Stored().sClientId);
		assertEquals(editor.getString(R.string.none_object), Selected(R.id.spinClient));
	}

	@Test
	public void timerStartsAndStopsOnThisRecordOnly() {
		OpenFromList();
		// A timer started from the list runs on a new record; starting this one stops it
		shadowOf(tabs.get()).clickMenuItem(R.id.startTimer);
		// The running record's id is read here, before the editor starts its own timer, so the
		// list's record can be checked afterwards.
		String sOtherId = new TimeLogSet().queryRunningTimeLog();
		shadowOf(editor).clickMenuItem(R.id.startTimer);
		assertEquals(editIntent.getStringExtra("Guid"), new TimeLogSet().queryRunningTimeLog());
		TimeLogSet other = new TimeLogSet();
		other.getRecord(sOtherId);
		assertFalse(other.bRunning);
		// Once this record's timer starts, it shows 0.00 hours, and the start field matches the
		// stored start.
		assertEquals("0.00", Text(R.id.editHours));
		assertEquals(Globals.DateTimeShortFormat(Stored().Start), Text(R.id.editStartDate));

		shadowOf(editor).clickMenuItem(R.id.stopTimer);
		assertFalse(Stored().bRunning);
		assertFalse(Globals.isTimerRunning());
	}

	@Test
	public void upGoesToTheListsAndDeleteAsksFirst() {
		OpenFromList();
		// Up starts the tab screen; the later isFinishing check shows the editor is not finished
		// by it.
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertEquals(MainTabActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		shadowOf(editor).clickMenuItem(R.id.itemDelete);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.msgDeleteRecord), shadowOf(question).getMessage().toString());
		// Cancelling keeps both the record and the editor; confirming deletes the record by its
		// Guid and finishes the editor.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new TimeLogSet().getRecord(editIntent.getStringExtra("Guid")));
		assertFalse(editor.isFinishing());

		shadowOf(editor).clickMenuItem(R.id.itemDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new TimeLogSet().getRecord(editIntent.getStringExtra("Guid")));
		assertTrue(editor.isFinishing());
	}
}
