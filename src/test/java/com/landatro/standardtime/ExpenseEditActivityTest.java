/*
 * Drives the expense editor under Robolectric the way a user reaches it. setUp opens Home, taps
 * Expenses and builds the tab screen from the intent Home started. Each test then opens the editor
 * from a list row or from the tab menu, building it from the intent the tab screen started. A
 * fresh ExpenseSet, loaded by the intent's Guid extra, shows that every edit reaches the stored
 * record at once, with no save step. The main looper is idled after clicks so that posted work and
 * dialog listeners run before the asserts.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExpenseEditActivityTest {

	/**
	 * JUnit makes a new instance for each test, so editor stays null until open() runs; the
	 * controllers are kept so tearDown can take each activity down.
	 */
	ActivityController<HomeActivity> home;
	ActivityController<MainTabActivity> tabs;
	ActivityController<ExpenseEditActivity> editor;

	@Before
	public void setUp() {
		// A spinner tells its listener of a new selection at its next layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The list loads through an AsyncTask; run it in line so its rows are there after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Off, so building Home starts no services here; the flag is static, so it also stays off
		// for later tests in the same JVM.
		HomeActivity.bStartServices = false;
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The Expenses button only records a started activity under Robolectric, so the tab screen
		// is built by hand from the intent Home started.
		home.get().findViewById(R.id.btnHomeExpenses).performClick();
		tabs = Robolectric.buildActivity(MainTabActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		// Lets posted work finish, so openRow finds the expense rows already in the list.
		idle();
	}

	@After
	public void tearDown() {
		// Taken down newest first; the null check covers tests that never opened the editor.
		for (ActivityController<?> c : new ActivityController<?>[] { editor, tabs, home })
			if (c != null)
				c.pause().stop().destroy();
		// Cleared so the real spinner selection mode does not carry into other test classes in
		// this JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Runs every message queued on the main looper; used after clicks whose effects are posted
	 * rather than run at once.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home > Expenses, tap the sample row at nRow: the editor opens on that expense. */
	ExpenseEditActivity openRow(int nRow) {
		// The pager keeps both tabs' lists; the expense tab's fragment is the second page.
		ListView list = (ListView) tabs.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(android.R.id.list);
		// The expense tab must hold exactly three rows, which keeps an nRow of 0, 1 or 2 in range.
		assertEquals(3, list.getCount());
		// A fresh row view from the adapter is passed with position and id both set to nRow, so
		// the list's listener sees that row as tapped.
		list.performItemClick(list.getAdapter().getView(nRow, null, list), nRow, nRow);
		return open();
	}

	/**
	 * Takes the intent the tab screen last started and checks that it targets the editor; building
	 * from it gives the editor the same extras, such as Guid, that a real launch carries.
	 */
	ExpenseEditActivity open() {
		Intent intent = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(ExpenseEditActivity.class.getName(), intent.getComponent().getClassName());
		editor = Robolectric.buildActivity(ExpenseEditActivity.class, intent).setup();
		idle();
		return editor.get();
	}

	/**
	 * Each call reads the store anew, so it shows what the editor has already saved; the assert
	 * fails the test when no record has the intent's Guid.
	 */
	ExpenseSet stored(Activity a) {
		ExpenseSet set = new ExpenseSet();
		assertTrue(set.getRecord(a.getIntent().getStringExtra("Guid")));
		return set;
	}

	/**
	 * Sets an EditText by id; the tests then expect the editor to have stored the new value
	 * without any further step.
	 */
	static void text(Activity a, int nId, String s) {
		((EditText) a.findViewById(nId)).setText(s);
	}

	/**
	 * Reads an EditText by id from any view tree, such as a dialog's decor view or a reopened
	 * editor's.
	 */
	static String text(View v, int nId) {
		return ((EditText) v.findViewById(nId)).getText().toString();
	}

	@Test
	public void fieldsSaveAtOnceAndShowAgainOnReopen() {
		ExpenseEditActivity a = openRow(0);
		// The deprecated Date constructor counts years from 1900 and months from 0; seconds are
		// zero, so a format without seconds still gives back equal Dates.
		Date start = new Date(126, 2, 4, 9, 30, 0);
		Date stop = new Date(126, 2, 4, 17, 15, 0);
		text(a, R.id.editAmount, "12.34");
		text(a, R.id.editStartDate, Globals.DateTimeShortFormat(start));
		text(a, R.id.editStopDate, Globals.DateTimeShortFormat(stop));
		text(a, R.id.editNotes, "Taxi to the airport");
		text(a, R.id.editText1, "t1");
		text(a, R.id.editText2, "t2");
		text(a, R.id.editText3, "t3");
		CheckBox billable = (CheckBox) a.findViewById(R.id.checkBillable);
		CheckBox billed = (CheckBox) a.findViewById(R.id.checkBilled);
		// Billable starts checked with Billed enabled; since one click later stores Billed as
		// true, Billed starts unchecked.
		assertTrue(billable.isChecked() && billed.isEnabled());
		billed.performClick();
		// Billable is cleared only after Billed was set, so the check below shows Billed keeps its
		// value when disabled.
		billable.performClick();
		// Billed keeps its value but can't be changed while the expense is not billable.
		assertFalse(billed.isEnabled());
		ExpenseSet set = stored(a);
		assertEquals(12.34, set.dAmount, 0.001);
		assertEquals(start, set.Start);
		assertEquals(stop, set.Stop);
		assertEquals("Taxi to the airport", set.sNotes);
		assertEquals(Arrays.asList("t1", "t2", "t3"), Arrays.asList(set.sText1, set.sText2, set.sText3));
		assertTrue(set.bBilled);
		assertFalse(set.bBillable);

		// Reopen the same expense: every field shows what was stored.
		Intent intent = a.getIntent();
		// Destroying and rebuilding from the same intent means the fields can only come from the
		// stored record.
		editor.pause().stop().destroy();
		editor = Robolectric.buildActivity(ExpenseEditActivity.class, intent).setup();
		View v = editor.get().getWindow().getDecorView();
		// The amount comes back through the currency format, not as the typed "12.34".
		assertEquals(Globals.FormatCurrency(12.34), text(v, R.id.editAmount));
		assertEquals(Globals.DateTimeShortFormat(start), text(v, R.id.editStartDate));
		assertEquals(Globals.DateTimeShortFormat(stop), text(v, R.id.editStopDate));
		assertEquals("Taxi to the airport", text(v, R.id.editNotes));
		// Only the last free text field is checked here; the stored set above already covered all
		// three.
		assertEquals("t3", text(v, R.id.editText3));
		assertFalse(((CheckBox) v.findViewById(R.id.checkBillable)).isChecked());
		assertTrue(((CheckBox) v.findViewById(R.id.checkBilled)).isChecked());
		assertFalse(v.findViewById(R.id.checkBilled).isEnabled());
	}

	/** Selects the spinner entry shown as sText and returns the dialog that opens. */
	static Dialog pick(Spinner spinner, String sText) {
		// Spinner rows are RecordItems matched by sText1, so the create and edit entries are found
		// by their shown string, just like real records.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((RecordItem) spinner.getItemAtPosition(i)).sText1.equals(sText)) {
				// setSelection only queues the change; idle lets it reach the spinner's listener,
				// which opens the dialog returned below.
				spinner.setSelection(i);
				idle();
				return ShadowDialog.getLatestDialog();
			}
		// Fails the test when no entry shows sText.
		throw new AssertionError("no " + sText);
	}

	static RecordItem selected(Spinner spinner) {
		return (RecordItem) spinner.getSelectedItem();
	}

	/** Types sName into dlg_edit_object and presses its New / Change button. */
	static void name(Dialog dlg, String sName) {
		((EditText) dlg.findViewById(R.id.editName)).setText(sName);
		// The create and the edit dialog share this button; idle lets the spinner refresh its
		// items and selection before the caller reads them.
		dlg.findViewById(R.id.btnNew).performClick();
		idle();
	}

	@Test
	public void spinnersCreateRenameAndDeleteThroughTheirPseudoItems() {
		// The tab menu's new expense item starts the editor on a new record rather than on a
		// sample row.
		shadowOf(tabs.get()).clickMenuItem(R.id.newExpense);
		ExpenseEditActivity a = open();
		// The three arrays run in parallel, and ids() lists the record's id fields in the same
		// order, so index i ties each spinner to its create string, its edit string and its stored
		// id.
		int[] nSpinners = { R.id.spinClient, R.id.spinProject, R.id.spinCategory, R.id.spinBank, R.id.spinAccount };
		int[] nCreate = { R.string.create_new_client, R.string.create_new_project, R.string.create_new_category, R.string.create_new_bank, R.string.create_new_account };
		int[] nEdit = { R.string.edit_client, R.string.edit_project, R.string.edit_category, R.string.edit_bank, R.string.edit_account };
		for (int i = 0; i < nSpinners.length; i++) {
			Spinner spinner = (Spinner) a.findViewById(nSpinners[i]);
			Dialog dlg = pick(spinner, a.getString(nCreate[i]));
			// The dialog opened by the create entry hides Delete.
			assertEquals(View.GONE, dlg.findViewById(R.id.btnDelete).getVisibility());
			name(dlg, "Made " + i);
			// The new item becomes the selection and its Guid is stored on the expense at once;
			// sId is kept to prove that the rename keeps the same record and that the delete
			// removes it.
			String sId = selected(spinner).sGuid;
			assertEquals("Made " + i, selected(spinner).sText1);
			assertEquals(sId, ids(stored(a))[i]);

			// The edit entry opens the dialog filled with the selected item's name.
			dlg = pick(spinner, a.getString(nEdit[i]));
			assertEquals("Made " + i, text(dlg.getWindow().getDecorView(), R.id.editName));
			name(dlg, "Renamed " + i);
			assertEquals("Renamed " + i, selected(spinner).sText1);
			assertEquals(sId, ids(stored(a))[i]);

			// Delete first asks in an AlertDialog; after Yes the spinner's id on the expense is
			// stored as an empty string and no spinner row keeps the deleted Guid.
			pick(spinner, a.getString(nEdit[i])).findViewById(R.id.btnDelete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("", ids(stored(a))[i]);
			for (int j = 0; j < spinner.getCount(); j++)
				assertFalse(sId.equals(((RecordItem) spinner.getItemAtPosition(j)).sGuid));
		}
	}

	/**
	 * The order must match nSpinners in the spinner test: client, project, category, bank,
	 * account.
	 */
	static String[] ids(ExpenseSet set) {
		return new String[] { set.sClientId, set.sProjectId, set.sCategoryId, set.sBankId, set.sAccountId };
	}

	@Test
	public void mileageDialogSetsVehicleOdometersDistanceAndAmount() {
		ExpenseEditActivity a = openRow(0);
		// The mileage dialog has its own vehicle spinner with a create entry, so a vehicle is made
		// inside it before the miles are set.
		a.findViewById(R.id.btnMileage).performClick();
		Dialog mileage = ShadowDialog.getLatestDialog();
		Spinner vehicles = (Spinner) mileage.findViewById(R.id.spinVehicle);
		name(pick(vehicles, a.getString(R.string.create_new_vehicle)), "Van");
		assertEquals("Van", selected(vehicles).sText1);
		((EditText) mileage.findViewById(R.id.editOdoBegin)).setText("40100");
		((EditText) mileage.findViewById(R.id.editOdoEnd)).setText("42100");
		((EditText) mileage.findViewById(R.id.editMileageRate)).setText("0.67");
		// The odometers give the miles.
		assertEquals("2000", text(mileage.getWindow().getDecorView(), R.id.editMiles));
		// Set writes the vehicle, odometers, distance and rate into the record and fills the
		// amount: 42100 minus 40100 gives 2000 miles, and 2000 times 0.67 gives 1340.00.
		mileage.findViewById(R.id.btnSetMiles).performClick();
		idle();

		ExpenseSet set = stored(a);
		assertEquals(selected(vehicles).sGuid, set.sVehicleId);
		assertEquals(2000, set.Distance);
		assertEquals(40100, set.OdoBegin);
		assertEquals(42100, set.OdoEnd);
		assertEquals(0.67, set.dMileageRate, 1e-9);
		// The amount box shows "$1,340.00"; the record must read it back with its grouping separator.
		assertEquals(1340.0, set.dAmount, 1e-9);
		assertEquals("$1,340.00", text(a.getWindow().getDecorView(), R.id.editAmount));
		// Once mileage is set, the editor shows the miles field.
		assertEquals(View.VISIBLE, a.findViewById(R.id.editMiles).getVisibility());
	}

	@Test
	public void speechFillsNotesAndDeleteAsksThenDeletes() {
		ExpenseEditActivity a = openRow(1);
		// A device with a speech recognizer.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.recognizer";
		info.activityInfo.name = "Recognizer";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
		a.findViewById(R.id.btnSpeak).performClick();
		// Robolectric records the request instead of running anything; its intent is answered
		// below with a canned result.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("lunch with the client", "lunch with the Klein")));
		// Two candidates come back, and only the first is expected in Notes and in the record.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
		assertEquals("lunch with the client", text(a.getWindow().getDecorView(), R.id.editNotes));
		assertEquals("lunch with the client", stored(a).sNotes);

		shadowOf(a).clickMenuItem(R.id.itemDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msgDeleteRecord), shadowOf(ask).getMessage().toString());
		// No keeps the expense; Yes deletes it and closes the editor.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Here stored() only checks that the record still exists after No.
		stored(a);
		shadowOf(a).clickMenuItem(R.id.itemDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After Yes the record can no longer be loaded, and the editor is finishing.
		assertFalse(new ExpenseSet().getRecord(a.getIntent().getStringExtra("Guid")));
		assertTrue(a.isFinishing());
	}

	@Test
	public void startDateDialogSetsResetsAndCancels() {
		ExpenseEditActivity a = openRow(2);
		EditText editStart = (EditText) a.findViewById(R.id.editStartDate);
		// The shown text and the stored Start are kept so Cancel and Reset can be compared against
		// them.
		String sBefore = editStart.getText().toString();
		Date before = stored(a).Start;

		// Cancel leaves the date as it was.
		a.findViewById(R.id.btnStartDate).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The picker is changed before Cancel, so the check shows that Cancel throws away a real
		// change.
		setPicker(dlg);
		dlg.findViewById(R.id.CancelDialog).performClick();
		assertEquals(sBefore, editStart.getText().toString());

		// Reset goes back to the date the dialog opened with.
		a.findViewById(R.id.btnStartDate).performClick();
		dlg = ShadowDialog.getLatestDialog();
		setPicker(dlg);
		dlg.findViewById(R.id.ResetDateTime).performClick();
		// Compared in whole minutes, milliseconds divided by 60000, so seconds and milliseconds
		// cannot break the match.
		assertEquals(before.getTime() / 60000, ((DateTimePicker) dlg.findViewById(R.id.DateTimePicker)).getCalendar().getTimeInMillis() / 60000);

		// Set writes the picked date and time into the editor, and so into the record.
		setPicker(dlg);
		// Reset had turned the picker back, so setPicker ran again just before; Set applies its
		// values and closes the dialog.
		dlg.findViewById(R.id.SetDateTime).performClick();
		assertFalse(dlg.isShowing());
		// The expected value starts from the old Start and replaces only the year, month, day,
		// hour and minute, so its seconds stay as they were; the record check compares whole
		// seconds.
		Calendar cal = Calendar.getInstance();
		cal.setTime(before);
		cal.set(2025, Calendar.JUNE, 7, 14, 45);
		assertEquals(Globals.DateTimeShortFormat(cal.getTime()), editStart.getText().toString());
		assertEquals(cal.getTimeInMillis() / 1000, stored(a).Start.getTime() / 1000);
	}

	/** Turns the dialog's date and time pickers to 7 June 2025, 14:45, as a user would. */
	static void setPicker(Dialog dlg) {
		// The picker is taken to hold a DatePicker as child 0 and a TimePicker as child 1.
		DateTimePicker picker = (DateTimePicker) dlg.findViewById(R.id.DateTimePicker);
		((DatePicker) picker.getChildAt(0)).updateDate(2025, Calendar.JUNE, 7);
		TimePicker time = (TimePicker) picker.getChildAt(1);
		time.setHour(14);
		time.setMinute(45);
	}
}
